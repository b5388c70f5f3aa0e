package org.zalvotix.libreencrypt

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.DocumentsContract
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.zalvotix.libreencrypt.android.LockService
import org.zalvotix.libreencrypt.android.VaultProvider

class LockingTest : Driving() {
  private val id get() = core.library.vaults.single().id
  private val app get() = ui.activity.application

  /** The system's part: it starts the service that the app asked for. */
  private fun startedService() = startedInto(null).get()

  /** Delivers the next start that the app asked for, to the running service if there is one. */
  private fun startedInto(running: ServiceController<LockService>?): ServiceController<LockService> {
    val asked = shadowOf(app).nextStartedService
    assertEquals(LockService::class.java.name, asked.component!!.className)
    return (running?.withIntent(asked) ?: Robolectric.buildService(LockService::class.java, asked).create()).startCommand(0, 1)
  }

  @Test fun lockHidesTheVaultFromOtherApps() {
    makeVault("Docs", "Work"); pick("note.txt" to "hello")
    val roots = DocumentsContract.buildRootsUri(VaultProvider.authority(app))
    assertEquals(1, app.contentResolver.query(roots, null, null, null)!!.use { it.count })
    tap("Lock"); waitFor("Add a vault")
    assertNull(core.sessions.get(id))
    assertEquals(0, app.contentResolver.query(roots, null, null, null)!!.use { it.count })
    val doc = DocumentsContract.buildDocumentUri(VaultProvider.authority(app), VaultProvider.documentId(id, "note.txt"))
    assertTrue(runCatching { app.contentResolver.openInputStream(doc)!!.close() }.isFailure)
  }

  @Test fun serviceShowsOpenVaultsAndLocksWhenIdle() {
    makeVault("Docs", "Work"); waitFor("Add files")
    val service = startedService()
    val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    assertEquals("A vault is open", notices.single().extras.getString("android.title"))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
    assertNull(core.sessions.get(id))
    assertEquals(LockService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    service.onDestroy()
  }

  @Test fun shorterLockAfterAppliesToOpenVaults() {
    tap("Settings"); tap("Lock after"); tap("15 minutes"); ui.activity.onBackPressedDispatcher.onBackPressed()
    makeVault("Docs", "Work"); waitFor("Add files")
    val service = startedInto(null)
    ui.activity.onBackPressedDispatcher.onBackPressed(); tap("Settings"); tap("Lock after"); tap("1 minute"); ui.waitForIdle()
    startedInto(service)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
    assertNull(core.sessions.get(id))
  }

  @Test fun lockNowFromTheNotificationAndOnScreenOff() {
    tap("Settings"); toggle("Lock when the screen goes off"); ui.activity.onBackPressedDispatcher.onBackPressed()
    makeVault("Docs", "Work"); waitFor("Add files")
    startedService()
    app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); shadowOf(Looper.getMainLooper()).idle()
    assertNull(core.sessions.get(id))
    tap("Work"); type("Vault password", "correct horse"); tap("Unlock"); waitFor("Add files")
    Robolectric.buildService(LockService::class.java, Intent().setAction("org.zalvotix.libreencrypt.LOCK_ALL")).create().startCommand(0, 2)
    assertNull(core.sessions.get(id))
  }

  @Test fun removesVaultFromListButKeepsItsFiles() {
    makeVault("Docs", "Work"); tap("Lock"); tap("Work")
    tap("Take off this list"); tap("Take off")
    waitFor("Add a vault")
    assertEquals(0, core.library.vaults.size)
    assertTrue(File(device, "Docs/Work/vault.cryptomator").exists())
  }

  @Test fun settingsStayAfterRestart() {
    tap("Settings"); tap("Lock after"); tap("15 minutes"); toggle("Lock when the screen goes off")
    forgetCore(); ui.activityRule.scenario.recreate()
    tap("Settings"); waitFor("15 minutes")
    assertEquals(15, core.library.settings.lockAfter)
    assertTrue(core.library.settings.lockOnScreenOff)
  }

  @Test fun findsExistingVaultOnceFolderAccessIsGiven() {
    makeVault("Docs", "Work"); tap("Lock"); tap("Work"); tap("Take off this list"); tap("Take off")
    folderAccess(android.app.AppOpsManager.MODE_ERRORED)
    tap("Add a vault"); tap("Open a vault I have"); tap("In a folder on this phone")
    assertTrue(generateSequence { shadowOf(ui.activity).nextStartedActivity }.any { it.action == android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION })
    allowFolders()
    ui.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
    ui.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
    tap("Docs"); tap("Work")
    type("Vault password", "correct horse"); tap("Unlock"); waitFor("Add files")
    assertEquals("Work", core.library.vaults.single().name)
  }
}
