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
    private val m: AppModel,
    private val places: Seen<String>,
    private val s: Screen.Places,
) {
    @Composable fun ColumnScope.Content() {
        CardTitle(LpIcons.folder,
            if (m.appLooks.isNotEmpty()) "Folders in Shared folders" else "Folders")
        val vaultPaths = m.found ?: emptyList()
        // A folder is hidden when its full path, s.folder joined with the name, appears in
        // m.found; while m.found is null nothing is hidden.
        val inside = places.items.filter { joinPath(s.folder, it) !in vaultPaths }
        if (inside.isEmpty()) Say(if (places.items.isEmpty()) "No folders here" else "No other folders here", LpIcons.infoCircle, Lp.cyan)
        for (folder in inside) Line(LpIcons.folder, Lp.cyan, folder,
            go = remember(m, s, folder) {
                { m.go(Screen.Places(s.aim, s.account, joinPath(s.folder, folder))) }
            })
    }
}
