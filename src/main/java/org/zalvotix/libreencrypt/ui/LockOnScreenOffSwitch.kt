/*
 * Shows a switch bound to settings.lockOnScreenOff; flipping it hands model a copy of settings
 * with only that flag changed.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.libreencrypt.app.Settings

// The switch at the end of the lock-when-the-screen-goes-off line.
internal class LockOnScreenOffSwitch(
    private val settings: Settings,
    private val model: AppModel,
) {
    @Composable fun Content() {
        val toggle = settings.lockOnScreenOff
        // Remembered on model and settings, so the lambda is rebuilt only when either changes.
        val onToggle = remember(model, settings) { {
            on: Boolean -> model.change(settings.copy(lockOnScreenOff = on))
        } }
        LpSwitch(toggle, onToggle, label = "Lock when the screen goes off")
    }
}
