package org.zalvotix.cloudsignin

import java.net.URI

/**
 * Network-free helpers around a cloud account's addresses: the home address
 * and an optional second (VPN) address.
 */
object CloudAddresses {

    /** True for apps whose name starts with `owncloud` or `nextcloud`. */
    fun isFileApp(app: String): Boolean =
        app.startsWith("owncloud") || app.startsWith("nextcloud")

    /** First address first, nulls and blanks dropped, trimmed, no trailing
     * slashes, distinct. */
    fun candidates(address: String?, vpnAddress: String?): List<String> =
        listOfNotNull(address, vpnAddress)
            .mapNotNull { it.trim().trimEnd('/').takeIf(String::isNotEmpty) }
            .distinct()

    /** The page to open in the browser to finish the login. When [loginUrl]
     * lies under [startedAt] and [own] is a different, non-blank address, the
     * [startedAt] prefix is replaced by [own]; otherwise [loginUrl] is kept. */
    fun browserLoginUrl(loginUrl: String, startedAt: String, own: String?): String {
        val started = startedAt.trim().trimEnd('/')
        val mine = own?.trim()?.trimEnd('/')?.takeIf(String::isNotEmpty) ?: return loginUrl
        if (mine.equals(started, ignoreCase = true)) return loginUrl
        return if (loginUrl.startsWith("$started/", ignoreCase = true))
            mine + loginUrl.substring(started.length)
        else loginUrl
    }

    /** A lowercased `scheme://host:port` identity; a missing port becomes 443
     * for https and 80 otherwise. Null when the URL is null, has no scheme or
     * host, or won't parse. */
    fun origin(url: String?): String? = try {
        url?.trim()?.let {
            val uri = URI(it)
            val scheme = uri.scheme?.lowercase() ?: return null
            val host = uri.host?.lowercase() ?: return null
            val port = if (uri.port > 0) uri.port else if (scheme == "https") 443 else 80
            "$scheme://$host:$port" // user info and path are dropped
        }
    } catch (_: Exception) { null }
}
