/*
 * Shows one tappable line whose only effect is to set removingState to true. Whoever holds that
 * state decides what follows, such as asking to confirm or taking the vault off the list.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

/** The remove-from-the-list line: taking the vault off the list leaves the vault itself as it is. */
internal class UnlockRemoveContent(
    private val removingState: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Line(
            icon = LpIcons.trash,
            tint = Lp.faint,
            label = "Take off this list",
            detail = "The vault itself stays as it is",
            onClick = remember { { removingState.value = true } }
        )
    }
}

/** The remove line of the unlock page. */
@Composable
internal fun ColumnScope.RemoveFields(onRemove: () -> Unit) =
    UnlockRemoveContent(held(false) { if (it) onRemove() }).run { Content() }
