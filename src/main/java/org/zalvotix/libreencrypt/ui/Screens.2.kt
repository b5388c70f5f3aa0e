/*
 * Three Compose screens of the encryption app: the home page, the page that adds a vault, and the
 * page that finds where a vault lives. Each draws its cards from the shared AppModel and moves
 * between screens only through model.go and model.back. The home and where pages read
 * model.revision so that they follow every change of the model. Both of them also start the
 * background search for a portal when they first open.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

// --- The home page ----------------------------------------------------------

@Composable
fun HomePage(model: AppModel) {
    // Read so that the page follows every change of the model.
    @Suppress("UNUSED_VARIABLE") val tick = model.revision
    // Read once here, so the portal check and the choice of vault card below see the same list.
    val vaults = model.library.vaults

    EncPage(
        "LibreEncrypt", null, LpIcons.lock, null, headerActions = {
            PillButton("Settings", LpIcons.gear, { model.go(Screen.SettingsPage) }, style = PillStyle.OUTLINED, small = true)
        }, controls = {
            ButtonRow(listOf(Btn("Add a vault", LpIcons.plus, PillStyle.POSITIVE) { model.go(Screen.Add) }))
        }, content = {
            // Links that wait for their setup, and vaults not yet saved.
            if (model.waiting.isNotEmpty()) Card { waitingCard(model) }
            for (wasteland in model.unsaved) Card { unsavedCard(wasteland, model) }

            // A word about a change somewhere else.
            model.notice?.let { word -> Card { noticeCard(word) } }

            // Start to look for a portal in the background, once.
            LaunchedEffect(Unit) { model.lookForPortal() }
            val known = model.accounts().map { it.server.substringAfter("://") }.toSet()
            // The portal card shows while there is no vault yet, or while a
            // portal server has no account here.
            if (vaults.isEmpty() || model.portalServers.any {
                    it.address.substringAfter("://").trimEnd('/') !in known
                }
            ) PortalCard(model, Aim.OPEN)

            // Where the vaults are. Before any has been opened there is only
            // the line that says so, not an empty list above it.
            if (vaults.isEmpty()) Card { noVaultsCard(model) }
            else Card { vaultsCard(vaults, model) }

        })
}

// --- The page that adds a vault --------------------------------------------

@Composable
fun AddPage(model: AppModel) {
    // Has no header actions or controls, only a back arrow and a single card.
    EncPage(
        "Add a vault",
        null,
        LpIcons.plus,
        onBack = { model.back() },
    ) {
        Card { addVaultCard(model) }
    }
}

// --- The page that finds where a vault lives -------------------------------

@Composable
fun WherePage(model: AppModel, aim: Aim) {
    @Suppress("UNUSED_VARIABLE") val tick = model.revision
    // Start to look for the portal as soon as the page opens.
    LaunchedEffect(Unit) { model.lookForPortal() }

    // Any aim other than OPEN is taken as placing a new vault.
    val heading = if (aim == Aim.OPEN) "Where is it?" else "Where should it go?"
    EncPage(
        heading, null, LpIcons.cloud, onBack = { model.back() }
    ) {
        PortalCard(model, aim)
        // The note about a quiet portal sits between the portal card and the choice of place.
        if (model.portalQuiet) Card { portalQuietCard() }
        // Always shown, so a place can be chosen even while no portal answers.
        Card { whereCard(model, aim) }
    }
}
