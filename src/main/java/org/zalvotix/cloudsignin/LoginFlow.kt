package org.zalvotix.cloudsignin

import java.io.IOException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the Nextcloud login flow v2: POST `<server>/index.php/login/v2`,
 * open the returned login URL in a browser, then poll the returned endpoint
 * until the server hands back the login name and an app password.
 */
class LoginFlow(private val http: OkHttpClient, private val agent: String) {

    /** A started login: the page to finish it on, and the poll credentials. */
    data class Session(val loginUrl: String, val pollEndpoint: String, val token: String)

    /** `index.php/login/v2` gave no usable flow. */
    class NotOffered(val code: Int) : IOException("Login flow not available (HTTP $code)")

    /** Starts the flow; throws [NotOffered] when the answer is unusable. */
    fun start(server: String): Session {
        val base = server.trim().trimEnd('/')
        val req = Request.Builder()
            .url("$base/index.php/login/v2")
            .header("User-Agent", agent)
            .post("".toRequestBody(null))
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw NotOffered(resp.code)
            val json = parse(resp.body?.string()) ?: throw NotOffered(resp.code)
            val poll = json["poll"] as? JsonObject ?: throw NotOffered(resp.code)
            return Session(
                loginUrl = json.text("login") ?: throw NotOffered(resp.code),
                pollEndpoint = poll.text("endpoint") ?: throw NotOffered(resp.code),
                token = poll.text("token") ?: throw NotOffered(resp.code),
            )
        }
    }

    /** One poll result. 404 means the user hasn't finished in the browser yet;
     * a successful answer carries the credentials. */
    sealed class Poll {
        object Pending : Poll()
        class Done(val server: String, val loginName: String, val appPassword: String) : Poll()
    }

    fun poll(session: Session): Poll {
        val req = Request.Builder()
            .url(session.pollEndpoint)
            .header("User-Agent", agent)
            .post(FormBody.Builder().add("token", session.token).build())
            .build()
        http.newCall(req).execute().use { resp ->
            if (resp.code == 404) return Poll.Pending
            if (!resp.isSuccessful) throw IOException("Login poll failed (HTTP ${resp.code})")
            val json = parse(resp.body?.string())
                ?: throw IOException("the server's answer can't be read")
            return Poll.Done(
                server = json.text("server").orEmpty(),
                loginName = json.text("loginName")
                    ?: throw IOException("the server's answer can't be read"),
                appPassword = json.text("appPassword")
                    ?: throw IOException("the server's answer can't be read"),
            )
        }
    }

    // Caps the text before parsing; null when it is missing or not a JSON object.
    private fun parse(body: String?): JsonObject? = try {
        body?.take(65_536)?.let { Json.parseToJsonElement(it) } as? JsonObject
    } catch (_: RuntimeException) { null }

    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf(String::isNotBlank)
}
