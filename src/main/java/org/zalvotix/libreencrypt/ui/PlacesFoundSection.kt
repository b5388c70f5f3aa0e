/*
 * Draws a card whose icon and title depend on grouped, then one of three states from found: a
 * waiting line while it is null, a notice when it is empty, or the vault lines for
 * screen.account.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

// Card with the vaults found in this place, or the shared folders when grouped.
internal class PlacesFoundSection(
    private val grouped: Boolean,
    private val found: List<String>?,
    private val model: AppModel,
    private val screen: Screen.Places,
) {
    @Composable fun ColumnScope.Content() {
        CardTitle(if (grouped) LpIcons.folder else LpIcons.lock,
            if (grouped) "Shared folders" else "Vaults found")
        if (found == null) Waiting("Looking…")
        else if (found.isEmpty())
            Say(if (grouped) "No vaults here" else "None near here. Pick a folder below", LpIcons.infoCircle, Lp.cyan)
        else VaultLines(model, screen.account, found)
    }
}
