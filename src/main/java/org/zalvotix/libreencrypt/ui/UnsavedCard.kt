/*
 * Shows a warning card for one unsaved change, with two actions: discard it through the item
 * itself, or retry it through the model.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/**
 * A change that has not been saved yet: it can be discarded, or the save can be
 * tried again through `AppModel.retry`.
 */
@Composable
fun UnsavedCard(item: Unsaved, model: AppModel) {
    // The item's name is the subtitle under the warning title.
    CardTitle(LpIcons.warn, "Not saved yet", item.name)
    // Discard calls the item's own discard, while Try again passes the same item to model.retry.
    ButtonRow(listOf(
        Btn("Discard", LpIcons.trash, PillStyle.DANGER) { item.discard() },
        Btn("Try again", LpIcons.refresh, PillStyle.POSITIVE) { model.retry(item) },
    ))
}
