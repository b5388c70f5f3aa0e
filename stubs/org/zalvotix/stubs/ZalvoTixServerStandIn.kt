/*
 * Stand-in for a ZalvoTix server, which can't be had here: a small HTTPS server on the loopback
 * address, with a certificate made at start, whose SHA-256 fingerprint is what the ZalvoTix app
 * hands the client. It serves .well-known/libresync and the api the client calls: "login" redeems
 * a code the ZalvoTix app issued (202 and a ticket, then "collect" hands over a device login and
 * the files address), refusing unknown codes (403), too many tries (429) and a server whose shared
 * folders aren't set up (409); the api root lists the file apps for a device login (Basic auth).
 * It runs in a process of its own (main), as Robolectric's sandbox can't serve TLS.
 */
package org.zalvotix.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ZalvoTixServerStandIn(
  folder: File,
  /** Takes a code the ZalvoTix app issued for this server; false if it issued no such code. */
  private val redeem: (String) -> Boolean,
  /** Makes a device login on the files server and gives its user name and password. */
  private val newLogin: () -> Pair<String, String>,
  /** Where the device login reaches its files. */
  private val files: String,
  /** The file apps the api root lists, as JSON objects (title, app, address, vpn_address). */
  private val apps: List<JsonObject>,
  private val person: String,
  private val setUp: Boolean = true,
) : AutoCloseable {
  val fingerprint: String
  private val server: HttpsServer
  val address: String
  private val tickets = HashMap<String, Pair<String, String>>()
  private val logins = HashSet<Pair<String, String>>()
  private var failures = 0

  init {
    val store = File(folder, "server.p12")
    val made = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "server",
      "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
      "-keystore", store.path, "-storepass", "stand-in", "-keypass", "stand-in").inheritIO().start().waitFor()
    check(made == 0) { "keytool failed" }
    val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "stand-in".toCharArray()) } }
    fingerprint = MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("server").encoded).joinToString("") { "%02x".format(it) }
    val managers = KeyManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(keys, "stand-in".toCharArray()) }
    val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.httpsConfigurator = HttpsConfigurator(tls)
    address = "https://127.0.0.1:${server.address.port}"
    server.createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { answer(ex, 500, JsonObject()) } }
    server.start()
  }

  @Synchronized private fun handle(ex: HttpExchange) {
    val path = ex.requestURI.path
    val body = if (ex.requestMethod == "POST") runCatching { JsonParser.parseString(ex.requestBody.readBytes().decodeToString()).asJsonObject }.getOrNull() else null
    when {
      path == "/.well-known/libresync" -> answer(ex, 200, json("api" to "$address/api/"))
      ex.requestMethod == "POST" && ex.requestHeaders.getFirst("X-ZalvoTix-Request") != "1" -> answer(ex, 403, json("code" to "no_request_header"))
      path == "/api/login" && ex.requestMethod == "POST" -> when {
        !setUp -> answer(ex, 409, json("code" to "not_set_up"))
        failures >= 5 -> answer(ex, 429, JsonObject())
        body?.get("code")?.asString?.let(redeem) != true -> { failures++; answer(ex, 403, json("code" to "bad_code")) }
        else -> {
          val ticket = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
          tickets[ticket] = newLogin()
          answer(ex, 202, json("ticket" to ticket).apply { addProperty("retry_after", 1) })
        }
      }
      path == "/api/collect" && ex.requestMethod == "POST" -> {
        val login = body?.get("ticket")?.asString?.let { tickets.remove(it) } ?: return answer(ex, 403, json("code" to "bad_ticket"))
        logins += login
        answer(ex, 200, JsonObject().apply {
          add("device", json("username" to login.first, "password" to login.second))
          // The client reads the files address under this key of "connect".
          add("connect", json("" to files))
          addProperty("person", person)
        })
      }
      path == "/api/" -> {
        val basic = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
        val given = runCatching { Base64.getDecoder().decode(basic).decodeToString().split(":", limit = 2) }.getOrNull()
        if (given?.size != 2 || (given[0] to given[1]) !in logins) answer(ex, 401, JsonObject())
        else answer(ex, 200, JsonObject().apply { add("apps", JsonArray().apply { apps.forEach(::add) }) })
      }
      else -> answer(ex, 404, JsonObject())
    }
  }

  private fun json(vararg pairs: Pair<String, String>) = JsonObject().apply { pairs.forEach { (k, v) -> addProperty(k, v) } }

  private fun answer(ex: HttpExchange, status: Int, body: JsonObject) {
    val bytes = body.toString().toByteArray()
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
  }

  override fun close() = server.stop(0)

  companion object {
    /**
     * Args: FOLDER CODES CLOUD_FOLDER CLOUD_ADDRESS USER PERSON SET_UP. Codes the ZalvoTix app
     * issued are files in CODES; a device login becomes a key file of the cloud stand-in for USER.
     * Prints the address and the certificate's fingerprint, then serves until stdin closes.
     */
    @JvmStatic fun main(args: Array<String>) {
      val (folder, codes, cloudFolder, cloud, user, person) = args
      val server = ZalvoTixServerStandIn(File(folder),
        redeem = { code -> code.matches(Regex("[A-Za-z0-9_-]+")) && File(codes, code).delete() },
        newLogin = {
          val password = ByteArray(18).also(SecureRandom()::nextBytes).let(Base64.getUrlEncoder()::encodeToString)
          val header = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
          File(cloudFolder, "keys/$user/" + MessageDigest.getInstance("SHA-1").digest(header.toByteArray()).joinToString("") { "%02x".format(it) }).createNewFile()
          user to password
        },
        files = "$cloud/remote.php/dav/files/$user",
        apps = listOf(JsonObject().apply { addProperty("title", "Files"); addProperty("app", "nextcloud"); addProperty("address", cloud) }),
        person = person, setUp = args[6].toBoolean())
      println("${server.address} ${server.fingerprint}")
      System.out.flush()
      System.`in`.readBytes()
      server.close()
    }

    private operator fun <T> Array<T>.component6() = this[5]
  }
}
