/*
 * Shows a card for files waiting to be added, with a count in the title and one button that clears
 * the waiting list.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/**
 * Files are waiting to be added: the user opens a vault and goes to the folder
 * for them, or drops them with "Don't add".
 */
@Composable
fun WaitingCard(model: AppModel) {
    // The title is singular only when exactly one file waits, so three files read "3 files to
    // add".
    CardTitle(
        LpIcons.upload,
        if (model.waiting.size == 1) "1 file to add"
        else "${model.waiting.size} files to add",
        "Open a vault and go to the folder for them",
    )
    // Setting model.waiting to an empty list drops every waiting file at once.
    ButtonRow(listOf(Btn("Don't add", LpIcons.x, PillStyle.OUTLINED) { model.waiting = emptyList() }))
}
