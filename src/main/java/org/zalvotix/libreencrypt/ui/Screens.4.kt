/*
 * Composable pieces for the encrypt app's screens. AppCard draws one card per file app and chooses
 * its content from the app's AppLook state. Its buttons and lines call back into AppModel to sign
 * in, retry, pick a vault or navigate. FingerSwitch and KeeperSwitch are switch lines whose state
 * is held by the caller and changed through the change callback.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.libreencrypt.app.FileApp

/**
 * Shows each vault path as one tappable line; tapping hands the account and full path to
 * model.pickVault.
 */
@Composable
private fun VaultLines(
    model: AppModel, account: String, vaults: List<String>,
) {
    // For "docs/safe.vault" the title is "safe.vault" and the detail is "docs"; for a path with no
    // slash, or one whose only slash is the first character, the detail comes out empty and
    // becomes null.
    vaults.forEach { path ->
        Line(
            icon = LpIcons.lock, color = Lp.green, title = path.substringAfterLast('/'),
            detail = path.substringBeforeLast('/', "").ifEmpty { null },
            onClick = { model.pickVault(account, path) },
        )
    }
}

/** One app's card: title row, then what the app look currently shows with its buttons. */
@Composable
private fun AppCard(model: AppModel, app: FileApp, look: AppLook) {
    Card {
        CardTitle(LpIcons.cloud, app.title)
        when (look) {
            AppLook.Looking -> Waiting("Looking…")
            AppLook.SignInNeeded -> {
                Say("Sign in once, in your browser, to look here too", LpIcons.infoCircle, Lp.cyan)
                ButtonRow(listOf(
                    Btn("Sign in to ${app.title}", LpIcons.signIn, PillStyle.POSITIVE) { model.signInApp(app) },
                ))
            }
            is AppLook.Approving -> {
                Waiting("Waiting for you to approve in the browser")
                ButtonRow(listOf(
                    Btn("Stop", LpIcons.x, PillStyle.OUTLINED) { model.stopSignIn() },
                    Btn("Open the page again", LpIcons.external) { model.platform.openUrl(look.url) },
                ))
            }
            is AppLook.Failed -> {
                Say(look.words)
                ButtonRow(listOf(
                    Btn("Try again", LpIcons.refresh, PillStyle.POSITIVE) { model.lookAgain(app) },
                ))
            }
            is AppLook.Found -> {
                // When no vaults are listed, a note appears instead, and the browse line below is
                // shown in both cases.
                if (look.vaults.isEmpty()) {
                    Say("No vaults near the top", LpIcons.infoCircle, Lp.cyan)
                } else {
                    VaultLines(model, look.account, look.vaults)
                }
                Line(
                    icon = LpIcons.folder, color = Lp.cyan, title = "Browse its folders",
                    onClick = { model.go(Screen.Places(Aim.OPEN, look.account, "")) },
                )
            }
        }
    }
}

/** The use-fingerprint switch, shown only where the platform can actually do it. */
@Composable
private fun FingerSwitch(model: AppModel, on: Boolean, change: (Boolean) -> Unit) {
    // Returns before emitting anything when there is no fingerprint support or available() does
    // not return true.
    if (model.platform.fingerprint?.available() != true) return
    Line(
        icon = LpIcons.shield, color = Lp.cyan, title = "Use fingerprint next time",
        trail = { LpSwitch(on, change, label = "Use fingerprint next time") },
    )
}

/** A key line with a switch, labelled by the given words. */
@Composable
private fun KeeperSwitch(words: String, on: Boolean, change: (Boolean) -> Unit) {
    Line(
        icon = LpIcons.key, color = Lp.cyan, title = words,
        trail = { LpSwitch(on, change, label = words) },
    )
}
