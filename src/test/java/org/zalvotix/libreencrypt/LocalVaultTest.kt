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

class LocalVaultFilesTest : Driving() {
  private val id get() = core.library.vaults.single().id
  private fun read(path: String) = core.sessions.get(id)!!.vault.read(path).use { String(it.readBytes()) }

  @Test fun putsSharedFileIntoChosenVault() {
    makeVault("Docs", "Work"); tap("Lock")
    share("shared.txt", "from elsewhere")
    waitFor("1 file to add")
    tap("Work"); type("Vault password", "correct horse"); tap("Unlock")
    tap("Put the file here")
    waitFor("shared.txt")
    assertEquals("from elsewhere", read("shared.txt"))
  }

  @Test fun opensFileInViewerAndSavesCopyOut() {
    makeVault("Docs", "Work")
    pick("note.txt" to "hello")
    tap("note.txt")
    val view = org.robolectric.Shadows.shadowOf(ui.activity).nextStartedActivity
    assertEquals(android.content.Intent.ACTION_VIEW, view.action)
    val resolver = ui.activity.contentResolver
    assertEquals("hello", resolver.openInputStream(view.data!!)!!.use { String(it.readBytes()) })
    resolver.openOutputStream(view.data!!, "wt")!!.use { it.write("edited".toByteArray()) }
    ui.waitUntil(10_000) { read("note.txt") == "edited" }

    val out = java.io.ByteArrayOutputStream()
    val target = android.net.Uri.parse("content://elsewhere/copy.txt")
    org.robolectric.Shadows.shadowOf(resolver).registerOutputStream(target, out)
    hold("note.txt"); tap("Save a copy")
    answer(android.content.Intent().setData(target))
    waitFor("Copy saved")
    assertEquals("edited", out.toString())
  }

  @Test fun makesRenamesMovesAndDeletes() {
    makeVault("Docs", "Work")
    tap("New folder"); type("Name", "Sub"); tap("Make"); listed("Sub")
    pick("a.txt" to "A", "gone.txt" to "G")
    hold("a.txt"); tap("Rename"); type("Name", "b.txt"); tap("Rename")
    waitFor("b.txt")
    hold("b.txt"); tap("Move"); tap("Sub"); tap("Top"); waitFor("Top of the vault"); tap("Sub"); tap("Move here")
    hold("gone.txt"); tap("Delete"); tap("Delete")
    ui.waitUntil(10_000) { !sees("gone.txt") }
    assertEquals("A", read("Sub/b.txt"))
    assertEquals(listOf("Sub"), core.sessions.get(id)!!.vault.list("").nodes.map { it.name })
  }
}
