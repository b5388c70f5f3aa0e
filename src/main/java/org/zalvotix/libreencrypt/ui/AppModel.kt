/*
 * Keeps everything the screens draw as Compose snapshot state and runs the app's work on one
 * coroutine scope. That scope uses the injected dispatcher and a SupervisorJob, so one failing
 * launch does not cancel the others. Navigation is a stack of screens whose top is the current
 * one. go, replace, back and home change the stack, and arrive then starts what the new top needs:
 * a folder listing for Browse and MoveTo, or a vault search for Places. Most user-started work
 * passes through run, which refuses to start while `working` is set and turns exceptions into
 * `error` text. Sign-ins add accounts to library, sessions unlock and hold vaults, and revision is
 * bumped after such changes so lists redraw.
 */
package org.zalvotix.libreencrypt.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.zalvotix.libreencrypt.FolderStorage
import org.zalvotix.libreencrypt.Node
import org.zalvotix.libreencrypt.Storage
import org.zalvotix.libreencrypt.StorageException
import org.zalvotix.libreencrypt.Vault
import org.zalvotix.libreencrypt.VaultException
import org.zalvotix.libreencrypt.app.Account
import org.zalvotix.libreencrypt.app.FileApp
import org.zalvotix.libreencrypt.app.Library
import org.zalvotix.libreencrypt.app.ZalvoTixSignIn
import org.zalvotix.libreencrypt.app.PortalRefused
import org.zalvotix.libreencrypt.app.SavedVault
import org.zalvotix.libreencrypt.app.Sessions
import org.zalvotix.libreencrypt.app.Settings
import org.zalvotix.libreencrypt.app.SignIn
import org.zalvotix.libreencrypt.app.SignedIn
import org.zalvotix.libreencrypt.app.TurnedAway
import org.zalvotix.libreencrypt.app.findVaults
import org.zalvotix.libreencrypt.app.newVaultPassword
import org.zalvotix.libreencrypt.joinPath

/**
 * What the app shows and does, kept apart from the screens that draw it.
 *
 * @param portal On-device ZalvoTix sign-in; optional, so it may be left out.
 * @param io Where the real work runs.
 */
class AppModel(
    val platform: Platform,
    val library: Library,
    val sessions: Sessions,
    private val signIn: SignIn,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val portal: ZalvoTixSignIn? = null,
) {

    /** Whichever approval is being waited for. A second one stops the first. */
    private var approval: Job? = null

    /** Whichever listing or places search is in the air. */
    private var looking: Job? = null

    /**
     * A SupervisorJob keeps a failed launch, such as one refresh, from cancelling sibling work
     * like a running sign-in poll; every launch here runs on io.
     */
    private val scope = CoroutineScope(SupervisorJob() + io)

    /**
     * Starts with Home at the bottom. home() and opened() remove from index 1, and back() stops at
     * size 1, so Home is never removed and `screen` always has a last element.
     */
    private val stack = mutableStateListOf<Screen>(Screen.Home)

    /** What is on screen now. It never leaves the stack empty. */
    val screen: Screen get() = stack.last()

    /** Moved whenever the saved vaults or accounts change, so what draws them redraws. */
    var revision by mutableIntStateOf(0)
        /**
         * Only this class bumps it, after accounts, vaults, settings or fingerprint memory change.
         */
        private set

    /** What the app is doing that the user is waiting on, or null while it is not. */
    var working by mutableStateOf<String?>(null)
        /**
         * Set and cleared only by run; the finally in run clears it even when the body throws.
         */
        internal set

    /**
     * Cleared by go, replace, back and run, so a message lasts only until the next step.
     */
    var error by mutableStateOf<String?>(null)

    /**
     * A message that is not a failure, such as "Added 3 files" or the keeper's result.
     */
    var notice by mutableStateOf<String?>(null)

    /** What is in the folder on screen, already sorted. */
    var listing by mutableStateOf<Seen<Node>?>(null)
        /**
         * Set only while the screen it was fetched for is still on top, so a slow listing cannot
         * land on a different folder.
         */
        private set

    /**
     * look() clears it whenever a Places screen is shown.
     */
    var places by mutableStateOf<Seen<String>?>(null)
        internal set

    /**
     * The vaults findVaults returned under the Places screen's folder. It is null while searching,
     * and it stays null if the search failed.
     */
    var found by mutableStateOf<List<String>?>(null)
        internal set

    /**
     * Replaced as a whole map by set(), so the state sees a new value on each change.
     */
    var appLooks by mutableStateOf<Map<FileApp, AppLook>>(emptyMap())
        private set

    /**
     * Set by pickVault when a synced copy can be offered; openCopy and openFromServer clear it.
     */
    var copyOffer by mutableStateOf<CopyOffer?>(null)

    /** What arrived with no vault on the screen to take it. */
    var waiting by mutableStateOf<List<Incoming>>(emptyList())

    /** How much of what arrived is written into a vault, while it happens. */
    var adding by mutableStateOf<String?>(null)
        /**
         * Non-null for the whole run of add, which refuses a second batch while it is set.
         */
        private set

    val unsaved: SnapshotStateList<Unsaved> = mutableStateListOf()

    fun retry(item: Unsaved) {
        // Launched straight on the scope, not through run, so a retry is neither blocked by nor
        // shown as `working`.
        scope.launch { item.retry() }
    }

    /** Something changed outside; go home if the vault on screen is no longer open. */
    fun changed() {
        // Bumped first so lists redraw even when the screen stays.
        revision++
        val vault = when (val s = screen) {
            is Screen.Browse -> s.vault
            is Screen.MoveTo -> s.vault
            else -> null
        }
        // A null session means the vault on Browse or MoveTo was locked elsewhere, so the whole
        // stack drops back to Home.
        if (vault != null && sessions.get(vault) == null) home()
    }

    /**
     * Empty when no portal is given, when none is found, or when asking fails.
     */
    var portalServers by mutableStateOf<List<PortalServer>>(emptyList())
        private set

    /**
     * Checked only when no server was found. If servers exist it is false without asking.
     */
    var portalLocked by mutableStateOf(false)
        private set

    /**
     * True only when no server was found and the keyring is not locked, but the portal did answer.
     */
    var portalQuiet by mutableStateOf(false)
        private set

    /**
     * Each platform query is wrapped in runCatching, so a failure counts as "no", not as an error.
     */
    fun lookForPortal() {
        if (portal == null) return
        scope.launch {
            portalServers = runCatching { platform.portalServers() }.getOrDefault(emptyList())
            portalLocked = portalServers.isEmpty() &&
                runCatching { platform.portalLocked() }.getOrDefault(false)
            portalQuiet = portalServers.isEmpty() && !portalLocked &&
                runCatching { platform.portalAnswered() }.getOrDefault(false)
            // Clears only this one keyring text once the keyring is no longer locked; any other
            // error is left on screen.
            if (!portalLocked && error == LOCKED_WORDS) {
                error = null
            }
        }
    }

    /**
     * Does nothing without a portal. It goes through run, so it is ignored while other work is in
     * progress.
     */
    fun continueWith(aim: Aim, server: PortalServer) {
        val signInPortal = portal ?: return
        notice = null
        run("Signing in\u2026") {
            // PortalAnswer.No shows its words, Locked also marks the keyring locked, and AskFirst
            // waits for the user. On yes, AskFirst starts over through run again, which does
            // nothing if work is still in progress then. Code goes on to redeem.
            when (val answer = platform.portalCode(server.id)) {
                is PortalAnswer.No -> error = answer.words
                is PortalAnswer.Locked -> {
                    error = answer.words
                    portalLocked = true
                }
                is PortalAnswer.AskFirst -> answer.ask { yes ->
                    if (yes) scope.launch { continueWith(aim, server) }
                }
                is PortalAnswer.Code -> try {
                    // The last argument lets redeem ask whether the model's scope is still active.
                    val done = signInPortal.redeem(
                        server.address, answer.fingerprint, answer.code,
                        server.person, platform.deviceName, platform.system,
                    ) { scope.isActive }
                    // The account is saved before the Places screen opens at its top folder "", so
                    // that screen can look it up.
                    val account = library.addAccount(done)
                    revision++
                    go(Screen.Places(aim, account.id, ""))
                } catch (refused: PortalRefused) {
                    // Only PortalRefused shows its own words here; other exceptions reach run's
                    // handler.
                    error = refused.words
                }
            }
        }
    }

    /**
     * Pushes a screen, so back() returns to the one below it.
     */
    fun go(to: Screen) {
        error = null
        notice = null
        stack.add(to)
        arrive()
    }

    /**
     * Swaps the top instead of pushing. After sign-in, back from Places skips the sign-in page.
     */
    private fun replace(to: Screen) {
        error = null
        notice = null
        stack[stack.lastIndex] = to
        arrive()
    }

    /**
     * Does not clear `notice`, so a message set just after (as lockNow may) still shows on Home.
     */
    fun home() {
        stack.removeRange(1, stack.size)
        error = null
        listing = null
        revision++
    }

    /** Step back; false if there was nowhere to go. */
    fun back(): Boolean {
        // Only Home is left.
        if (stack.size == 1) return false
        stack.removeAt(stack.lastIndex)
        error = null
        notice = null
        arrive()
        return true
    }

    /**
     * Cancels the previous listing or search first, so its result is not written for the screen
     * now on top.
     */
    private fun arrive() {
        looking?.cancel()
        when (val s = screen) {
            is Screen.Browse -> {
                // Cleared so the old folder's contents do not show while the new one loads.
                listing = null
                refresh()
            }
            is Screen.MoveTo -> {
                listing = null
                refresh()
            }
            is Screen.Places -> look(s)
            else -> {}
        }
    }

    /**
     * Start running [body] off the main thread, saying what is being waited on. Nothing
     * runs if something already is.
     */
    internal fun run(what: String, body: suspend () -> Unit) {
        // Returns silently, so a tap made while busy is dropped and not queued.
        if (working != null) return
        working = what
        error = null
        notice = null
        scope.launch {
            try {
                body()
            } catch (e: CancellationException) {
                // Rethrown so a cancelled job is not reported to the user as an error.
                throw e
            } catch (e: Exception) {
                error = plain(e)
            } finally {
                // Runs on success, failure and cancellation alike, so `working` cannot stay stuck.
                working = null
            }
        }
    }

    // ---- Signing in ----

    var approving by mutableStateOf<String?>(null)
        /**
         * The browser link while waiting for approval, or null.
         */
        private set

    /**
     * Set when signIn.start returns no pending sign-in; signInTo resets it.
     */
    var byHand by mutableStateOf(false)

    /**
     * run covers only the start. The polling is its own launch, so `working` clears while the
     * browser approval is awaited.
     */
    fun startSignIn(aim: Aim, address: String) {
        run("Looking\u2026") {
            // A null result ends the run with byHand set and no polling started.
            val pending = signIn.start(address)
            if (pending == null) {
                byHand = true
                return@run
            }
            approving = pending.openInBrowser
            platform.openUrl(pending.openInBrowser)
            approval?.cancel()
            // Polls every 2000 ms with no limit, until poll returns a result, the job is
            // cancelled, or poll throws. A null from poll means not yet.
            approval = scope.launch {
                try {
                    while (isActive) {
                        delay(2000)
                        val done = signIn.poll(pending) ?: continue
                        // Replaces the sign-in page with Places for the new account.
                        signedIn(aim, done)
                        return@launch
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // On failure the wait display is cleared so the screen stops showing the link.
                    approving = null
                    error = plain(e)
                }
            }
        }
    }

    /**
     * Cancels the poll, and every app still shown as Approving goes back to SignInNeeded. Other
     * looks are kept.
     */
    fun stopSignIn() {
        approval?.cancel()
        approving = null
        for ((app, look) in appLooks) {
            if (look is AppLook.Approving) set(app, AppLook.SignInNeeded)
        }
    }

    /**
     * Builds a new map so the state change is seen.
     */
    private fun set(app: FileApp, look: AppLook) {
        appLooks = appLooks + (app to look)
    }

    /**
     * Remembers the screen it started on, so the later search only runs if the user is still
     * there.
     */
    fun signInApp(app: FileApp) {
        // Stops any other approval first, since `approval` holds only one job.
        stopSignIn()
        val here = screen
        set(app, AppLook.Looking)
        approval = scope.launch {
            try {
                val pending = signIn.startApp(app)
                if (pending == null) {
                    set(app, AppLook.Failed("${app.title} has no sign-in in the browser. Add it under On another server"))
                    return@launch
                }
                set(app, AppLook.Approving(pending.openInBrowser))
                platform.openUrl(pending.openInBrowser)
                // Asks every two seconds, 300 times, whether the browser approved.
                repeat(300) {
                    delay(2000)
                    if (!isActive) return@launch
                    val done = signIn.poll(pending)
                    if (done != null) {
                        // Uses the name of the account the Places screen shows, or "" when there
                        // is none.
                        val name = (here as? Screen.Places)?.account?.let { library.account(it) }?.name ?: ""
                        val account = library.addAccount(
                            SignedIn(done.root, done.server, done.user, done.password, name, otherRoots = done.otherRoots),
                        )
                        revision++
                        if (screen == here) searchApp(here, app, account)
                        return@launch
                    }
                }
                set(app, AppLook.Failed("Not approved in time"))
            } catch (e: CancellationException) {
                // Cancellation goes up untouched, like everywhere else here.
                throw e
            } catch (e: Exception) {
                set(app, AppLook.Failed(if (e is TurnedAway) e.message!! else plain(e)))
            }
        }
    }

    /**
     * Opens the account's storage, searches it from the top, and closes the storage in finally
     * even when the search throws. Every look it sets is guarded by screen == here.
     */
    internal suspend fun searchApp(here: Screen, app: FileApp, account: Account) {
        set(app, AppLook.Looking)
        try {
            val storage = sessions.storage(account)
            try {
                val vaults = findVaults(storage, "", 2, 150)
                if (screen == here) set(app, AppLook.Found(account.id, vaults))
            } finally {
                storage.close()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: StorageException.SignIn) {
            if (screen == here) set(app, AppLook.SignInNeeded)
        } catch (e: Exception) {
            if (screen == here) set(app, AppLook.Failed(plain(e)))
        }
    }

    /**
     * Searches with the first account the app holds, or starts a sign-in when there is none.
     */
    fun lookAgain(app: FileApp) {
        val here = screen
        val account = library.accounts.firstOrNull { app.holds(it) }
        if (account == null) {
            signInApp(app)
            return
        }
        scope.launch { searchApp(here, app, account) }
    }

    fun signInTo(aim: Aim, address: String) {
        // Reset before pushing the page, so it opens showing the browser flow.
        byHand = false
        go(Screen.SignInPage(aim, address))
        startSignIn(aim, address)
    }

    /**
     * The user name is trimmed but the password is used exactly as typed.
     */
    fun signInByHand(aim: Aim, address: String, user: String, password: String) {
        run("Signing in\u2026") {
            signedIn(aim, signIn.byHand(address, user.trim(), password))
        }
    }

    /**
     * Saves the account, ends the wait, and replaces the top screen with Places at the account's
     * top folder.
     */
    private fun signedIn(aim: Aim, done: SignedIn) {
        val account = library.addAccount(done)
        approving = null
        byHand = false
        revision++
        replace(Screen.Places(aim, account.id, ""))
    }

    // ---- Places ----

    /** The device's folders for a null account, or the account's server. */
    @Throws(IOException::class)
    internal fun placeStorage(account: String?): Storage {
        // A null account means device folders. The IOException carries the text shown when the app
        // cannot read folders yet, and a missing account raises a sign-in error.
        return if (account == null) {
            val folders = platform.deviceFolders() ?: throw IOException("the app may not look at folders yet")
            FolderStorage(folders)
        } else {
            val held = library.account(account) ?: throw StorageException.SignIn()
            sessions.storage(held)
        }
    }

    /**
     * Clears old results and any pending app sign-in before a new search starts.
     */
    private fun look(s: Screen.Places) {
        places = null
        found = null
        stopSignIn()
        val account = s.account?.let { library.account(it) }
        // Apps are offered only at the top of an account, when opening.
        val apps = if (s.aim == Aim.OPEN && s.folder.isEmpty()) account?.apps ?: emptyList() else emptyList()
        // Every offered app starts as SignInNeeded; only apps with a held account are searched and
        // change from it.
        appLooks = apps.associateWith { AppLook.SignInNeeded }
        looking = scope.launch { lookIn(this, apps, s) }
    }

    /**
     * Device folder paths become absolute under the device folders root, or under "/" when none
     * are given. Account paths stay as given. For example, a root of /x and the folder "Docs/V"
     * give /x/Docs/V.
     */
    private fun fullPath(account: String?, folder: String): String =
        if (account == null) File(platform.deviceFolders() ?: File("/"), folder).path else folder

    /**
     * A synced copy is asked about only for an account. It is offered only when it is not
     * download-only; otherwise the server folder opens directly.
     */
    fun pickVault(account: String?, folder: String) {
        copyOffer = null
        val copy = account?.let { library.account(it) }?.let { platform.syncedCopy(it, folder) }
        if (copy != null && !copy.downloadOnly) {
            copyOffer = CopyOffer(account, folder, copy)
        } else {
            openPicked(account, folder)
        }
    }

    fun openCopy(offer: CopyOffer) {
        copyOffer = null
        // The name is the last folder segment, or "Vault" if that is empty. The copy is opened as
        // a device path with no account.
        list(offer.folder.substringAfterLast('/').ifEmpty { "Vault" }, null, offer.copy.path)
    }

    fun openFromServer(offer: CopyOffer) {
        copyOffer = null
        openPicked(offer.account, offer.folder)
    }

    private fun openPicked(account: String?, folder: String) {
        val path = fullPath(account, folder)
        // For example, "Work/Taxes" is named "Taxes". An empty folder (the account top) takes the
        // account's user name, or "Vault".
        val name = folder.substringAfterLast('/').ifEmpty {
            account?.let { library.account(it) }?.user ?: "Vault"
        }
        list(name, account, path)
    }

    /**
     * Saves the vault, resets the stack to Home, then opens Browse if a session already holds it
     * or Unlock if not.
     */
    private fun list(name: String, account: String?, path: String) {
        val vault = library.addVault(name, account, path)
        stack.removeRange(1, stack.size)
        revision++
        go(if (sessions.get(vault.id) != null) Screen.Browse(vault.id, "") else Screen.Unlock(vault.id))
    }

    /**
     * The NewVault screen gets the full path, so device folders arrive absolute.
     */
    fun newVault(account: String?, folder: String) {
        go(Screen.NewVault(account, fullPath(account, folder)))
    }

    // ---- Unlocking ----

    fun unlock(saved: SavedVault, password: String, keepForFingerprint: Boolean, keepInKeeper: Boolean = false) {
        // Unlocking happens first; fingerprint and keeper steps follow only if it succeeded.
        run("Unlocking\u2026") {
            val open = sessions.unlock(saved, password)
            val fingerprint = platform.fingerprint
            // The password is remembered for the fingerprint only when asked and not already
            // remembered.
            if (fingerprint != null && keepForFingerprint && !fingerprint.remembers(saved.id)) {
                fingerprint.remember(saved.id, password) { revision++ }
            }
            opened(saved.id)
            if (keepInKeeper) {
                // The keeper answers later through a callback. Its trouble is shown as a notice,
                // not an error, because the vault is already open.
                keeper?.save(open.vault.id, saved.name, password) { kept, trouble ->
                    if (kept != null) {
                        markKept(saved.id)
                        notice = "Password kept in LibreVault"
                    } else if (trouble != null) {
                        notice = trouble
                    }
                }
            }
        }
    }

    /** The password keeper, if there is one and it is there. */
    val keeper: PasswordKeeper?
        get() = platform.keeper?.takeIf { it.there() }

    /**
     * The vault id when a kept or picked password failed, so the screen can offer picking; a
     * success clears it.
     */
    var offerPick by mutableStateOf<String?>(null)
        private set

    /**
     * Sets the kept flag on the saved vault if it still exists. The revision is bumped either way.
     */
    private fun markKept(id: String) {
        val vault = library.vault(id)
        if (vault != null) library.update(vault.copy(inKeeper = true))
        revision++
    }

    /**
     * Reads the vault's stated id first; a null id means the vault cannot be read. Throwables that
     * are not Exceptions are rethrown, not shown.
     */
    fun fillFromKeeper(saved: SavedVault, pick: Boolean = false) {
        val from = keeper ?: return
        error = null
        scope.launch {
            runCatching { sessions.statedId(saved) }.fold(
                onSuccess = { id ->
                    if (id == null) {
                        error = "The vault can't be read"
                        return@launch
                    }

                    fun heard(kept: Kept, picked: Boolean) {
                        // A password unlocks. None leads to at most one pick (picked=true stops a
                        // second) when the keeper can pick, otherwise to an error. No shows the
                        // keeper's words.
                        when (kept) {
                            is Kept.Password -> unlockWithKept(saved, kept.value, picked)
                            Kept.None ->
                                if (!picked && from.canPick) from.pick(id, saved.name) { heard(it, true) }
                                else error = "LibreVault has no password saved for this vault"
                            is Kept.No -> error = kept.words
                        }
                    }

                    if (pick) from.pick(id, saved.name) { heard(it, true) }
                    else from.get(id, saved.name) { heard(it, false) }
                },
                onFailure = { error = plain(it as? Exception ?: throw it) },
            )
        }
    }

    /**
     * A wrong password sets offerPick and a message that says whether the password was picked or
     * stored. Only a stored password marks the vault as kept.
     */
    private fun unlockWithKept(saved: SavedVault, password: String, picked: Boolean) {
        run("Unlocking\u2026") {
            try {
                sessions.unlock(saved, password)
            } catch (wrong: VaultException.WrongPassword) {
                offerPick = saved.id
                error = if (picked) "That password doesn't open this vault"
                else "The password in LibreVault doesn't open this vault"
                return@run
            }
            offerPick = null
            if (!picked) markKept(saved.id)
            opened(saved.id)
        }
    }

    /**
     * The fingerprint answers through a callback. A null password only bumps the revision so the
     * screen redraws.
     */
    fun unlockWithFinger(saved: SavedVault) {
        val fingerprint = platform.fingerprint ?: return
        fingerprint.unlock(saved.id) { password ->
            if (password != null) {
                run("Unlocking\u2026") {
                    try {
                        sessions.unlock(saved, password)
                    } catch (wrong: VaultException.WrongPassword) {
                        // A remembered password that no longer works is forgotten, then rethrown
                        // so run shows the error.
                        fingerprint.forget(saved.id)
                        revision++
                        throw wrong
                    }
                    opened(saved.id)
                }
            } else {
                revision++
            }
        }
    }

    /**
     * Resets to Home before Browse at the vault's top, so back from the vault lands on Home.
     */
    private fun opened(id: String) {
        stack.removeRange(1, stack.size)
        revision++
        go(Screen.Browse(id, ""))
    }

    // ---- Making vaults ----

    fun create(
        account: String?,
        parent: String,
        name: String,
        password: String,
        again: String,
        keepForFingerprint: Boolean,
    ) {
        // Checks run in order: name, then length, then match. With the name "a/b" only the name
        // error shows, even if the password is short.
        val clean = name.trim()
        error = nameTrouble(clean) ?: when {
            password.length < 8 -> "Use at least 8 characters"
            password != again -> "The two passwords differ"
            else -> null
        }
        if (error != null) return

        run("Making\u2026") {
            make(account, parent, clean, password, keepForFingerprint)
        }
    }

    fun createKept(
        account: String?,
        parent: String,
        name: String,
        keepForFingerprint: Boolean,
    ) {
        // Does nothing without a keeper.
        val to = keeper ?: return
        val clean = name.trim()

        error = nameTrouble(clean)
        if (error != null) return

        run("Making\u2026") {
            // Checked before the keeper is asked, so no password is kept for a name that is taken.
            if (sessions.taken(account, parent, clean)) throw VaultException.Exists()

            // The id is chosen here so the keeper entry and the vault share it.
            val id = UUID.randomUUID().toString()
            val password = newVaultPassword()

            // The vault is made only once the keeper has kept its password.
            to.save(id, clean, password) { kept, trouble ->
                if (kept == null) {
                    error = trouble ?: "LibreVault didn't keep the password, so no vault was made"
                } else {
                    // make runs in its own launch because the keeper answers through a later
                    // callback, so its errors are set here and not by run.
                    scope.launch {
                        try {
                            make(account, parent, clean, password, keepForFingerprint, id, kept = true)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            error = plain(e)
                        }
                    }
                }
            }
        }
    }

    /**
     * Rejects empty names, names starting with "." such as ".notes", and any slash or backslash.
     */
    private fun nameTrouble(clean: String): String? {
        return if (
            clean.isEmpty() ||
            clean.startsWith(".") ||
            clean.any { it == '/' || it == '\\' }
        ) "Give it a name without slashes" else null
    }

    /**
     * Creates the vault with the given id, marks it kept when asked, remembers the password for
     * the fingerprint if wanted, then opens it.
     */
    internal fun make(
        account: String?,
        parent: String,
        name: String,
        password: String,
        keepForFingerprint: Boolean,
        id: String = UUID.randomUUID().toString(),
        kept: Boolean = false,
    ) {
        val vault = sessions.create(account, parent, name, password, id)
        if (kept) markKept(vault.saved.id)
        val fingerprint = platform.fingerprint
        if (fingerprint != null && keepForFingerprint) {
            fingerprint.remember(vault.saved.id, password) { revision++ }
        }
        opened(vault.saved.id)
    }

    // ---- Locking and the list of vaults ----

    /** A vault asked to lock while files from it are still open outside the app. */
    var stillOpen by mutableStateOf<String?>(null)

    /**
     * When files from the vault are open outside the app, only records the id and does not lock.
     */
    fun lock(id: String) {
        if (platform.openFiles(id).isNotEmpty()) {
            stillOpen = id
            return
        }
        lockNow(id)
    }

    /**
     * Goes Home at once. Locking happens on the scope, and a vault that still has a session
     * afterwards gets a notice. The revision is bumped even on failure.
     */
    fun lockNow(id: String) {
        stillOpen = null
        home()
        scope.launch {
            try {
                platform.letGo(id)
                sessions.lock(id)
                if (sessions.get(id) != null) notice = "Locks as soon as the file in use is done"
            } catch (e: Exception) {
                error = plain(e)
            } finally {
                revision++
            }
        }
    }

    fun openRow(saved: SavedVault) {
        // An already open vault goes straight to Browse, and a locked one to Unlock.
        go(if (sessions.get(saved.id) != null) Screen.Browse(saved.id, "") else Screen.Unlock(saved.id))
    }

    /**
     * Lets go of open files, locks with true, forgets the fingerprint password, removes the saved
     * entry, then goes Home.
     */
    fun remove(saved: SavedVault) {
        platform.letGo(saved.id)
        sessions.lock(saved.id, true)
        platform.fingerprint?.forget(saved.id)
        library.remove(saved.id)
        home()
    }

    fun change(settings: Settings) {
        library.change(settings)
        revision++
    }

    // ---- Inside a vault ----

    private fun <T> inVault(id: String, body: (Vault) -> T): T {
        // Holds the session for the call only; use closes the hold after body, even when body
        // throws. No session raises "locked".
        val held = sessions.hold(id) ?: throw IllegalStateException("locked")
        return held.use { body(held.vault) }
    }

    /**
     * Lists only for Browse and MoveTo. Folders come first, then names compared in lowercase. For
     * example, folder "Zed", file "apple" and file "Banana" list as Zed, apple, Banana.
     */
    fun refresh() {
        val s = screen
        val (id, folder) = when (s) {
            is Screen.Browse -> s.vault to s.folder
            is Screen.MoveTo -> s.vault to s.folder
            else -> return
        }
        looking = scope.launch {
            try {
                val listed = inVault(id) { it.list(folder) }
                if (screen == s) {
                    listing = Seen(
                        listed.nodes.sortedWith(ThenByName(FoldersFirst())),
                        listed.unreadable,
                    )
                }
            } catch (e: Exception) {
                // An earlier listing stays on failure; an empty one is set only when nothing was
                // shown, so the screen stops waiting.
                if (screen == s) {
                    error = plain(e)
                    if (listing == null) listing = Seen(emptyList())
                }
            }
        }
    }

    /**
     * The listing is refreshed in finally, so it shows what changed even when body failed partway.
     */
    private fun change(id: String, what: String, body: (Vault) -> Unit) {
        run(what) {
            try {
                inVault(id, body)
            } finally {
                refresh()
            }
        }
    }

    fun newFolder(id: String, folder: String, name: String) {
        // checkName throws inside body, so a bad name reaches the user through run's error.
        change(id, "Making\u2026") { it.createFolder(joinPath(folder, checkName(name))) }
    }

    fun rename(id: String, path: String, name: String) {
        change(id, "Renaming\u2026") {
            // The parent is the part before the last "/". For example, renaming "a/b/c.txt" to
            // "d.txt" moves it to joinPath("a/b", "d.txt"), and a top-level path has the parent
            // "".
            it.move(path, joinPath(path.substringBeforeLast('/', ""), checkName(name)))
        }
    }

    /**
     * Trims the name and rejects it if it is empty or holds "/". Unlike nameTrouble, it allows a
     * leading dot and a backslash.
     */
    private fun checkName(name: String): String {
        val clean = name.trim()
        if (clean.isEmpty() || clean.contains('/')) throw VaultException.BadName()
        return clean
    }

    fun delete(id: String, path: String) {
        change(id, "Deleting\u2026") { it.delete(path) }
    }

    /** Move [from] into [folder] of the same vault, and leave the folder choice. */
    fun moveHere(id: String, from: String, folder: String) {
        run("Moving\u2026") {
            // Keeps the file name. For example, "a/x.txt" moved into "b" becomes joinPath("b",
            // "x.txt").
            inVault(id) { it.move(from, joinPath(folder, from.substringAfterLast('/'))) }
            // Pops every MoveTo screen, then arrive reloads the Browse screen below.
            while (screen is Screen.MoveTo) stack.removeAt(stack.lastIndex)
            arrive()
        }
    }

    fun addFiles(id: String, folder: String) {
        // The picker calls back with the chosen files, which go through add.
        platform.pickFiles { add(id, folder, it) }
    }

    fun add(id: String, folder: String, files: List<Incoming>) {
        // Does nothing for an empty batch or while another batch is adding.
        if (files.isEmpty() || adding != null) return
        adding = "Adding\u2026"
        error = null
        notice = null

        scope.launch {
            var done = 0
            try {
                // One hold covers the whole batch. A failure stops the rest, and files already
                // written stay.
                inVault(id) { vault ->
                    for (file in files) {
                        // For example, the second of three files shows "Adding 2 of 3…"; a single
                        // file shows its name.
                        adding = (if (files.size == 1) "Adding ${file.name}" else "Adding ${done + 1} of ${files.size}") + "\u2026"
                        // Slashes become underscores before trimming. For example, "  a/b "
                        // becomes "a_b", and a blank name becomes "file".
                        val name = file.name.replace('/', '_').trim().ifEmpty { "file" }
                        vault.add(joinPath(folder, name)) { stream ->
                            file.open().use { it.copyTo(stream, 65536) }
                        }
                        done++
                    }
                }
                // Counts only files fully written, for example "Added 3 files".
                notice = if (done == 1) "Added" else "Added $done files"
            } catch (e: Exception) {
                // For a batch, the error adds how far it got, for example " · added 1 of 3".
                error = plain(e) + (if (files.size > 1) " \u00b7 added $done of ${files.size}" else "")
            } finally {
                adding = null
                refresh()
            }
        }
    }

    fun putWaiting(id: String, folder: String) {
        // Cleared before adding, so the same files are not offered again.
        val files = waiting
        waiting = emptyList()
        add(id, folder, files)
    }

    /** Hand a file to whatever on the device can open its kind. */
    fun open(id: String, path: String) {
        // The session is touched before the file is handed out.
        sessions.touch(id)
        error = null
        notice = null
        // A false return means no app on the device took the file.
        if (!platform.openFile(id, path)) {
            error = "Nothing on this ${platform.deviceWord} opens that kind of file"
        }
    }

    /** Write a plain copy of a file out of the vault, where the user picks. */
    fun saveCopy(id: String, path: String) {
        error = null
        notice = null
        // A locked vault does nothing. The hold is taken before the picker opens and is closed in
        // its done callback.
        val held = sessions.hold(id) ?: return
        platform.saveCopy(path.substringAfterLast('/'), { out ->
            held.vault.read(path).use { it.copyTo(out, 65536) }
        }) { saved ->
            held.close()
            // The notice shows only when the user actually saved.
            if (saved) notice = "Copy saved. It is no longer protected"
        }
    }

    fun accounts(): List<Account> = library.accounts
}
