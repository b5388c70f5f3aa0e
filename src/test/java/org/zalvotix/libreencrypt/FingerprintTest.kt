package org.zalvotix.libreencrypt

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.zalvotix.stubs.AndroidKeyStoreStandIn
import org.zalvotix.stubs.FingerprintSensorStandIn

@Config(shadows = [FingerprintSensorStandIn::class])
class FingerprintTest : Driving() {
  @Before fun fingerprintHost() { AndroidKeyStoreStandIn.install(); FingerprintSensorStandIn.asked = null }

  private fun prompt(answer: () -> Unit) {
    repeat(100) { ui.waitForIdle(); if (FingerprintSensorStandIn.asked != null) { ui.runOnUiThread(answer); ui.waitForIdle(); return }; Thread.sleep(100) }
    throw AssertionError("no fingerprint prompt")
  }

  private fun lockAndAskFinger(): String {
    makeVault("Docs", "Work"); prompt(FingerprintSensorStandIn::touch); waitFor("Add files")
    val id = core.library.vaults.single().id
    assertTrue(core.fingerprint!!.remembers(id))
    tap("Lock"); tap("Work"); tap("Use fingerprint")
    return id
  }

  @Test fun keepsPasswordForFingerprintAndUnlocksWithIt() {
    val id = lockAndAskFinger()
    prompt(FingerprintSensorStandIn::touch)
    waitFor("Add files")
    assertNotNull(core.sessions.get(id))
  }

  @Test fun refusedPrintLeavesVaultLocked() {
    val id = lockAndAskFinger()
    prompt(FingerprintSensorStandIn::refuse)
    waitFor("Vault password")
    assertNull(core.sessions.get(id))
  }
}
