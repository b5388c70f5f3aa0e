package org.zalvotix.libreencrypt

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.zalvotix.login.AppTable
import org.zalvotix.login.CallerCheck
import org.zalvotix.login.Choice
import org.zalvotix.login.KnownApps
import org.zalvotix.login.LoginClient
import org.zalvotix.login.PackageSource
import org.zalvotix.stubs.ZalvoTixManagerStandIn
import org.zalvotix.stubs.ZalvoTixServerStandIn

/** The ZalvoTix app's portal, played by the stand-in in stubs/, whose certificate this run trusts. */
class PortalTest : Driving() {
  /**
   * The tests tap "Continue as Ana on Home cloud", and that text comes from this choice.
   * zalvoTix() keeps its id but swaps in the live server's address and fingerprint.
   */
  private val server = Choice("a1b2c3d4e5f60718", "Home cloud", "Ana", "https://cloud.example", "ab".repeat(32), true)
  /**
   * Gives lowercase hex of the SHA-256 digest, so 64 characters. This is the form that the certs
   * sets in KnownApps.table hold.
   */
  private fun fp(s: Signature) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

  @Before fun trustStandIn() {
    val own = fp(ZalvoTixManagerStandIn.certificate)
    KnownApps.table = AppTable(listOf(KnownApps.MANAGER.copy(certs = setOf(own)), KnownApps.LIBREENCRYPT.copy(certs = setOf(own))))
    val app = ui.activity.application
    // Signs the app itself with the provider's certificate, so CallerCheck.verify inside the
    // provider finds a trusted LibreEncrypt caller.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
      SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(ZalvoTixManagerStandIn.certificate)) }
    ZalvoTixManagerStandIn.servers = listOf(server)
  }

  /**
   * Clearing codes stops a provider in a later test from writing code files into this test's
   * folder.
   */
  @After fun backToPinned() { KnownApps.table = KnownApps.`public`; ZalvoTixManagerStandIn.codes = null }

  @Test fun offersTheServersOfTheZalvoTixApp() {
    val manager = ZalvoTixManagerStandIn.install(ui.activity)
    tap("Add a vault"); tap("Open a vault I have")
    waitFor("Continue as Ana on Home cloud")
    // Asks for one code directly. The provider was freshly installed and records every code it
    // issues per server, so a list holding only this code shows that offering the choice asked for
    // none.
    val code = LoginClient.code(ui.activity, "libreencrypt", server.serverId) as org.zalvotix.login.CodeOutcome.Granted
    assertEquals(listOf(code.code), manager.issued[server.serverId])
  }

  /** A ZalvoTix server, in its own process, whose codes come from the stand-in app and whose files are on the cloud stand-in. */
  private fun zalvoTix(cloud: CloudServer, setUp: Boolean, pin: ((String) -> String) = { it }): Process {
    // Holds the server's keystore and the codes folder. The provider writes each issued code here
    // as a file, and the server redeems a code by deleting that file.
    val folder = java.nio.file.Files.createTempDirectory("zalvotix").toFile()
    val codes = File(folder, "codes").apply { mkdirs() }
    ZalvoTixManagerStandIn.codes = codes
    val java = File(System.getProperty("java.home"), "bin/java").path
    // Runs ZalvoTixServerStandIn.main in a new JVM with this test's class path. The arguments go
    // in the order main destructures them, and the last is SET_UP as "true" or "false".
    val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ZalvoTixServerStandIn::class.java.name,
      folder.path, codes.path, cloud.folder.path, cloud.address, "alice", "Ana", "$setUp").start()
    // Blocks until the child prints "address fingerprint". If the child exits first, readLine
    // gives null and the call fails.
    val (address, fingerprint) = process.inputStream.bufferedReader().readLine().split(" ")
    // pin lets a test hand out a different fingerprint than the server's real one. By default the
    // real one is kept.
    ZalvoTixManagerStandIn.servers = listOf(server.copy(address = address, fp = pin(fingerprint)))
    ZalvoTixManagerStandIn.install(ui.activity)
    return process
  }

  /**
   * Closing the child's stdin ends its System.in.readBytes(), so it closes the server and exits.
   * waitFor blocks until then.
   */
  private fun Process.stop() { outputStream.close(); waitFor() }

  @Test fun signsInThroughTheZalvoTixAppAndListsFileApps() {
    // Installs the in-memory "AndroidKeyStore" provider, which also empties its keys.
    org.zalvotix.stubs.AndroidKeyStoreStandIn.install()
    // Only this test starts the cloud, as it is the one that goes on to sign in to the files
    // server.
    CloudServer().start().use { cloud -> val zalvoTix = zalvoTix(cloud, setUp = true)
      tap("Add a vault"); tap("Open a vault I have"); tap("Continue as Ana on Home cloud")
      waitFor("Sign in to Files")
      val account = core.library.accounts.single()
      // The root is the files address that main builds from the cloud address and USER "alice",
      // plus a trailing slash.
      assertEquals("${cloud.address}/remote.php/dav/files/alice/", account.root)
      assertEquals(listOf("Files"), account.apps.map { it.title })
      tap("Sign in to Files"); waitFor("Waiting for you to approve in the browser")
      // Hands the URL that the app opened in the browser to the cloud, which approves it and
      // returns the HTTP status.
      assertEquals(200, cloud.approve(shadowOf(ui.activity.application).nextStartedActivity.dataString!!))
      waitFor("No vaults near the top")
      zalvoTix.stop()
    }
  }

  @Test fun serverWithoutSharedFoldersSaysSo() {
    CloudServer().use { cloud -> val zalvoTix = zalvoTix(cloud, setUp = false)
      tap("Add a vault"); tap("Open a vault I have"); tap("Continue as Ana on Home cloud")
      // With setUp false, the server answers login with 409 not_set_up, so no account is kept.
      waitFor("Shared folders aren't set up on that server")
      assertTrue(core.library.accounts.isEmpty())
      zalvoTix.stop()
    }
  }

  @Test fun unknownCodesAreRefusedUntilTooManyTries() {
    CloudServer().use { cloud -> val zalvoTix = zalvoTix(cloud, setUp = true)
      // The provider still issues codes but writes no files, so the server's redeem finds none and
      // answers 403.
      ZalvoTixManagerStandIn.codes = null // codes the server never hears of
      tap("Add a vault"); tap("Open a vault I have"); tap("Continue as Ana on Home cloud")
      waitFor("The server said no. Try again")
      // With one login per tap, the server refuses the first five taps with 403 while failures
      // climbs from 0 to 5. The sixth tap, here the last repeat, gets 429.
      repeat(5) { tap("Continue as Ana on Home cloud") }
      waitFor("Too many tries. Wait ten minutes")
      assertTrue(core.library.accounts.isEmpty())
      zalvoTix.stop()
    }
  }

  @Test fun serverWithAnotherCertificateIsRefused() {
    // Hands over 64 zeros instead of the server's fingerprint, so the TLS certificate never
    // matches it.
    CloudServer().use { cloud -> val zalvoTix = zalvoTix(cloud, setUp = true) { "00".repeat(32) }
      tap("Add a vault"); tap("Open a vault I have"); tap("Continue as Ana on Home cloud")
      waitFor("The server's certificate isn't accepted")
      assertTrue(core.library.accounts.isEmpty())
      zalvoTix.stop()
    }
  }

  @Test fun keeperWithoutThePinnedCertificateIsNotOffered() {
    val keeper = android.content.ComponentName("org.zalvotix.vault", "org.zalvotix.vault.Keeper")
    // Signs the keeper package with the provider's certificate and registers an activity for
    // ENCRYPTED_VAULT, so an intent query finds it. The table built in trustStandIn still holds no
    // entry for org.zalvotix.vault.
    ZalvoTixManagerStandIn.sign(ui.activity, android.content.pm.PackageInfo().apply { packageName = keeper.packageName }, ZalvoTixManagerStandIn.certificate)
    shadowOf(ui.activity.packageManager).addActivityIfNotPresent(keeper)
    shadowOf(ui.activity.packageManager).addIntentFilterForActivity(keeper,
      android.content.IntentFilter("org.zalvotix.vault.ENCRYPTED_VAULT").apply { addCategory(android.content.Intent.CATEGORY_DEFAULT) })
    File(device, "Docs").mkdirs()
    tap("Add a vault"); tap("Make a new vault"); tap("In a folder on this phone"); tap("Docs"); tap("Make it here")
    waitFor("Password again")
    assertTrue(!sees("LibreVault makes and keeps the password"))
    assertTrue(!core.model.platform.keeper!!.there())
  }

  @Test fun managerAnswersThatCantBeReadAreRefused() {
    // A fake manager line that always answers with the given JSON and reply version v.
    fun line(json: String?, v: Int = 1) = object : org.zalvotix.login.ManagerLine {
      override fun managerIsReal() = true
      override fun call(method: String, arg: String?, extras: Map<String, String>) = org.zalvotix.login.ManagerLine.Reply(json, v, null)
    }
    fun servers(json: String?, v: Int = 1) = org.zalvotix.login.LoginClientCore(line(json, v)).servers("libreencrypt")
    fun code(json: String?) = org.zalvotix.login.LoginClientCore(line(json)).code("libreencrypt", server.serverId)
    // The reply version is 2 while the body says 1, and the outcome is still bad_answer.
    assertEquals(org.zalvotix.login.ServersOutcome.Failed("bad_answer"), servers("""{"v":1,"servers":[]}""", v = 2))
    assertEquals(org.zalvotix.login.ServersOutcome.Failed("bad_answer"), servers("not json"))
    assertEquals(org.zalvotix.login.ServersOutcome.Failed("not_signed_in"), servers("""{"v":1,"ok":false,"error":"not_signed_in"}"""))
    val long = """{"v":1,"servers":[{"id":"a1b2c3d4","name":"${"n".repeat(100_000)}"}]}"""
    // Passes if the 100,000-character name is either cut below 1000 characters or refused, because
    // orEmpty turns a refusal into "".
    assertTrue((servers(long) as? org.zalvotix.login.ServersOutcome.Ok)?.choices?.single()?.serverName.orEmpty().length < 1000)
    // The granted code names a server other than the one asked for.
    assertEquals(org.zalvotix.login.CodeOutcome.Failed("bad_answer"),
      code("""{"v":1,"ok":true,"code":"abcdefgh1234","server":"ffffffff00"}"""))
    assertTrue(code("""{"v":1,"ok":true,"code":"abcdefgh1234","server":"${server.serverId}"}""") is org.zalvotix.login.CodeOutcome.Granted)
  }

  @Test fun appWithAnotherCertificateIsNotTrusted() {
    // A certificate of 64 sevens, whose fingerprint is in no entry of the table.
    ZalvoTixManagerStandIn.install(ui.activity, Signature(ByteArray(64) { 7 }))
    tap("Add a vault"); tap("Open a vault I have")
    // waitFor only proves the screen appeared, so the sleep gives a background lookup time to add
    // servers before their absence is checked.
    waitFor("Where is it?"); Thread.sleep(500); ui.waitForIdle()
    assertTrue(!sees("Home cloud"))
    assertTrue(LoginClient.choices(ui.activity, "libreencrypt").isEmpty())
  }

  @Test fun callerCheckRefusesUnknownSharedAndWronglySignedCallers() {
    val own = fp(ZalvoTixManagerStandIn.certificate)
    // A fake package source where the uid is owned by owners and every package has the one
    // certificate cert.
    fun source(owners: List<String>, cert: String) = object : PackageSource {
      override fun packagesForUid(uid: Int) = owners
      override fun certsOf(pkg: String) = setOf(cert)
    }
    val app = KnownApps.LIBREENCRYPT.pkg
    assertTrue(CallerCheck.verify(app, 1, source(listOf(app), own)) is CallerCheck.Verdict.Ok)
    assertEquals(CallerCheck.Verdict.Refused("unknown app"), CallerCheck.verify("org.other", 1, source(listOf("org.other"), own)))
    // The manager's own package is refused as a caller, even though its certificate is trusted.
    assertEquals(CallerCheck.Verdict.Refused("not an app that asks"), CallerCheck.verify(KnownApps.MANAGER_PACKAGE, 1, source(listOf(KnownApps.MANAGER_PACKAGE), own)))
    // A uid shared by two packages is refused.
    assertEquals(CallerCheck.Verdict.Refused("package does not own its uid"), CallerCheck.verify(app, 1, source(listOf(app, "org.other"), own)))
    assertEquals(CallerCheck.Verdict.Refused("signature"), CallerCheck.verify(app, 1, source(listOf(app), "00".repeat(32))))
    // A trusted LibreEncrypt package does not count as the manager.
    assertTrue(!CallerCheck.isManager(app, source(listOf(app), own)))
  }
}
