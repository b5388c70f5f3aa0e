/*
 * Lists the subfolders in places that are not already vault paths, each as a tappable line that
 * moves to a Places screen one folder deeper, keeping the same aim and account.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.libreencrypt.joinPath

// Folders in this place that are not among the vaults found, one line
// each; tapping one opens it.
internal class PlacesFoldersSection(
    private val model: AppModel,
    private val places: Seen<String>,
    private val screen: Screen.Places,
) {
    @Composable fun ColumnScope.Content() {
        CardTitle(LpIcons.folder,
            if (model.appLooks.isNotEmpty()) "Folders in Shared folders" else "Folders")
        val vaultPaths = model.found ?: emptyList()
        // A folder is hidden when its full path, screen.folder joined with the name, appears in
        // model.found; while model.found is null nothing is hidden.
        val inside = places.items.filter { joinPath(screen.folder, it) !in vaultPaths }
        if (inside.isEmpty()) Say(if (places.items.isEmpty()) "No folders here" else "No other folders here", LpIcons.infoCircle, Lp.cyan)
        for (folder in inside) Line(LpIcons.folder, Lp.cyan, folder,
            go = remember(model, screen, folder) {
                { model.go(Screen.Places(screen.aim, screen.account, joinPath(screen.folder, folder))) }
            })
    }
}
