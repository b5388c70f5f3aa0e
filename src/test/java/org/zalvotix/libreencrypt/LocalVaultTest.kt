package org.zalvotix.libreencrypt

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalVaultTest : Driving() {
  @Test fun createsVaultInDeviceFolder() {
    makeVault("Docs", "Work")
    waitFor("Add files")
    assertTrue(File(device, "Docs/Work/vault.cryptomator").exists())
    assertTrue(File(device, "Docs/Work/d").isDirectory)
    waitFor("Work")
  }
}
