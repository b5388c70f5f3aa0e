package org.zalvotix.libreencrypt

import android.content.pm.Signature
import android.content.pm.SigningInfo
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

/** The ZalvoTix app's portal, played by the stand-in in stubs/, whose certificate this run trusts. */
class PortalTest : Driving() {
  private val server = Choice("a1b2c3d4e5f60718", "Home cloud", "Ana", "https://cloud.example", "ab".repeat(32), true)
  private fun fp(s: Signature) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

  @Before fun trustStandIn() {
    val own = fp(ZalvoTixManagerStandIn.certificate)
    KnownApps.table = AppTable(listOf(KnownApps.MANAGER.copy(certs = setOf(own)), KnownApps.LIBREENCRYPT.copy(certs = setOf(own))))
    val app = ui.activity.application
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
      SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(ZalvoTixManagerStandIn.certificate)) }
    ZalvoTixManagerStandIn.servers = listOf(server)
  }

  @After fun backToPinned() { KnownApps.table = KnownApps.`public` }

  @Test fun offersTheServersOfTheZalvoTixApp() {
    val manager = ZalvoTixManagerStandIn.install(ui.activity)
    tap("Add a vault"); tap("Open a vault I have")
    waitFor("Continue as Ana on Home cloud")
    val code = LoginClient.code(ui.activity, "libreencrypt", server.serverId) as org.zalvotix.login.CodeOutcome.Granted
    assertEquals(listOf(code.code), manager.issued[server.serverId])
  }

  @Test fun appWithAnotherCertificateIsNotTrusted() {
    ZalvoTixManagerStandIn.install(ui.activity, Signature(ByteArray(64) { 7 }))
    tap("Add a vault"); tap("Open a vault I have")
    waitFor("Where is it?"); Thread.sleep(500); ui.waitForIdle()
    assertTrue(!sees("Home cloud"))
    assertTrue(LoginClient.choices(ui.activity, "libreencrypt").isEmpty())
  }

  @Test fun callerCheckRefusesUnknownSharedAndWronglySignedCallers() {
    val own = fp(ZalvoTixManagerStandIn.certificate)
    fun source(owners: List<String>, cert: String) = object : PackageSource {
      override fun packagesForUid(uid: Int) = owners
      override fun certsOf(pkg: String) = setOf(cert)
    }
    val app = KnownApps.LIBREENCRYPT.pkg
    assertTrue(CallerCheck.verify(app, 1, source(listOf(app), own)) is CallerCheck.Verdict.Ok)
    assertEquals(CallerCheck.Verdict.Refused("unknown app"), CallerCheck.verify("org.other", 1, source(listOf("org.other"), own)))
    assertEquals(CallerCheck.Verdict.Refused("not an app that asks"), CallerCheck.verify(KnownApps.MANAGER_PACKAGE, 1, source(listOf(KnownApps.MANAGER_PACKAGE), own)))
    assertEquals(CallerCheck.Verdict.Refused("package does not own its uid"), CallerCheck.verify(app, 1, source(listOf(app, "org.other"), own)))
    assertEquals(CallerCheck.Verdict.Refused("signature"), CallerCheck.verify(app, 1, source(listOf(app), "00".repeat(32))))
    assertTrue(!CallerCheck.isManager(app, source(listOf(app), own)))
  }
}
