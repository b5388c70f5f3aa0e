/*
 * Shows a waiting line, then two buttons: Stop calls m.stopSignIn, and the other reopens waitingAt
 * through m.platform.openUrl.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

// Waiting for the sign-in to be approved in the browser: stop, or open
// the page again.
internal class SignInSection(
    private val m: AppModel,
    private val waitingAt: String,
) {
    @Composable fun ColumnScope.Content() {
        Waiting("Waiting for you to approve in the browser")
        // Each onClick is remembered on the values it captures, m alone for Stop and m plus
        // waitingAt for reopening, so a new address gets a new handler.
        ButtonRow(listOf(
            Btn("Stop", LpIcons.x, style = PillStyle.OUTLINED, onClick = remember(m) { { m.stopSignIn() } }),
            Btn("Open the page again", LpIcons.external, onClick = remember(m, waitingAt) { { m.platform.openUrl(waitingAt) } }),
        ))
        // The model's error, if any, is shown below the buttons.
        m.error?.let { Say(it) }
    }
}
