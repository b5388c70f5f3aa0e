/*
 * Shows two fixed lines about what the app does, with the first line naming the device through the
 * platform.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

/** What this app is for. */
@Composable
fun InfoCard(model: AppModel) {
    // The end of the first line comes from the platform, so its text differs between platforms.
    val word = model.platform.deviceWord
    Line(LpIcons.cloud, Lp.cyan, "Encrypted folders in your own cloud or on this $word",
        "Names and contents are encrypted before they leave")
    Line(LpIcons.shield, Lp.cyan, "Works with Cryptomator vaults")
}
