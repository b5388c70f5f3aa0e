/*
 * Shows its one text through Say as the content of a column, holding no state and calling nothing
 * else.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** A message shown in a card on the move page. */
internal class MoveMessage(
    private val text: String,
) {

    @Composable
    fun invoke(
        scope: ColumnScope,
    ) {
            Say(text)
    }
}
