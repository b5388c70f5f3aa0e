/*
 * Builds the Locking card from settings: a line showing the lock delay that, when tapped, sets
 * picking to true, and a screen-off line carrying LockOnScreenOffSwitch.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.libreencrypt.app.Settings

// The Locking card: the time after which the app locks, and on a phone,
// whether it also locks when the screen goes off.
internal class LockingSection(
    private val settings: Settings,
    private val model: AppModel,
    private val picking: MutableState<Boolean>,
) {
    @Composable fun ColumnScope.Content() {
        CardTitle(LpIcons.lock, "Locking")

        // The label comes from the lockTimes pair whose first value equals settings.lockAfter;
        // with no match it falls back to the raw number, so a lockAfter of 7 with no pair for 7
        // reads "7 minutes".
        Line(
                LpIcons.clock, Lp.cyan, "Lock after",
                lockTimes.firstOrNull { (min, _) -> min == settings.lockAfter }?.second
                    ?: "${settings.lockAfter} minutes",
                go = remember { { picking.value = true } },
            )
            // The screen-off line is shown only on a phone.
            if (model.platform.deviceWord == "phone")
                Line(LpIcons.phone, Lp.cyan, "Lock when the screen goes off",
                    right = { LockOnScreenOffSwitch(settings, model).Content() })
    }
}
