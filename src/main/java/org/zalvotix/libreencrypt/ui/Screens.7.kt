/*
 * Shows an options dialog for one stored node in a vault and routes the chosen action to the
 * model. Two local flags swap the dialog for a rename prompt or a delete confirmation. Every
 * action calls onClose before it calls the model or moves to another screen.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Spacing
import org.zalvotix.libreencrypt.Kind
import org.zalvotix.libreencrypt.Node
import org.zalvotix.libreencrypt.app.SavedVault

// Options sheet for a stored node, with its rename and delete dialogs.
@Composable
private fun ItemSheet(model: AppModel, vault: SavedVault, path: String, node: Node, onClose: () -> Unit) {
    // The when below checks these flags in order, so rename wins if both are set. Each is set only
    // by its own row, and both start false so the options list shows first.
    var renaming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    when {
        // Cancelling calls onClose, which closes the whole sheet rather than going back to the
        // options list. Confirming renames the node to the entered name.
        renaming -> NameDialog("Rename", node.name, "Rename", onClose) {
            onClose(); model.rename(vault.id, path, it)
        }
        // The warning text depends on the node kind, because deleting a folder also removes its
        // contents.
        deleting -> ConfirmDialog(
            "Delete ${node.name}?",
            if (node.kind == Kind.FOLDER) "The folder and everything in it is deleted."
            else "The file is deleted.",
            "Delete",
            { onClose(); model.delete(vault.id, path) },
            onClose,
        )
        else -> LpDialog(
            node.name,
            onClose,
            { PillButton("Close", LpIcons.x, onClose, style = PillStyle.OUTLINED) },
            false,
            if (node.kind == Kind.FOLDER) LpIcons.folder else LpIcons.file,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                // Open and Save a copy appear only for files; folders get only Rename, Move and
                // Delete.
                if (node.kind == Kind.FILE) {
                    Line(LpIcons.external, Lp.cyan, "Open", "In another app", {
                        onClose(); model.open(vault.id, path)
                    })
                    Line(LpIcons.download, Lp.cyan, "Save a copy", "The copy is not encrypted", {
                        onClose(); model.saveCopy(vault.id, path)
                    })
                }
                Line(LpIcons.edit, Lp.cyan, "Rename", onClick = { renaming = true })
                // Closes the sheet, then navigates to the move screen for this vault and path.
                Line(LpIcons.bothWays, Lp.cyan, "Move", onClick = {
                    onClose(); model.go(Screen.MoveTo(vault.id, path, ""))
                })
                Line(LpIcons.trash, Lp.red, "Delete", onClick = { deleting = true })
            }
        }
    }
}
