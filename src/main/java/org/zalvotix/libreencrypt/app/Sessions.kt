/*
 * Keeps one unlocked session per saved vault, opens the storage each vault lives on, and locks
 * sessions when they go idle. Unlocking or creating resolves a local folder or a WebDAV address,
 * opens or creates the vault there, then registers it through keep. Callers take a Held from hold
 * while they work, which keeps the session busy. lock, lockIdle and Held.close all end a session
 * through finish. The open map is only touched under this object's monitor, and changed runs
 * whenever the set of sessions or a pending lock changes.
 */
package org.zalvotix.libreencrypt.app

import java.io.Closeable
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.zalvotix.libreencrypt.FolderStorage
import org.zalvotix.libreencrypt.StorageException
import org.zalvotix.libreencrypt.Vault
import org.zalvotix.libreencrypt.VaultFiles
import org.zalvotix.libreencrypt.joinPath
import org.zalvotix.libreencrypt.webdav.BasicAuth
import org.zalvotix.libreencrypt.webdav.WebDavStorage

class Sessions(
    private val library: Library,
    private val http: OkHttpClient,
    private val spool: File,
    private val clock: () -> Long,
    private val changed: () -> Unit = {},
) {
    // Keyed by saved-vault id. Insertion order is the order all() reports.
    private val open = LinkedHashMap<String, OpenVault>()

    // The address each account last answered at.
    private val answered = java.util.concurrent.ConcurrentHashMap<String, String>()

    // Throws SignIn when the library holds no password for the account. Building the storage may
    // first probe the network through route.
    fun storage(account: Account): WebDavStorage {
        val password = library.password(account) ?: throw StorageException.SignIn()
        return WebDavStorage(
            pinnedTo(http, account.pin),
            route(account, password),
            BasicAuth(account.user, password),
            spool,
        )
    }

    // The address to use for an account: the first one that answers a PROPFIND with 207 or 401,
    // trying the one that last answered before the others.
    private fun route(account: Account, password: String): String {
        // With a single address there is nothing to choose, so no probe is sent.
        if (account.otherRoots.isEmpty()) return account.root
        // If account B answered last and the root is A with others [B, C], the order tried is [B,
        // A, C]; distinct drops the repeated B.
        val roots = listOfNotNull(answered[account.id]).plus(account.root).plus(account.otherRoots).distinct()
        // Redirects are not followed, so a 3xx counts as not answering. The short timeouts keep an
        // unreachable address from stalling the choice for long.
        val probe = pinnedTo(http, account.pin).newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS).callTimeout(10, TimeUnit.SECONDS)
            .followRedirects(false).build()
        val auth = BasicAuth(account.user, password).header()
        for (root in roots) {
            val answers = try {
                probe.newCall(
                    Request.Builder().url(root)
                        .method("PROPFIND", ByteArray(0).toRequestBody())
                        .header("Depth", "0").header("Authorization", auth).build(),
                ).execute().use { it.code }
            } catch (_: java.io.IOException) { continue }
            // A 401 still proves a WebDAV server is there, even when it rejects the credentials.
            if (answers == 207 || answers == 401) {
                answered[account.id] = root
                return root
            }
        }
        return account.root   // none reachable; the real request then reports it
    }

    // A local folder when there's no account, otherwise the account's WebDAV storage.
    fun place(account: String?, path: String): Place =
        if (account == null) {
            // The folder itself is the storage root, so the base inside it is empty.
            Place(FolderStorage(java.io.File(path)), "")
        } else {
            val acct = library.account(account) ?: throw StorageException.SignIn()
            Place(storage(acct), path)
        }

    @Synchronized operator fun get(savedId: String): OpenVault? = open[savedId]

    // Returns a copy, so callers can iterate while sessions are added or removed.
    @Synchronized fun all(): List<OpenVault> = open.values.toList()

    // The open session if there is one, otherwise the vault is opened and kept.
    fun unlock(saved: SavedVault, password: CharSequence): OpenVault {
        get(saved.id)?.let { return it }
        val place = place(saved.account, saved.path)
        // Until keep takes the place over, this method must close it if opening fails.
        val vault = try { Vault.open(place.storage, password, place.base) }
        catch (e: Throwable) { place.close(); throw e }
        return keep(saved, vault, place)
    }

    // The id the key file carries, which is what tells two vaults that merely share a name apart. Taken
    // from the saved entry when it has one, otherwise read from the vault's files.
    fun statedId(saved: SavedVault): String? =
        saved.vaultId.ifEmpty { null }
            ?: place(saved.account, saved.path).use { VaultFiles.statedId(it.storage, it.base) }

    // Whether anything already sits where a new vault would go: a folder with something in it, or a file.
    fun taken(account: String?, parent: String, name: String): Boolean {
        if (account == null) {
            // list() returns null for a missing path or a non-directory, so a missing target
            // counts as free.
            return java.io.File(parent, name).list()?.isNotEmpty() == true ||
                java.io.File(parent, name).isFile
        }
        return place(account, joinPath(parent, name)).use { p ->
            val entry = p.storage.stat(p.base) ?: return false
            !entry.isDirectory || p.storage.list(p.base).isNotEmpty()
        }
    }

    fun create(
        account: String?,
        parent: String,
        name: String,
        password: CharSequence,
        id: String = java.util.UUID.randomUUID().toString(),
    ): OpenVault {
        val path = if (account == null) java.io.File(parent, name).path else joinPath(parent, name)
        val place = place(account, path)
        val vault = try {
            // Only a local folder is made here.
            if (place.base.isEmpty() && account == null && !java.io.File(path).isDirectory &&
                !java.io.File(path).mkdirs()
            ) throw IllegalArgumentException("that folder can't be made")
            Vault.create(place.storage, password, place.base, id = id)
        } catch (e: Throwable) { place.close(); throw e }
        // The saved entry is added only after the vault was created successfully.
        return keep(library.addVault(name, account, path), vault, place)
    }

    // Register an open vault. If another thread opened the same one while we were going, theirs stays
    // and ours is wound up: two live sessions over one vault is never what anyone meant. Also records
    // the vault's id on the saved entry.
    private fun keep(saved: SavedVault, vault: Vault, place: Place): OpenVault {
        // Reads the latest stored entry so that recording the id does not overwrite newer changes
        // with the caller's copy.
        val current = library.vault(saved.id) ?: saved
        val updated = current.copy(vaultId = vault.id)
        library.update(updated)
        val live = OpenVault(updated, vault, place, clock)
        synchronized(this) {
            open[saved.id]?.let { theirs -> live.end(); return theirs }
            open[saved.id] = live
        }
        changed()
        return live
    }

    @Synchronized fun touch(savedId: String) { open[savedId]?.used = clock() }

    // Marks the session busy until the returned Held is closed; a session idle past the lock time is
    // locked instead.
    fun hold(savedId: String): Held? {
        // Converts minutes to milliseconds: the default 5 gives 300000.
        val threshold = library.settings.lockAfter * 60_000L
        val session: OpenVault
        synchronized(this) {
            session = open[savedId] ?: return null
            if (session.lockWhenFree) return null
            // A busy session is always extended. An idle one is extended only if it was used
            // within the threshold, for example 200000 ms ago against 300000.
            if (session.busy != 0 || clock() - session.used < threshold) {
                session.busy++
                session.used = clock()
                return Held(session)
            }
        }
        // Runs outside the lock. finish checks again that this is still the registered session.
        finish(session)   // it had run out on its own: lock it, and hand nothing back
        return null
    }

    @Synchronized fun peek(savedId: String): Vault? {
        val s = open[savedId] ?: return null
        // A session waiting to lock hides its vault from new readers.
        return if (s.lockWhenFree) null else s.vault
    }

    @Synchronized fun busy(savedId: String): Boolean = (open[savedId]?.busy ?: 0) > 0

    fun lock(savedId: String, force: Boolean = false) {
        val session = synchronized(this) {
            val s = open[savedId] ?: return
            if (s.busy > 0 && !force) {
                s.lockWhenFree = true
                null
            } else s
        }
        // A deferred lock only notifies listeners. The last Held.close finishes the session.
        if (session != null) finish(session) else changed()
    }

    // all() gives a snapshot, so lock can remove entries while this loops.
    fun lockAll(force: Boolean = false) = all().forEach { lock(it.saved.id, force) }

    private fun finish(session: OpenVault) {
        synchronized(this) {
            // The identity check stops an already-replaced or already-finished session from
            // removing whatever is registered under the same id now.
            if (open[session.saved.id] !== session) return
            open.remove(session.saved.id)
        }
        session.end()
        changed()
    }

    fun lockIdle(): Long? {
        val threshold = library.settings.lockAfter * 60_000L
        val now = clock()
        // Expired sessions are picked under the lock but ended outside it, one at a time, through
        // finish.
        synchronized(this) { open.values.filter { it.busy == 0 && now - it.used >= threshold } }
            .forEach { finish(it) }
        return synchronized(this) {
            // Gives the delay in milliseconds until the next idle check, or null when nothing is
            // open. A busy session reports the full threshold. With a 300000 threshold, a session
            // used 280000 ago gives 20000, and one used 299500 ago is floored to 1000.
            open.values.map { if (it.busy > 0) threshold else max(1_000L, threshold - (now - it.used)) }.minOrNull()
        }
    }

    inner class Held(val session: OpenVault) : Closeable {
        /**
         * Makes close safe to call twice without counting busy down twice.
         */
        private var done = false
        val vault: Vault get() = session.vault

        override fun close() {
            val finishNow = synchronized(this@Sessions) {
                if (done) return
                done = true
                session.busy--
                session.used = clock()
                // Only the last holder of a session with a pending lock finishes it.
                session.busy == 0 && session.lockWhenFree
            }
            if (finishNow) finish(session)
        }
    }
}
