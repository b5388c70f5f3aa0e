/*
 * Builds the app's Compose screens around a shared AppModel: the top-level wrapper sets the theme
 * and background, a dialog chooses between a synced copy and the server, a card warns about
 * download-only folders, and a helper words where a vault lives. Every user action is passed to
 * the model, by setting its fields or calling its methods, rather than handled here.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LibreAdminTheme
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.NebulaBackground
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Spacing
import org.zalvotix.libreencrypt.app.SavedVault

/** Lock delays on offer, in minutes, each with its label. */
internal val lockTimes = listOf(
    1 to "1 minute",
    5 to "5 minutes",
    15 to "15 minutes",
    60 to "1 hour",
)

/**
 * The whole interface: the theme and the background around the current screen.
 */
@Composable
fun LibreEncryptApp(m: AppModel) {
    LibreAdminTheme {
        NebulaBackground(content = { LibreEncryptAppContent(m) })
    }
}

/**
 * Shown when LibreSync keeps a copy of the vault here: open that copy, or open it from the server
 * instead.
 */
@Composable
internal fun CopyDialog(m: AppModel, offer: CopyOffer) {
    LpDialog(
        title = "LibreSync keeps a copy here",
        onDismiss = { m.copyOffer = null },
        primary = {
            PillButton(
                "Open the copy",
                icon = LpIcons.folder,
                onClick = { m.openCopy(offer) },
                style = PillStyle.POSITIVE,
            )
        },
        false,
        neutralIcon = LpIcons.bothWays,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            Say(
                text = "It is kept the same both ways, so it opens without a connection",
                icon = LpIcons.infoCircle,
                tone = Lp.cyan,
            )
            Line(LpIcons.cloud, Lp.cyan, "Open from the server instead",
                onClick = { m.openFromServer(offer) })
        }
    }
}

/**
 * For a vault on this device in a folder LibreSync only downloads: say that changes made here never
 * reach the server, and point at the server instead.
 */
@Composable
private fun DownloadOnlyCard(m: AppModel, vault: SavedVault) {
    // Vaults tied to a server account never get this card; only device-local vaults are checked.
    if (vault.account != null) return
    // Keyed on vault.id, so the platform check runs once per vault rather than on every
    // recomposition; a changed path under the same id reuses the old answer.
    if (!remember(vault.id) { m.platform.downloadOnly(vault.path) }) return
    Card {
        Say(
            "LibreSync only downloads this folder: changes made here never reach the server",
        )
        ButtonRow(listOf(Btn("Open it from the server", LpIcons.cloud) {
            // Sends the user to the Where screen with Aim.OPEN, so they can choose the server copy
            // themselves.
            m.go(Screen.Where(Aim.OPEN))
        }))
    }
}

/** Where the vault lives: its server account's label, or this device. */
internal fun whereWords(m: AppModel, v: SavedVault): String {
    val account = v.account
    return if (account != null) {
        // If the library no longer knows this account, the label falls back to "a server" instead
        // of showing nothing.
        m.library.account(account)?.label ?: "a server"
    } else {
        "On this ${m.platform.deviceWord}"
    }
}
