/*
 * Draws the app's whole content inside a box, driven only by state on the model. The page comes
 * from model.screen, then a copy dialog and a lock question are drawn over it when copyOffer or
 * stillOpen is set. Pages that carry a vault key look the vault up in model.library first and fall
 * back to model.home() when it is not there. Answering the lock question either calls lockNow with
 * the same key or clears stillOpen, which removes the dialog.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.libreencrypt.ui.Screen.Add
import org.zalvotix.libreencrypt.ui.Screen.Browse
import org.zalvotix.libreencrypt.ui.Screen.Home
import org.zalvotix.libreencrypt.ui.Screen.MoveTo
import org.zalvotix.libreencrypt.ui.Screen.NewVault
import org.zalvotix.libreencrypt.ui.Screen.Places
import org.zalvotix.libreencrypt.ui.Screen.SettingsPage
import org.zalvotix.libreencrypt.ui.Screen.SignInPage
import org.zalvotix.libreencrypt.ui.Screen.Unlock
import org.zalvotix.libreencrypt.ui.Screen.Where

/** The page the model is on, then the copy offer and a question about an open file, if there are any. */
internal class LibreEncryptAppContent(
    private val model: AppModel,
) {

    @Composable
    fun invoke(
        scope: BoxScope,
    ) {
            // Home and Add match as single values, while the other screens match by type so their
            // fields, such as aim or vault, can be read from here.
            when (val here = model.screen) {
                Home    -> HomePage(model)
                Add     -> AddPage(model)
                is Where        -> WherePage(model, here.aim)
                is SignInPage    -> SignInScreen(model, here.aim, here.address)
                is Places       -> PlacesPage(model, here)
                is NewVault     -> NewVaultPage(model, here)
                is Unlock       -> {
                    // UnlockPage returns Unit, so the elvis branch runs only when the library has
                    // no vault for this key, and then the app goes home instead of drawing a blank
                    // page.
                    model.library.vault(here.vault)?.let { UnlockPage(model, it) }
                        ?: model.home()
                }
                is Browse       -> {
                    model.library.vault(here.vault)
                        ?.let { BrowsePage(model, it, here.folder) }
                        ?: model.home()
                }
                is MoveTo       -> MovePage(model, here)
                is SettingsPage -> SettingsScreen(model)
            }

            // Drawn after the page, so in the box it sits on top of it.
            model.copyOffer?.let { offer -> CopyDialog(model, offer) }

            // Asks before locking a vault that still has files open.
            model.stillOpen?.let { key ->
                val list = model.platform.openFiles(key)
                // With five open files only the first three are named, for example "a, b, c. "
                // then the fixed sentence; with none, only the sentence is shown.
                val why = buildString {
                    if (list.isNotEmpty()) append(list.take(3).joinToString(", ")).append(". ")
                    append("What was written is saved first, then the vault locks.")
                }
                ConfirmDialog(
                    title = "A file is still open",
                    message = why,
                    acceptLabel = "Lock anyway",
                    onAccept = { model.lockNow(key) },
                    onDismiss = { model.stillOpen = null },
                )
            }
    }
}
