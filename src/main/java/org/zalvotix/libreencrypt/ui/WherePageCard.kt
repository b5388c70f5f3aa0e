/*
 * Builds the body of a column listing the places where an aim can be carried out. Rows appear in a
 * fixed order: each signed-in account, then apps from those accounts whose server no account
 * covers, then a sign-in entry, then a folder on this device. Each click goes through the model,
 * either moving to a screen or starting a sign-in.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

class WherePageCard(
    private val model: AppModel,
    private val aim: Aim,
) {

    @Composable
    fun invoke(scope: ColumnScope) { with(scope) {
        // the accounts already signed in to
        model.accounts().forEach { account ->
            Line(LpIcons.Cloud, Lp.Cyan, account.label,
                onClick = { model.go(Screen.Places(aim, account.id, "")) })
        }
        // apps on your ZalvoTix whose server no account is signed in to
        val signedInTo = model.accounts().map { it.server.substringAfter("://") }.toSet()
        model.accounts().flatMap { it.apps }.distinct().forEach { app ->
            if (app.address.substringAfter("://") !in signedInTo)
                Line(LpIcons.Cloud, Lp.Cyan, app.title,
                    "On your ZalvoTix. Sign in in your browser",
                    onClick = { model.signInTo(aim, app.address) })
        }
        // somewhere else, through the sign-in page
        Line(LpIcons.SignIn, Lp.Cyan,
            if (model.accounts().isEmpty()) "On my server" else "On another server",
            "Nextcloud, ownCloud, ZalvoTix or any WebDAV",
            onClick = {
                model.byHand = false
                model.go(Screen.SignInPage(aim))
            })
        // this phone / computer. Ask for folder access if there is none yet
        Line(when {
            (model.platform.deviceWord) == "phone" -> LpIcons.Phone
            else -> LpIcons.Folder
        }, Lp.Cyan, "In a folder on this " + model.platform.deviceWord,
            onClick = {
            when {
                model.platform.deviceFolders() != null ->
                    model.go(Screen.Places(aim, null, ""))
                else -> model.platform.askForDeviceFolders {
                    // Access is checked again after the request, and the device folders open only
                    // if access now exists.
                    if (model.platform.deviceFolders() != null) model.go(Screen.Places(aim, null, ""))
                }
            }
        })
    }}
}
