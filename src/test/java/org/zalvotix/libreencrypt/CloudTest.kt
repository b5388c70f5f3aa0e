package org.zalvotix.libreencrypt

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.zalvotix.stubs.AndroidKeyStoreStandIn

/** Cloud jobs against the Nextcloud-type stand-in server in stubs/nextcloud, started here. */
class CloudTest : Driving() {
  private val cloud = CloudServer()
  private val folder get() = cloud.folder
  private val address get() = cloud.address

  @Before fun fingerprintHost() = AndroidKeyStoreStandIn.install()
  @Before fun startServer() { cloud.start() }
  @After fun stopServer() = cloud.close()

  private fun signInByHand(aim: String = "Make a new vault", typed: String = address) {
    tap("Add a vault"); tap(aim); tap("On my server")
    type("Server address", typed); tap("Type a password instead"); type("Name", "alice"); type("Password or app password", "secret"); tap("Sign in")
  }

  @Test fun signsInByHandOnlyWithTheRightPassword() {
    tap("Add a vault"); tap("Make a new vault"); tap("On my server"); tap("Type a password instead")
    type("Name", "alice"); type("Password or app password", "secret")
    ui.onNode(hasText("Sign in") and hasClickAction()).assertIsNotEnabled()
    type("Server address", address); tap("Type a password instead")
    type("Password or app password", "wrong"); tap("Sign in")
    waitFor("Sign in to the server again")
    assertTrue(core.library.accounts.isEmpty())
    type("Password or app password", "secret"); tap("Sign in")
    waitFor("Make it here")
    assertEquals("$address/remote.php/dav/files/alice/", core.library.accounts.single().root)
  }

  @Test fun signsInByHandWithATrailingSlash() {
    signInByHand(typed = "$address/"); waitFor("Make it here")
    assertEquals("$address/remote.php/dav/files/alice/", core.library.accounts.single().root)
  }

  /** Continues to the browser sign-in, and approves on its login page as the person would. */
  private fun approveInBrowser(stopFirst: Boolean) {
    tap("Add a vault"); tap("Make a new vault"); tap("On my server")
    type("Server address", address); tap("Continue")
    waitFor("Waiting for you to approve in the browser")
    val page = shadowOf(ui.activity.application).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, page.action)
    if (stopFirst) tap("Stop")
    assertEquals(200, cloud.approve(page.dataString!!))
  }

  @Test fun signsInThroughTheBrowser() {
    approveInBrowser(stopFirst = false)
    waitFor("Make it here")
    assertEquals("alice", core.library.accounts.single().user)
  }

  @Test fun stoppedBrowserSignInAddsNoAccount() {
    approveInBrowser(stopFirst = true)
    Thread.sleep(3000); ui.waitForIdle()
    assertTrue(core.library.accounts.isEmpty())
  }

  @Test fun findsVaultOnTheServerAndWorksOnItsFiles() {
    remoteVaultWithPlan(); tap("Lock"); tap("Remote"); tap("Take off this list"); tap("Take off")
    signInByHand("Open a vault I have"); waitFor("Vaults found"); tap("Remote")
    type("Vault password", "correct horse"); tap("Unlock")
    tap("New folder"); type("Name", "Sub"); tap("Make"); listed("Sub")
    hold("plan.txt"); tap("Rename"); type("Name", "p2.txt"); tap("Rename")
    hold("p2.txt"); tap("Move"); tap("Sub"); tap("Move here")
    tap("Sub"); hold("p2.txt"); tap("Delete"); tap("Delete")
    ui.waitUntil(10_000) { !sees("p2.txt") }
    val vault = core.sessions.get(core.library.vaults.single().id)!!.vault
    assertEquals(listOf("Sub"), vault.list("").nodes.map { it.name })
    assertTrue(vault.list("Sub").nodes.isEmpty())
  }

  @Test fun changeMadeMeanwhileIsNotOverwritten() {
    remoteVaultWithPlan()
    val vault = core.sessions.get(core.library.vaults.single().id)!!.vault
    val seen = vault.stat("plan.txt")!!.version
    vault.write("plan.txt", replace = true) { it.write("theirs".toByteArray()) }
    assertTrue(runCatching { vault.write("plan.txt", replace = true, ifVersion = seen) { it.write("mine".toByteArray()) } }
      .exceptionOrNull() is VaultException.Changed)
    assertEquals("theirs", vault.read("plan.txt").use { String(it.readBytes()) })
  }

  private fun remoteVaultWithPlan() {
    signInByHand(); tap("Make it here")
    type("Name", "Remote"); type("Password", "correct horse"); type("Password again", "correct horse"); tap("Make the vault")
    pick("plan.txt" to "secret plan")
  }

  @Test fun failedSaveWaitsOnHomeUntilRetried() {
    remoteVaultWithPlan(); tap("plan.txt")
    val doc = shadowOf(ui.activity).nextStartedActivity.data!!
    ui.activity.contentResolver.openOutputStream(doc, "wt")!!.use { cloud.stop(); it.write("edited".toByteArray()) }
    ui.activity.onBackPressedDispatcher.onBackPressed()
    waitFor("Not saved yet")
    cloud.start(); tap("Try again")
    ui.waitUntil(20_000) { !sees("Not saved yet") }
    val id = core.library.vaults.single().id
    assertEquals("edited", core.sessions.get(id)!!.vault.read("plan.txt").use { String(it.readBytes()) })
  }

  @Test fun keepsVaultOnTheServer() {
    remoteVaultWithPlan()
    val stored = File(folder, "files/alice/Remote")
    assertTrue(File(stored, "vault.cryptomator").exists())
    assertFalse(stored.walk().any { it.isFile && it.readText().contains("secret plan") })
    tap("Lock"); tap("Remote"); type("Vault password", "correct horse"); tap("Unlock")
    waitFor("plan.txt")
    val id = core.library.vaults.single().id
    assertEquals("secret plan", core.sessions.get(id)!!.vault.read("plan.txt").use { String(it.readBytes()) })
  }
}
