/*
 * Builds the app's Compose screens around a shared AppModel: the top-level wrapper sets the theme
 * and background, a dialog chooses between a synced copy and the server, a card warns about
 * download-only folders, and a helper words where a vault lives. Every user action is passed to
 * the model, by setting its fields or calling its methods, rather than handled here.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.LibreAdminTheme
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpStrings
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.admin.ui.NebulaBackground
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Spacing
import org.zalvotix.libreencrypt.Kind
import org.zalvotix.libreencrypt.Node
import org.zalvotix.libreencrypt.app.FileApp
import org.zalvotix.libreencrypt.app.SavedVault
import org.zalvotix.libreencrypt.joinPath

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
fun LibreEncryptApp(model: AppModel) {
    LibreAdminTheme {
        NebulaBackground(content = { LibreEncryptAppContent(model).invoke(this) })
    }
}

/**
 * Shown when LibreSync keeps a copy of the vault here: open that copy, or open it from the server
 * instead.
 */
@Composable
internal fun CopyDialog(model: AppModel, offer: CopyOffer) {
    LpDialog(
        title = "LibreSync keeps a copy here",
        onDismiss = { model.copyOffer = null },
        primary = {
            PillButton(
                "Open the copy",
                icon = LpIcons.folder,
                onClick = { model.openCopy(offer) },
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
                onClick = { model.openFromServer(offer) })
        }
    }
}

/**
 * For a vault on this device in a folder LibreSync only downloads: say that changes made here never
 * reach the server, and point at the server instead.
 */
@Composable
private fun DownloadOnlyCard(model: AppModel, vault: SavedVault) {
    // Vaults tied to a server account never get this card; only device-local vaults are checked.
    if (vault.account != null) return
    // Keyed on vault.id, so the platform check runs once per vault rather than on every
    // recomposition; a changed path under the same id reuses the old answer.
    if (!remember(vault.id) { model.platform.downloadOnly(vault.path) }) return
    Card {
        Say(
            "LibreSync only downloads this folder: changes made here never reach the server",
        )
        ButtonRow(listOf(Btn("Open it from the server", LpIcons.cloud) {
            // Sends the user to the Where screen with Aim.OPEN, so they can choose the server copy
            // themselves.
            model.go(Screen.Where(Aim.OPEN))
        }))
    }
}

/** Where the vault lives: its server account's label, or this device. */
internal fun whereWords(model: AppModel, vault: SavedVault): String {
    val account = vault.account
    return if (account != null) {
        // If the library no longer knows this account, the label falls back to "a server" instead
        // of showing nothing.
        model.library.account(account)?.label ?: "a server"
    } else {
        "On this ${model.platform.deviceWord}"
    }
}


/*
 * Three Compose screens of the encryption app: the home page, the page that adds a vault, and the
 * page that finds where a vault lives. Each draws its cards from the shared AppModel and moves
 * between screens only through model.go and model.back. The home and where pages read
 * model.revision so that they follow every change of the model. Both of them also start the
 * background search for a portal when they first open.
 */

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
            if (model.waiting.isNotEmpty()) Card { WaitingCard(model) }
            for (wasteland in model.unsaved) Card { UnsavedCard(wasteland, model) }

            // A word about a change somewhere else.
            model.notice?.let { word -> Card { SayCard(word) } }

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
            if (vaults.isEmpty()) Card { InfoCard(model) }
            else Card { VaultsCard(vaults, model) }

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
        if (model.portalQuiet) Card { Say("The ZalvoTix app on this device didn't answer") }
        // Always shown, so a place can be chosen even while no portal answers.
        Card { WherePageCard(model, aim).invoke(this) }
    }
}


/*
 * Draws the sign-in and folder-browsing screens, reading everything from AppModel and calling its
 * methods when buttons or rows are tapped. PortalCard lists the portal servers or offers a retry
 * when the keyring is locked. SignInScreen shows either the address, username and password form
 * or, once the model holds an approval code, the approval step. PlacesPage lists found vaults and
 * app cards when opening a vault, and adds a floating "Make it here" button when making a new one.
 */

/** Offers the ZalvoTix servers found on this device, or a retry when the keyring is locked. */
@Composable
private fun PortalCard(model: AppModel, aim: Aim) {
    val servers = model.portalServers
    // With no servers and a locked keyring there is nothing to list, so only a retry is shown and
    // the card stops here.
    if (servers.isEmpty() && model.portalLocked) {
        Card {
            Say(LOCKED_WORDS)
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
    EncPage(
        title = "Sign in", subtitle = "Your server", icon = LpIcons.signIn,
        onBack = { model.stopSignIn(); model.back() },
    ) {
        // The form shows only while approving is null; a code replaces it with the approval step.
        model.approving?.let { code ->
            Card { SignInSection(model, code).run { Content() } }
        } ?: Card {
            SignInCardContent(model, aim, remember { mutableStateOf(presetUrl) }, remember { mutableStateOf("") },
                remember { mutableStateOf("") }).run { Content() }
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
                    val grouped = model.appLooks.isNotEmpty()
                    Card { PlacesFoundSection(grouped, found, model, screen).run { Content() } }
                    model.appLooks.forEach { (app, look) -> AppCard(model, app, look) }
                }
                Card { PlacesFoldersSection(model, seen, screen).run { Content() } }
            }
        }
    }
}


/*
 * Composable pieces for the encrypt app's screens. AppCard draws one card per file app and chooses
 * its content from the app's AppLook state. Its buttons and lines call back into AppModel to sign
 * in, retry, pick a vault or navigate. FingerSwitch and KeeperSwitch are switch lines whose state
 * is held by the caller and changed through the change callback.
 */

/**
 * Shows each vault path as one tappable line; tapping hands the account and full path to
 * model.pickVault.
 */
@Composable
internal fun VaultLines(
    model: AppModel, account: String?, vaults: List<String>,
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
internal fun FingerSwitch(model: AppModel, value: Boolean, set: (Boolean) -> Unit) {
    // Returns before emitting anything when there is no fingerprint support or available() does
    // not return true.
    if (model.platform.fingerprint?.available() != true) return
    Line(
        icon = LpIcons.shield, color = Lp.cyan, title = "Use fingerprint next time",
        trail = { LpSwitch(value, set, label = "Use fingerprint next time") },
    )
}

/** A key line with a switch, labelled by the given words. */
@Composable
internal fun KeeperSwitch(label: String, value: Boolean, set: (Boolean) -> Unit) {
    Line(
        icon = LpIcons.key, color = Lp.cyan, title = label,
        trail = { LpSwitch(value, set, label = label) },
    )
}


/*
 * Two Compose pages, one for creating a vault and one for unlocking a saved vault. Each keeps its
 * form values in local state and passes every value with its setter down to a card composable. The
 * new-vault page builds its subtitle from where the vault will be placed. The unlock page can
 * start a fingerprint unlock on its own, and it asks for confirmation before taking a vault off
 * the list through the model.
 */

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
        if (onlyLocal) Card { Say("LibreSync only downloads this folder: changes made here never reach the server") }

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


/*
 * Renders a vault folder's browse screen from the shared AppModel: header actions, a footer whose
 * buttons depend on whether files are waiting to be placed, a stack of status cards, and the
 * folder listing. BrowsePage holds the local state for the chosen item and the new-folder dialog,
 * and that state resets when the folder changes. ListingContent writes the chosen item, and
 * BrowsePage then shows it in an item sheet. Model calls carry the vault id and the current folder
 * path, where an empty folder means the vault root.
 */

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
        model.adding?.let { adding -> Card { Waiting(adding) } }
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
            onClose = { chosen.value = null })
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
    listing: Seen<Node>?,
    folder: String,
    model: AppModel,
    vault: SavedVault,
    chosen: MutableState<Node?>,
) {
    // Three states are handled: still loading, failed with a message shown in the error colour,
    // and ready with entries.
    when {
        listing == null -> Text(LpStrings.loading, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        else -> {
            if (listing.items.isEmpty())
                Text(LpStrings.FOLDER_EMPTY, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            else {
                // Folders before files, as the model sorted them. A tap opens the item; a long
                // press on a file shows its actions.
                listing.items.forEach { f ->
                    val path = joinPath(folder, f.name)
                    if (f.kind == Kind.FOLDER) NodeRow(f) { model.go(Screen.Browse(vault.id, path)) }
                    else NodeRow(f, onClick = { model.open(vault.id, path) }, onLongClick = { chosen.value = f })
                }
            }
        }
    }
}


/*
 * Shows an options dialog for one stored node in a vault and routes the chosen action to the
 * model. Two local flags swap the dialog for a rename prompt or a delete confirmation. Every
 * action calls onClose before it calls the model or moves to another screen.
 */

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


/*
 * Builds the vault's move screen, where the user picks a destination folder for an item, plus a
 * dialog that returns a typed name. MovePage renders from a Screen.MoveTo value. Browsing passes a
 * copy with a new folder to model.move, and confirming calls model.moveHere with the vault, the
 * source path and the chosen folder. Folder contents come from model.listing, and any failure
 * comes from model.error.
 */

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
            Breadcrumb(path = to.folder, onCrumb = { model.go(to.copy(folder = it)) }, includeRoot = true)
            MoveFolderList(model.listing, model, to).invoke(this)
        }
    }
}


/*
 * Shows the settings page for the model's library. Every edit builds a copy of the settings and
 * passes it to model.change instead of changing the settings in place. Auto-lock can be cycled
 * through lockTimes or chosen from a dialog, which the local picking flag keeps open. The default
 * vault cycles through null and then each vault id, and log-place and auto-sync cards follow.
 */

@Composable
internal fun SettingsScreen(model: AppModel) {
    // Reading the revision makes this screen recompose when the library changes.
    model.revision
    // The lambdas below copy from this snapshot, so each edit relies on recomposition after
    // model.change to supply the updated settings.
    val settings = model.library.settings
    val pickingState = remember { mutableStateOf(false) }
    var picking by pickingState
    EncPage("Settings", null, icon = LpIcons.Gear, onBack = { model.back() }) {
        Card { LockingSection(settings, model, pickingState).run { Content() } }

        val logs = model.platform.logPlace
        // Some platforms give no log place, and then this card is left out.
        if (logs != null) Card { AdvancedSection(logs, model).run { Content() } }
    }

    // All three ways out of the dialog clear picking: dismissing it, pressing Close and choosing
    // an entry.
    if (picking) {
        LpDialog(
            "Lock after",
            { picking = false },
            {
                PillButton("Close", LpIcons.X, { picking = false }, style = PillStyle.OUTLINED)
            },
            false,
            LpIcons.Clock,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                lockTimes.forEach { (minutes, name) ->
                    val current = minutes == settings.lockAfter
                    // The current choice gets a check in green.
                    Line(
                        if (current) LpIcons.Check else LpIcons.Clock,
                        if (current) Lp.Green else Lp.Cyan,
                        name,
                        onClick = {
                            picking = false
                            model.change(settings.copy(lockAfter = minutes))
                        },
                    )
                }
            }
        }
    }
}
