package org.zalvotix.libreencrypt

import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files

/** Starts and stops the Nextcloud-type stand-in of stubs/nextcloud on a free loopback port. */
class CloudServer : AutoCloseable {
  val folder: File = Files.createTempDirectory("cloud").toFile()
  private val port = ServerSocket(0).use { it.localPort }
  val address = "http://127.0.0.1:$port"
  private var server: Process? = null

  fun start() = apply {
    server = ProcessBuilder("bash", "stubs/nextcloud/start.sh", folder.path, "$port", "alice:secret")
      .redirectErrorStream(true).redirectOutput(File(folder, "server.log")).start()
    repeat(100) { if (runCatching { URL("$address/status.php").openStream().close() }.isSuccess) return@apply; Thread.sleep(100) }
    throw AssertionError("the stand-in server didn't start")
  }

  /** Approves a login flow on its page, as the person would in their browser. */
  fun approve(page: String): Int = (URL(page.substringBefore('#')).openConnection() as java.net.HttpURLConnection).run {
    requestMethod = "POST"; doOutput = true
    outputStream.use { it.write("user=alice&password=secret".toByteArray()) }
    responseCode
  }

  fun stop() { server?.run { destroy(); waitFor() } }

  override fun close() { stop(); folder.deleteRecursively() }
}
