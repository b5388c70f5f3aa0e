/*
 * Checks app rules through the UI and the vault API: the new-vault form, the unlock button, failed
 * saves, Unicode file names and folder moves. Each test builds a vault with the shared helpers and
 * then checks both the message shown and the state left behind.
 */
package org.zalvotix.libreencrypt

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : Driving() {
  @Test fun newVaultFormRefusesBadNameShortAndDifferingPasswords() {
    File(device, "Docs").mkdirs()
    tap("Add a vault"); tap("Make a new vault"); tap("In a folder on this phone"); tap("Docs"); tap("Make it here")
    // The form shows one error at a time, name first. Fixing the name reveals the length error,
    // since "short" has 5 characters, and the mismatch comes last.
    type("Name", "a/b"); type("Password", "short"); type("Password again", "short"); tap("Make the vault")
    waitFor("Give it a name without slashes")
    type("Name", "Work"); tap("Make the vault")
    waitFor("Use at least 8 characters")
    // The two passwords differ only in the case of the last letter, so the comparison is
    // case-sensitive.
    type("Password", "long enough"); type("Password again", "long enougH"); tap("Make the vault")
    waitFor("The two passwords differ")
    assertTrue(core.library.vaults.isEmpty())
  }

  @Test fun emptyPasswordIsNotAccepted() {
    makeVault("Docs", "Work"); tap("Lock"); tap("Work"); waitFor("Vault password")
    // With the password field empty, Unlock is shown but cannot be pressed.
    ui.onNode(hasText("Unlock") and hasClickAction()).assertIsNotEnabled()
  }

  @Test fun failedSaveKeepsTheOldContent() {
    makeVault("Docs", "Work"); pick("note.txt" to "kept")
    val vault = core.sessions.get(core.library.vaults.single().id)!!.vault
    // The writer puts down "half" and then throws. Afterwards the read still gives "kept", and the
    // listing shows no extra file.
    assertTrue(runCatching { vault.write("note.txt", replace = true) { it.write("half".toByteArray()); throw IOException("cut off") } }.isFailure)
    assertEquals("kept", vault.read("note.txt").use { String(it.readBytes()) })
    assertEquals(listOf("note.txt"), vault.list("").nodes.map { it.name })
  }

  @Test fun saveUnderADecomposedNameReplacesTheStoredFile() {
    makeVault("Docs", "Work"); pick("caf\u00e9.txt" to "old")
    val vault = core.sessions.get(core.library.vaults.single().id)!!.vault
    // The file was stored with a precomposed é (U+00E9) and is looked up as e plus a combining
    // accent (U+0301). Stat and save both find it, report no clash, and keep the stored spelling.
    val version = vault.stat("cafe\u0301.txt")!!.version
    val saved = vault.save("cafe\u0301.txt", version, "phone") { it.write("new".toByteArray()) }
    assertEquals(false, saved.clashed)
    assertEquals(listOf("caf\u00e9.txt"), vault.list("").nodes.map { it.name })
  }

  @Test fun folderCannotMoveIntoItself() {
    makeVault("Docs", "Work")
    tap("New folder"); type("Name", "a"); tap("Make"); waitFor("a")
    val id = core.library.vaults.single().id
    core.sessions.get(id)!!.vault.createFolder("a/b")
    // Asks to move "a" into its own child "a/b". This runs on the UI thread, and the error message
    // and an unchanged root are the checks.
    ui.runOnUiThread { core.model.moveHere(id, "a", "a/b") }
    waitFor("A folder can't go inside itself")
    assertEquals(listOf("a"), core.sessions.get(id)!!.vault.list("").nodes.map { it.name })
  }
}
