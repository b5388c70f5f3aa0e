/*
 * Two Compose pages, one for creating a vault and one for unlocking a saved vault. Each keeps its
 * form values in local state and passes every value with its setter down to a card composable. The
 * new-vault page builds its subtitle from where the vault will be placed. The unlock page can
 * start a fingerprint unlock on its own, and it asks for confirmation before taking a vault off
 * the list through the model.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.libreencrypt.app.SavedVault

@Composable
fun NewVaultPage(model: AppModel, vault: Screen.NewVault) {
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    var finger by remember { mutableStateOf(true) }
    var keep by remember { mutableStateOf(true) }
    // This is captured once, on first composition, so a keeper that appears later does not change
    // the page while it stays composed.
    val hasKeeper = remember { model.keeper != null }
    // Without an account the top is the device folder; with one it is the empty parent.
    val atRoot = if (vault.account == null) {
        vault.parent == model.platform.deviceFolders()?.path
    } else {
        vault.parent.isEmpty()
    }
    // The keep switch only counts when a keeper exists, so kept is false without one even though
    // keep starts as true.
    val keepNow = hasKeeper && keep
    EncPage(
        "New vault",
        if (atRoot) {
            // For example, parent "docs/Photos" gives "In Photos", while the top folder gives the
            // account or device wording.
            if (vault.account != null) "In your top folder"
            else "On this ${model.platform.deviceWord}"
        } else "In ${vault.parent.substringAfterLast('/')}",
        LpIcons.Sparkle,
        { model.back() },
    ) {
        Card {
            NewVaultCard(
                keeperHeld = hasKeeper,
                kept = keepNow,
                model = model,
                screen = vault,
                name = name,
                onNameChange = { name = it },
                keep = keep,
                onKeepChange = { keep = it },
                password = password,
                onPasswordChange = { password = it },
                again = again,
                onAgainChange = { again = it },
                finger = finger,
                onFingerChange = { finger = it },
            )
        }
    }
}

@Composable
fun UnlockPage(model: AppModel, vault: SavedVault) {
    // Read so the page recomposes when the model's revision changes.
    model.revision
    // Keyed by vault id, so opening a different vault clears the typed password; finger and
    // removing below are unkeyed and carry over.
    var password by remember(vault.id) { mutableStateOf("") }
    var finger by remember { mutableStateOf(true) }
    var removing by remember { mutableStateOf(false) }

    // This is false when the platform has no fingerprint support, when the sensor is unavailable,
    // or when the sensor does not remember this vault's id.
    val fingerOffered = model.platform.fingerprint
        ?.let { it.available() && it.remembers(vault.id) } ?: false
    val hasKeeper = remember(vault.id) { model.keeper != null }
    var keep by remember(vault.id) { mutableStateOf(true) }

    // Ask for the finger shortly after the page opens.
    LaunchedEffect(vault.id) {
        if (fingerOffered) {
            delay(250)
            model.unlockWithFinger(vault)
        }
    }

    EncPage(
        vault.name,
        whereWords(model, vault),
        LpIcons.Lock,
        { model.back() },
    ) {
        DownloadOnlyCard(model, vault)

        // True when this vault's synced copy in its account is download-only.
        val onlyLocal = remember(vault.id) {
            val acct = vault.account?.let { model.library.account(it) }
            acct != null &&
                model.platform.syncedCopy(acct, vault.path)?.downloadOnly == true
        }
        if (onlyLocal) Card { DownloadOnlyNote() }

        Card {
            UnlockFields(
                model = model,
                vault = vault,
                password = password,
                onPasswordChange = { password = it },
                fingerOffered = fingerOffered,
                keeperHeld = hasKeeper,
                keep = keep,
                onKeepChange = { keep = it },
                finger = finger,
                onFingerChange = { finger = it },
            )
        }

        Card { RemoveFields(onRemove = { removing = true }) }
    }

    if (removing) {
        // Both confirm and dismiss clear removing, so the dialog closes. Confirm does this before
        // calling model.remove.
        ConfirmDialog(
            "Take ${vault.name} off the list?",
            "Nothing in the vault is deleted. " +
                    "You can add it again.",
            "Take off",
            {
                removing = false
                model.remove(vault)
            },
            { removing = false },
        )
    }
}
