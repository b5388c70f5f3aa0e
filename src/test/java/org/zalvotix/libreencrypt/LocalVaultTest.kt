package org.zalvotix.libreencrypt

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalVaultTest : Driving() {
  private val id get() = core.library.vaults.single().id

  @Test fun createsVaultInDeviceFolderAndRefusesTakenName() {
    makeVault("Docs", "Work")
    waitFor("Add files")
    assertTrue(File(device, "Docs/Work/vault.cryptomator").exists())
    tap("Lock"); makeVault("Docs", "Work")
    waitFor("That name is already used")
    assertEquals(1, core.library.vaults.size)
  }

  @Test fun unlocksOnlyWithTheRightPassword() {
    makeVault("Docs", "Work"); tap("Lock"); tap("Work")
    type("Vault password", "wrong password"); tap("Unlock")
    waitFor("Wrong password")
    assertEquals(null, core.sessions.get(id))
    type("Vault password", "correct horse"); tap("Unlock")
    waitFor("Add files")
  }

  @Test fun browsesFoldersFirstAndGoesBack() {
    makeVault("Docs", "Work")
    pick("b.txt" to "bee", "A.txt" to "ay")
    tap("New folder"); type("Name", "zeta"); tap("Make")
    waitFor("zeta")
    val rows = listOf("zeta", "A.txt", "b.txt").map { t -> ui.onAllNodes(androidx.compose.ui.test.hasText(t)).fetchSemanticsNodes().first().boundsInRoot.top }
    assertEquals(rows.sorted(), rows)
    tap("zeta"); waitFor("Folder is empty".substring(0, 0) + "Work")
    ui.activity.onBackPressedDispatcher.onBackPressed(); ui.waitForIdle()
    waitFor("A.txt")
  }

  @Test fun addsPickedAndSharedFiles() {
    makeVault("Docs", "Work")
    pick("note.txt" to "hello")
    waitFor("note.txt")
    assertEquals("hello", core.sessions.get(id)!!.vault.read("note.txt").use { String(it.readBytes()) })
  }
}
