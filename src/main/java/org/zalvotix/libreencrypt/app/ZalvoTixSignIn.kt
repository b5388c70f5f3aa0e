package org.zalvotix.libreencrypt.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.zalvotix.cloudsignin.CloudAddresses
import org.zalvotix.libreencrypt.webdav.BasicAuth

/**
 * Sign this app into a ZalvoTix server by redeeming a code from the ZalvoTix
 * app.
 *
 * The answer carries a files address and a login, and the server's file apps are
 * then listed so the person can pick which app's folder to open.
 *
 * Two things keep the password honest. The api address the server hands back must
 * be on the host the person entered, and an address off the local network must be
 * https when the entered one is. The password is used only to read the file app
 * list, then handed to the caller.
 */
class ZalvoTixSignIn(
    private val http: OkHttpClient,
    private val pause: (Long) -> Unit = { Thread.sleep(it) },
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    /** Redeem [code] against the server the person entered as [address]. */
    fun redeem(
        address: String,
        fingerprint: String,
        code: String,
        person: String,
        device: String,
        system: String,
        /** Checked between long-poll rounds; true to keep waiting. */
        keepGoing: () -> Boolean = { true },
    ): SignedIn {
        val client = pinnedTo(http, fingerprint)
            .newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        val typed = address.trim().trimEnd()
        val entered = ((if ("://" in typed) typed else "https://$typed")
            .toHttpUrlOrNull() ?: throw IOException("that isn't an address"))
            .newBuilder().encodedPath("/").query(null).fragment(null).build()

        // Read the api address from the well-known document.
        val discovery = client.newCall(
            Request.Builder()
                .url(entered.resolve(".well-known/libresync")!!)
                .header("User-Agent", AGENT)
                .build(),
        ).execute().use { resp ->
            if (!resp.isSuccessful) null else parse(resp.body?.string())
        }
        val api = discovery?.text("api")?.toHttpUrlOrNull()
            ?: throw PortalRefused("This server needs updating first")
        // The address must not point off-host or downgrade to plain http.
        sameServer(entered.host, entered.isHttps, api.host, api.isHttps)

        val body = JsonObject().apply {
            addProperty("code", code)
            addProperty("app", "libreencrypt")
            add("device", JsonObject().apply {
                addProperty("name", device)
                addProperty("platform", system)
                addProperty("app", "LibreEncrypt")
            })
        }
        var (httpCode, reply) = post(client, "${api}login", body)
        val deadline = now() + TIMEOUT_MS
        var ticket: String? = null
        while (httpCode == 202) {
            reply?.text("ticket")?.let { ticket = it }
            ticket ?: throw PortalRefused("The server's answer can't be read")
            if (!keepGoing()) throw PortalRefused("Stopped")
            if (now() > deadline)
                throw PortalRefused("The server is busy. Try again in a few minutes")
            // Pace from the server's own hint, bounded to between 1 and 15 seconds.
            val hint = reply?.get("retry_after")
                ?.takeIf { it.isJsonPrimitive }?.asLong ?: 2L
            pause(1000L * hint.coerceIn(1, 15))
            val collect = JsonObject().apply { addProperty("ticket", ticket) }
            val result = post(client, "${api}collect", collect)
            httpCode = result.first
            reply = result.second
        }
        when {
            // The server says up front when its shared folders aren't ready.
            httpCode == 409 -> throw PortalRefused(
                when (reply?.text("code")) {
                    "not_set_up" -> "Shared folders aren't set up on that server"
                    else -> "Shared folders are being updated. Try again soon"
                },
            )
            httpCode == 403 -> {
                val code = reply?.text("code")
                throw PortalRefused(
                    when (code) {
                        "" -> "The server didn't accept the code from the ZalvoTix app. Try again"
                        "not_a_person" -> "You aren't on that server any more"
                        else -> "The server said no. Try again"
                    },
                )
            }
            httpCode == 429 -> throw PortalRefused("Too many tries. Wait ten minutes")
            httpCode != 200 || reply == null -> throw PortalRefused("The server didn't sign you in")
        }
        val issued = reply.obj("device")
        val member = issued?.text("username")
        val pass = issued?.text("password")
        val connect = reply.obj("connect")?.text("")?.toHttpUrlOrNull()
        if (member == null || pass == null || connect == null)
            throw PortalRefused("The server's answer can't be read")

        // A plain address is only acceptable on a private network.
        if (entered.isHttps && !connect.isHttps && !isPrivateNetwork(connect.host))
            throw PortalRefused(
                "The server gave a plain http address on the open internet. Connect "
                    + "over LibreVPN or your home network, or ask the server's owner "
                    + "to turn on the https files address",
            )

        // The password is used here only to read the file app list.
        val filesRoot = connect.toString().trimEnd() + "/"
        val apps = fileApps(
            client = client,
            api = "$api",
            user = member,
            pass = pass,
            https = entered.isHttps,
        )
        return SignedIn(
            root = filesRoot,
            server = entered.toString().trimEnd(),
            user = member,
            password = pass,
            name = person.ifBlank { reply.text("person") ?: member },
            pin = fingerprint,
            // An empty list is not a failure.
            apps = apps,
        )
    }

    /**
     * Ask the server for the file apps this login reaches. A failed read is an
     * empty list rather than a failed sign-in.
     */
    private fun fileApps(
        client: OkHttpClient,
        api: String,
        user: String,
        pass: String,
        https: Boolean,
    ): List<FileApp> {
        val reply = try {
            client.newCall(
                Request.Builder()
                    .url(api)
                    .header("User-Agent", AGENT)
                    .header("Authorization", BasicAuth(user, pass).header())
                    .build(),
            ).execute().use { resp -> if (!resp.isSuccessful) null else parse(resp.body?.string()) }
        } catch (e: IOException) {
            return emptyList()
        }
        return (reply?.get("apps")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray())
            .mapNotNull { item ->
                val obj = if (item.isJsonObject) item.asJsonObject else return@mapNotNull null
                val title = obj.text("title")?.filterNot { it.isISOControl() }?.take(40)
                    ?: return@mapNotNull null
                // Skip entries naming an app that isn't a file app.
                if (obj.text("app").let { it != null && !CloudAddresses.isFileApp(it) }) {
                    return@mapNotNull null
                }
                // The internet address when there is one, the VPN address when there
                // is not, and nothing when neither is usable.
                val preferred = obj.usableAddress("address", https)
                val vpn = obj.usableAddress("vpn_address", https)
                val chosen = preferred ?: vpn ?: return@mapNotNull null
                // The VPN address is kept as a fallback only when it differs.
                val fallback = vpn?.takeIf { it != chosen }
                FileApp(title, chosen, fallback)
            }
            .take(MAX_APPS)
    }

    private fun JsonObject.usableAddress(key: String, https: Boolean): String? {
        val address = text(key)?.toHttpUrlOrNull() ?: return null
        // When signed in over https, a plain address is acceptable only on a
        // private network.
        if (!address.isHttps && https && !isPrivateNetwork(address.host)) return null
        return address.toString().trimEnd()
    }

    private fun sameServer(host: String, https: Boolean, other: String, otherHttps: Boolean) {
        if (!host.equals(other, ignoreCase = true) || (https && !otherHttps))
            throw PortalRefused("The server points to another address")
    }

    private fun post(client: OkHttpClient, url: String, body: JsonObject): Pair<Int, JsonObject?> {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", AGENT)
            .header("X-ZalvoTix-Request", "1")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return client.newCall(request).execute().use { resp ->
            resp.code to parse(resp.body?.string())
        }
    }

    private fun parse(text: String?): JsonObject? {
        if (text == null) return null
        return try {
            val element = JsonParser.parseString(text.take(64 * 1024))
            if (element.isJsonObject) element.asJsonObject else null
        } catch (e: RuntimeException) {
            null
        }
    }

    private fun JsonObject.text(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    private fun JsonObject.obj(key: String): JsonObject? =
        get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    companion object {
        private const val AGENT = "LibreEncrypt"
        private const val TIMEOUT_MS = 180_000L
        // At most this many file apps are offered.
        private const val MAX_APPS = 6

        /** Loopback, a LAN, link-local or carrier-grade NAT: where a plain address is acceptable. */
        fun isPrivateNetwork(host: String): Boolean {
            val parts = host.split('.')
            if (parts.size != 4) return false
            val o = parts.map { part ->
                part.toIntOrNull()?.takeIf { it in 0..255 && part == it.toString() } ?: return false
            }
            return o[0] == 10 || o[0] == 127 ||
                (o[0] == 192 && o[1] == 168) ||
                (o[0] == 172 && o[1] in 16..31) ||
                (o[0] == 169 && o[1] == 254) ||
                // 100.64.0.0/10 carrier-grade NAT.
                (o[0] == 100 && o[1] in 64..127)
        }
    }
}
