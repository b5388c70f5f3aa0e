package org.zalvotix.libreencrypt.app

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.IOException

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.zalvotix.cloudsignin.CloudAddresses
import org.zalvotix.cloudsignin.LoginFlow
import org.zalvotix.libreencrypt.StorageException
import org.zalvotix.libreencrypt.webdav.BasicAuth

/**
 * Signs the app into a cloud server, either through the server's browser
 * login flow or with a user name and password typed in by hand.
 */
class SignIn(private val http: OkHttpClient) {

    private val flow = LoginFlow(http, AGENT)

    /**
     * A browser sign-in under way: [openInBrowser] is the page to open, and
     * [poll] finishes the sign-in once the page has been gone through.
     */
    class Pending(
        val openInBrowser: String,
        internal val session: LoginFlow.Session,
        internal val server: String,
        internal val app: FileApp? = null,
    )

    /** The address trimmed, with https:// in front when it names no scheme. */
    fun tidy(address: String): String {
        // A bare address is taken to mean https.
        var server = address.trim().trimEnd('/')
        if (!server.contains("://")) server = "https://$server"
        if (server.toHttpUrlOrNull() == null) throw IOException("that isn't an address")
        return server
    }

    /** Opens the sign-in on the cloud at that address, a page deep or not. */
    fun start(address: String): Pending? {
        val home = tidy(address).substringBefore("/index.php").substringBefore("/remote.php").trimEnd('/')
        return begin(home, listOf(home), null)
    }

    /** Opens the sign-in on a known app, trying each of its addresses in turn. */
    fun startApp(app: FileApp): Pending? {
        var failed: IOException? = null
        for (way in app.addresses) {
            try {
                return begin(way, app.addresses, app)
            } catch (e: IOException) {
                failed = e
            }
        }
        throw failed ?: IOException("that isn't an address")
    }

    private fun begin(server: String, allowed: List<String>, app: FileApp?): Pending? {
        val session = try {
            flow.start(server)
        } catch (offered: LoginFlow.NotOffered) {
            return null
        }
        // Both addresses the server hands back must be on a host that was asked for.
        for (handed in listOf(session.loginUrl, session.pollEndpoint)) {
            if (allowed.none { sameHost(it, handed) }) {
                throw IOException("the server points to another address")
            }
        }
        return Pending(
            CloudAddresses.browserLoginUrl(session.loginUrl, server, app?.address),
            session,
            server,
            app,
        )
    }

    /**
     * Asks whether the browser sign-in is done, and is null while it isn't.
     * For an app, every address that lets the new login in is kept, the
     * first of them as the root.
     */
    fun poll(pending: Pending): SignedIn? {
        val done = pending.session.let { flow.poll(it) } as? LoginFlow.Poll.Done ?: return null
        val app = pending.app
        if (app == null) {
            return SignedIn(rootFor(pending.server, done.loginName, done.appPassword), pending.server, done.loginName, done.appPassword)
        }
        val files = ArrayList<String>()
        var failed: Exception? = null
        var entered: String? = null
        for (address in app.addresses) {
            val found = try {
                rootFor(address, done.loginName, done.appPassword).also { check(it, done.loginName, done.appPassword) }
            } catch (e: IOException) {
                failed = e
                null
            }
            if (found != null) {
                if (entered == null) entered = found
                files += found
            }
        }
        if (entered == null) {
            throw if (failed is StorageException.SignIn) failed else TurnedAway(app.title)
        }
        // The same folder path is added under each of the app's addresses,
        // once for every origin not yet listed.
        val part = entered.toHttpUrlOrNull()?.encodedPath ?: ""
        for (way in app.addresses) {
            val here = way.trimEnd('/').toHttpUrlOrNull()?.newBuilder()?.encodedPath(part)?.build()?.toString() ?: continue
            if (files.none { CloudAddresses.origin(it) == CloudAddresses.origin(here) }) files += here
        }
        return SignedIn(
            root = entered,
            server = app.address.trimEnd('/'),
            user = done.loginName,
            password = done.appPassword,
            otherRoots = files.filterNot { it == entered },
        )
    }

    /** Signs in with an address, user name and password typed in, and checks that the folder answers. */
    fun byHand(address: String, user: String, password: String): SignedIn {
        val server = tidy(address)
        val root = if ("/remote.php/" in server || !isOwnCloud(server)) "$server/" else rootFor(server, user, password)
        check(root, user, password)
        return SignedIn(root, server, user, password)
    }

    /** Whether the server answers status.php with a status that says it is installed. */
    private fun isOwnCloud(server: String): Boolean {
        val status = try {
            http.newCall(Request.Builder().url("$server/status.php").header("User-Agent", AGENT).build()).execute()
        } catch (e: IOException) {
            return false
        }
        return try {
            status.use { it.isSuccessful && parse(it.body?.string())?.has("installed") == true }
        } catch (e: IOException) {
            false
        }
    }

    /** Proves a user name and a password can reach their own folder. */
    private fun check(root: String, user: String, password: String) {
        val asked = Request.Builder()
            .url(root)
            .method("PROPFIND", ByteArray(0).toRequestBody(XML))
            .header("Depth", "0")
            .header("Authorization", BasicAuth(user, password).header())
            .build()
        http.newCall(asked).execute().use {
            if (it.code == 401) throw StorageException.SignIn()
            if (it.code != 207) {
                throw IOException("there is no folder to be reached at that address (the server answered ${it.code})")
            }
        }
    }

    /**
     * Finds the user's WebDAV files folder, under the principal name the
     * server reports, or else under the login name.
     */
    private fun rootFor(server: String, user: String, password: String): String {
        val asked = Request.Builder()
            .url(server)
            .method(
                "PROPFIND",
                "<?xml version=\"1.0\"?><d:propfind xmlns:d=\"DAV:\"><d:prop><d:current-user-principal/></d:prop></d:propfind>"
                    .toRequestBody(XML),
            )
            .header("Depth", "0")
            .header("Authorization", BasicAuth(user, password).header())
            .build()
        val name = http.newCall(asked).execute().use {
            if (it.code == 401) throw StorageException.SignIn()
            val body = it.body?.string().orEmpty()
            Regex("principals/users/([^/<]+)/").find(body)?.groupValues?.get(1)
        }
        val files = "$server/remote.php/dav/files/".toHttpUrlOrNull()
            ?: throw IOException("that isn't an address")
        // The last segment is the empty one behind the trailing slash.
        val builder = files.newBuilder().removePathSegment(files.pathSegments.size - 1)
        if (name != null) builder.addEncodedPathSegment(name) else builder.addPathSegment(user)
        return builder.addPathSegment("").build().toString()
    }

    /** Whether [b] is on the host of [a] and doesn't fall from https to http. */
    private fun sameHost(a: String, b: String): Boolean {
        val here = a.toHttpUrlOrNull() ?: return false
        val handed = b.toHttpUrlOrNull() ?: return false
        return here.host.equals(handed.host, true) && (handed.isHttps || !here.isHttps)
    }

    private fun parse(text: String?): JsonObject? = try {
        text?.let(JsonParser::parseString)?.takeIf { it.isJsonObject }?.asJsonObject
    } catch (e: RuntimeException) {
        null
    }

    private companion object {
        const val AGENT = "LibreEncrypt"

        val XML = "application/xml; charset=utf-8".toMediaType()
    }
}
