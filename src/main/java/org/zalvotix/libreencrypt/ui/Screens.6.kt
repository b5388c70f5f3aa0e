/*
 * Renders a vault folder's browse screen from the shared AppModel: header actions, a footer whose
 * buttons depend on whether files are waiting to be placed, a stack of status cards, and the
 * folder listing. BrowsePage holds the local state for the chosen item and the new-folder dialog,
 * and that state resets when the folder changes. ListingContent writes the chosen item, and
 * BrowsePage then shows it in an item sheet. Model calls carry the vault id and the current folder
 * path, where an empty folder means the vault root.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.libreencrypt.Node
import org.zalvotix.libreencrypt.app.SavedVault
import org.zalvotix.libreencrypt.joinPath

/** A working message like "Uploading…". */
@Composable
private fun WorkingContent(working: String) {
    // The spinner is fixed at 20dp with a thin stroke, so it sits inline beside the message
    // instead of filling the card.
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
        Text(working, color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium)
    }
}

/** A plain text card body -- used for the error and the done notice. */
@Composable
private fun TextCard(text: String, danger: Boolean) {
    Text(text,
        color = if (danger) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium)
}

/** A quiet empty-folder message. */
@Composable
private fun Empty(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium)
}


/**
 * The vault's file manager: one folder's listing, with the folder name as the
 * title, the vault name above it and the page actions.
 */
@Composable
fun BrowsePage(model: AppModel, vault: SavedVault, folder: String) {
    // The item whose actions sheet is open, and whether a new folder is being named.
    val chosen = remember(folder) { mutableStateOf<Node?>(null) }
    // Both states are keyed on folder, so opening another folder drops any sheet or naming dialog
    // left open in the previous one.
    val naming = remember(folder) { mutableStateOf(false) }
    // The title is the folder name; inside a folder the vault name sits above it.
    val name = if (folder.isEmpty()) vault.name else folder.substringAfterLast('/')
    // For example, folder "docs/notes" gives the title "notes" with the vault name as context. At
    // the root the folder is empty, so the title is the vault name and there is no context.
    val path = if (folder.isEmpty()) null else vault.name

    EncPage(
        title = name,
        context = path,
        icon = LpIcons.folder,
        onBack = { model.back() },
        actions = {
            // Only platforms that can open a folder offer it.
            if (model.platform.opensFolders) {
                PillButton(text = "Open folder", icon = LpIcons.folder, onClick = {
                    model.platform.openFolder(vault.id)
                }, style = PillStyle.OUTLINED, compact = true)
                Spacer(Modifier.width(8.dp))
            }
            PillButton(text = "Lock", icon = LpIcons.lock,
                onClick = { model.lock(vault.id) }, style = PillStyle.OUTLINED, compact = true)
        },
        footer = {
            if (model.waiting.isNotEmpty()) {
                // Files waiting for a place replace the other buttons.
                val count = if (model.waiting.size == 1) "the file" else "${model.waiting.size} files"
                // Three waiting files read "Put 3 files here". The button is disabled while
                // model.adding is set, so it cannot start while an add is already in progress.
                ButtonRow(buttons = listOf(Btn("Put $count here", LpIcons.check,
                    PillStyle.POSITIVE, enabled = model.adding == null) {
                    // The waiting files are placed into the folder now on screen, under this
                    // vault.
                    model.putWaiting(vault.id, folder)
                }))
            } else {
            val add = PillStyle.POSITIVE
            // Add files shares the put button's guard and is disabled while model.adding is
            // non-null.
            ButtonRow(buttons = listOf(
                // The button spins while the folder is being made.
                Btn("New folder", LpIcons.folder, PillStyle.OUTLINED) { naming.value = true }
                    .spinning(model, "Making…"),
                Btn("Add files", LpIcons.plus, add,
                    enabled = model.adding == null, onClick = { model.addFiles(vault.id, folder) }),
            ))
            }
        },
    ) {
        // The cards after DownloadOnlyCard each appear only while their model value is non-null,
        // in a fixed order: adding, working, error, notice.
        DownloadOnlyCard(model, vault)
        model.adding?.let { adding -> Card { AddingContent(adding) } }
        model.working?.let { working -> Card { WorkingContent(working) } }
        model.error?.let { error -> Card { TextCard(error, danger = true) } }
        model.notice?.let { notice -> Card { TextCard(notice, danger = false) } }
        val listing = model.listing
        Card { ListingContent(listing, folder, model, vault, chosen) }
    }
    // The sheet gets the item's full path, joined from the current folder and the node's name, and
    // closing it clears chosen.
    chosen.value?.let { node ->
        ItemSheet(model, vault, joinPath(folder, node.name), node,
            close = { chosen.value = null })
    }
    if (naming.value) {
        // The dialog starts with an empty name. Dismissing and confirming both close it, but only
        // confirming makes the folder inside the current folder.
        NameDialog("New folder", "", "Make",
            { naming.value = false }) { name ->
                naming.value = false
                model.newFolder(vault.id, folder, name)
            }
    }
}


/** The folder's listing: its folders and files, or why they cannot be shown. */
@Composable
private fun ListingContent(
    listing: Seen,
    folder: String,
    model: AppModel,
    vault: SavedVault,
    chosen: MutableState<Node?>,
) {
    // Three states are handled: still loading, failed with a message shown in the error colour,
    // and ready with entries.
    when (listing) {
        is Seen.Loading -> Text(LpStrings.loading, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        is Seen.Failed -> Text(listing.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        is Seen.Ready -> {
            // The empty message shows only when both the folder and file lists are empty.
            if (listing.entries.folders.isEmpty() && listing.entries.files.isEmpty())
                Text(LpStrings.FOLDER_EMPTY, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            else {
                // Folders before files. A tap opens the item; a long press
                // shows its actions.
                listing.entries.folders.forEach { f -> NodeRow(f) { model.openFolder(folder, f.name) } }
                // File paths are built from displayName, while folders are opened by name.
                listing.entries.files.forEach { f ->
                    val path = joinPath(folder, f.displayName)
                    // A tap passes NodeRow's open flag to openFile along with the vault and full
                    // path. A long press sets chosen, which makes BrowsePage show the item sheet.
                    // Folder rows get no long-press handler here.
                    NodeRow(f,
                        onClick = { open -> model.openFile(vault.id, path, f, open) },
                        onLongClick = { chosen.value = f })
                }
            }
        }
    }
}
