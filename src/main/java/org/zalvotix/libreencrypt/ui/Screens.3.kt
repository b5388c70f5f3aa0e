/*
 * Draws the sign-in and folder-browsing screens, reading everything from AppModel and calling its
 * methods when buttons or rows are tapped. PortalCard lists the portal servers or offers a retry
 * when the keyring is locked. SignInScreen shows either the address, username and password form
 * or, once the model holds an approval code, the approval step. PlacesPage lists found vaults and
 * app cards when opening a vault, and adds a floating "Make it here" button when making a new one.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** Offers the ZalvoTix servers found on this device, or a retry when the keyring is locked. */
@Composable
private fun PortalCard(model: AppModel, aim: Aim) {
    val servers = model.portalServers
    // With no servers and a locked keyring there is nothing to list, so only a retry is shown and
    // the card stops here.
    if (servers.isEmpty() && model.portalLocked) {
        Card {
            Say("Your computer's keyring is locked. Unlock it, then try again.")
            ButtonRow(listOf(Btn("Try again", LpIcons.refresh, PillStyle.POSITIVE) { model.lookForPortal() }))
        }
        return
    }
    if (servers.isEmpty()) return
    Card {
        // The spinner is picked by matching the model's working text exactly, so this string must
        // equal the one the model sets.
        if (model.working == "Signing in…") {
            Waiting("Signing in…")
        } else {
            servers.forEach { server ->
                Line(LpIcons.signIn, Lp.green, server.title, "Through your ZalvoTix app",
                    { model.continueWith(aim, server) })
            }
        }
        model.error?.let { Say(it) }
        // Locked with some servers still listed shows both the rows and a retry.
        if (model.portalLocked) {
            ButtonRow(listOf(Btn("Try again", LpIcons.refresh, PillStyle.POSITIVE) { model.lookForPortal() }))
        }
    }
}

@Composable
internal fun SignInScreen(model: AppModel, aim: Aim, presetUrl: String = "") {
    // presetUrl only sets the starting value, because remember keeps the typed address when the
    // screen redraws.
    var url by remember { mutableStateOf(presetUrl) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    EncPage(
        title = "Sign in", subtitle = "Your server", icon = LpIcons.signIn,
        onBack = { model.stopSignIn(); model.back() },
    ) {
        // The form shows only while approving is null; a code replaces it with the approval step.
        model.approving?.let { code ->
            Card {
                Say("The last step is in ZalvoTix.\nEnter this code on the QR screen: $code")
                ButtonRow(listOf(
                    Btn("I've approved it", LpIcons.check) { model.completeApproval() }))
                ButtonRow(listOf(Btn("Start again", LpIcons.signOut) { model.cancelApproval() }))
            }
        } ?: Card {
            Say("Owned by your ZalvoTix account, so this device gets encrypted files without holding its own.")
            Field(url, "Address", { url = it }, placeholder = "https://your.server")
            Field(username, "Username", { username = it })
            Field(password, "Password", { password = it }, secret = true)
            ButtonRow(listOf(
                Btn("Sign in", LpIcons.key, active = true) {
                    // Address and username are trimmed, but the password is sent exactly as typed.
                    model.beginSignIn(aim, url.trim(), username.trim(), password)
                },
            ))
        }
    }
}

/** Browses a folder to find a vault in it or to make a new one there. */
@Composable
internal fun PlacesPage(model: AppModel, screen: Screen.Places) {
    val onDevice = screen.account == null
    // Takes the last path segment, so "docs/work" gives "work", while "" or "docs/" gives an empty
    // name.
    val parentFolder = screen.folder.substringAfterLast('/')
    val parent = when {
        onDevice -> "This ${model.platform.deviceWord}"
        else -> model.library.account(screen.account)?.label ?: "Server"
    }
    val title = when (screen.aim) {
        Aim.OPEN -> "Find your vault"
        else -> "Pick a folder"
    }
    // The top of a place has no folder name, so the place itself is shown instead.
    val subtitle = parentFolder.ifEmpty { parent }
    EncPage(
        title, subtitle, LpIcons.folder, { model.back() },
        floating = if (screen.aim == Aim.NEW && model.places != null) ({
            ButtonRow(listOf(Btn("Make it here", LpIcons.check, PillStyle.POSITIVE) {
                model.newVault(screen.account, screen.folder)
            }))
        }) else null,
    ) {
        model.error?.let { Card { Say(it) } }
        val seen = model.places
        when {
            // A null listing means the folder is still loading, so only a spinner is shown.
            seen == null -> Card { Waiting("Loading…") }
            else -> {
                if (screen.aim == Aim.OPEN) {
                    val found = model.found
                    val findLooks = model.appLooks.isNotEmpty()
                    Card {
                        Heading(
                            "Found on this device",
                            if (findLooks) "Ticked ones need no passphrase — the app already holds the keys."
                            else found.size.toString(),
                        )
                        found.forEach { VaultCard(model, it) }
                    }
                    model.appLooks.forEach { (app, look) -> AppCard(model, app, look) }
                }
                Card { PlacesSheet(model, seen, screen) }
            }
        }
    }
}
