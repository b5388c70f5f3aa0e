/*
 * Builds the vault's move screen, where the user picks a destination folder for an item, plus a
 * dialog that returns a typed name. MovePage renders from a Screen.MoveTo value. Browsing passes a
 * copy with a new folder to model.move, and confirming calls model.moveHere with the vault, the
 * source path and the chosen folder. Folder contents come from model.listing, and any failure
 * comes from model.error.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

/**
 * Holds the typed text locally, starting from initial, and passes it to onDone only when the
 * action button is pressed; the button stays disabled while the text is blank.
 */
@Composable
private fun NameDialog(title: String, initial: String, action: String, onDismiss: () -> Unit, onDone: (String) -> Unit) {
    var value by remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    // runCatching keeps a failed focus request from throwing; the effect is keyed on Unit, so it
    // runs once per dialog.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    LpDialog(
        title = title,
        onDismiss = onDismiss,
        footer = {
            PillButton(text = action, leadingIcon = LpIcons.Check, onClick = { onDone(value) }, style = PillStyle.POSITIVE, enabled = value.isNotBlank())
        },
        icon = LpIcons.Edit,
    ) {
        LpField(label = "", value = value, onValueChange = { value = it },
            modifier = Modifier.focusRequester(focus), placeholder = "Name", leadingIcon = LpIcons.Edit)
    }
}

@Composable
fun MovePage(model: AppModel, to: Screen.MoveTo) {
    // Paths are slash-separated: "docs/a.txt" gives name "a.txt" and currentDir "docs", while
    // "a.txt" gives currentDir "", meaning the top of the vault.
    val name = to.from.substringAfterLast('/')
    val currentDir = to.from.substringBeforeLast('/', "")
    EncPage(
        title = "Move $name",
        subtitle = if (to.folder.isEmpty()) "Top of the vault" else to.folder.substringAfterLast('/'),
        icon = LpIcons.Folder,
        onBack = model::back,
        footer = {
            ButtonRow(listOf(
                spinning(
                    Btn("Move here", LpIcons.Check, PillStyle.POSITIVE, enabled = to.folder != currentDir) {
                        // Only reachable when the chosen folder differs from currentDir, so moving
                        // an item into its own folder cannot be submitted.
                        model.moveHere(to.vault, to.from, to.folder)
                    },
                    model,
                    "Moving\u2026",
                )
            ))
        },
    ) {
        model.error?.let { err -> Card { ErrorNotice(title = "Move failed", message = err) } }
        Card {
            // Tapping a crumb replaces only the folder in the MoveTo and keeps the vault and
            // source; includeRoot lets the user return to the top level.
            Breadcrumb(path = to.folder, onCrumb = { model.move(to.copy(folder = it)) }, includeRoot = true)
            // The "up" row only navigates when there is a parent folder to go to.
            model.listing.forEach { e ->
                when {
                    // Going up drops the last path segment: "docs/sub" becomes "docs", and "docs"
                    // becomes "", the top.
                    e.name == ".." && !to.folder.isEmpty() -> FileRow(
                        icon = LpIcons.Up, title = "Up one level", onClick = {
                            val up = to.folder.substringBeforeLast('/', "")
                            model.move(to.copy(folder = up))
                        },
                    )
                    // Non-directory entries are listed but disabled, so only directories can be
                    // entered.
                    !e.isDir -> FileRow(LpIcons.Folder, e.name, subtitle = "Folder", enabled = false)
                    else -> FileRow(LpIcons.Folder, e.name, subtitle = "Folder") {
                        // At the top the folder is empty, so the child path is just the entry's
                        // name with no leading slash; "docs" plus "sub" gives "docs/sub".
                        val next = if (to.folder.isEmpty()) e.name else "${to.folder}/${e.name}"
                        model.move(to.copy(folder = next))
                    }
                }
            }
        }
    }
}
