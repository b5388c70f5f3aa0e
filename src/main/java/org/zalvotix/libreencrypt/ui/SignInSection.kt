/*
 * Shows a waiting line, then two buttons: Stop calls model.stopSignIn, and the other reopens
 * waitingAt through model.platform.openUrl.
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
    private val model: AppModel,
    private val waitingAt: String,
) {
    @Composable fun ColumnScope.Content() {
        Waiting("Waiting for you to approve in the browser")
        // Each onClick is remembered on the values it captures, model alone for Stop and model
        // plus waitingAt for reopening, so a new address gets a new handler.
        ButtonRow(listOf(
            Btn("Stop", LpIcons.x, style = PillStyle.OUTLINED, onClick = remember(model) { { model.stopSignIn() } }),
            Btn("Open the page again", LpIcons.external, onClick = remember(model, waitingAt) { { model.platform.openUrl(waitingAt) } }),
        ))
        // The model's error, if any, is shown below the buttons.
        model.error?.let { Say(it) }
    }
}
