/*
 * Lists, from a loaded listing, the folders that the item being moved can go into, or shows a
 * waiting line while the listing is null. Tapping a folder opens a new MoveTo screen with the same
 * vault and source and the folder path one level deeper, so the user walks down the tree one
 * screen at a time.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.libreencrypt.Kind
import org.zalvotix.libreencrypt.Node
import org.zalvotix.libreencrypt.joinPath
import org.zalvotix.libreencrypt.ui.Screen.MoveTo

/** The folders here that it can be moved into. */
internal class MoveFolderList(
    private val listing: Seen<Node>?,
    private val model: AppModel,
    private val moveTo: MoveTo,
) {

    @Composable
    fun invoke(
        scope: ColumnScope,
    ) {
            val place = listing
            when {
                place == null -> Waiting("Looking…")
                else        -> {
                    // Only folders, and never the one being moved.
                    val into = place.items.filter {
                        // A child whose joined path equals moveTo.from is the item being moved
                        // itself, so it is left out and a folder cannot be offered as a place
                        // inside itself.
                        it.kind == Kind.FOLDER && joinPath(moveTo.folder, it.name) != moveTo.from
                    }
                    // The loop below still runs on the empty list and draws nothing.
                    if (into.isEmpty()) Say("No folders here", LpIcons.infoCircle, Lp.cyan)
                    for (doc in into) {
                        Line(LpIcons.folder, Lp.cyan, doc.name, onClick = {
                            openFolder(model, moveTo, doc)
                        })
                    }
                }
            }
    }

    private fun openFolder(
        model: AppModel,
        moveTo: MoveTo,
        doc: Node,
    ) {
        // Only the folder changes; vault and from are carried over so the move keeps its source.
        model.go(MoveTo(moveTo.vault, moveTo.from, joinPath(moveTo.folder, doc.name)))
    }
}
