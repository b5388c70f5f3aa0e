/*
 * Shows its one text through Say as a column's content, with no state and no calls beyond that.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** A message shown in a card on the places page. */
internal class PlacesMessage(
    private val text: String,
) {

    @Composable
    fun invoke(
        scope: ColumnScope,
    ) {
            Say(text)
    }
}
