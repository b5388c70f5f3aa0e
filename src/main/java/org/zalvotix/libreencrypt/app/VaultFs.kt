/*
 * Serves filesystem calls for one saved file's vault, held through Sessions, by tracking open
 * files as shared docs keyed by NFC-normalized path and handing out numeric handles to them.
 * Writes land in a lazily made Scratch; flush, or release of the last handle, saves it as a new
 * vault version. A failed save moves the doc out of the path table into the saving list as a
 * Pending, reported through the waiting callback until retry or discard. Listings are cached
 * briefly in lists, and forget clears the cache after each structural change. Most public calls
 * run inside guard, which turns vault and storage failures into FsException faults.
 */
package org.zalvotix.libreencrypt.app

import java.io.File
import java.io.IOException
import java.text.Normalizer
import org.zalvotix.libreencrypt.Kind
import org.zalvotix.libreencrypt.Node
import org.zalvotix.libreencrypt.Scratch
import org.zalvotix.libreencrypt.StorageException
import org.zalvotix.libreencrypt.Vault
import org.zalvotix.libreencrypt.VaultException
import org.zalvotix.libreencrypt.VaultReader
import org.zalvotix.libreencrypt.joinPath

// The bridge between the kernel's file calls and the vault's full-replacement saves:
// a change is written to decrypted scratch and committed as a new version when the
// file is flushed or its last handle is released.
//
// Several handles may point at one file; they share one doc, so a save through any
// of them is seen by all. Every public operation holds the lock.
class VaultFs(
    private val sessions: Sessions,
    val savedId: String,                       // the saved-file row whose vault this serves
    private val work: File,
    private val device: String,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val clashed: (String) -> Unit = {},
    private val waiting: (List<Pending>) -> Unit = {},
) {
    // Names of the files that have open handles.
    fun openFiles(): List<String> = synchronized(this) {
        // Kept docs have already left the table, so they are not counted. Only the last path
        // segment is returned, so files in different folders may share a name.
        docs.values.filter { it.handles > 0 }.map { it.path.substringAfterLast('/') }
    }

    // Drops every handle and commits every open file; what fails to save is kept
    // as pending.
    fun shutdown() {
        // This runs outside guard; each doc's failure is caught on its own, so one bad save does
        // not stop the rest.
        synchronized(this) {
            // Clearing the table first means any handle id used later fails with BAD_HANDLE.
            handles.clear()
            // This iterates over a copy because drop and keep remove entries from docs during the
            // loop.
            for (doc in docs.values.toList()) {
                // Forcing the count to zero lets drop close the doc even though its handles were
                // never released.
                doc.handles = 0
                try {
                    save(doc)
                    drop(doc)
                } catch (e: Exception) {
                    keep(doc)
                }
            }
            lists = hashMapOf()
        }
    }

    // Saves that failed and await a retry or a discard.
    fun pending(): List<Pending> =
        synchronized(this) { saving.mapNotNull { it.kept } }

    // Tries a failed save again; true once nothing is left pending for it.
    internal fun retry(pending: Pending): Boolean = synchronized(this) {
        // If an earlier retry or discard already took the doc out of saving, nothing is left
        // pending, so this returns true.
        val doc = pending.doc as Doc
        if (doc !in saving) return@synchronized true
        try {
            save(doc)
            // After a successful save, discard takes the doc out of saving, closes it and reports
            // the shorter list.
            discard(pending)
            true
        } catch (e: Exception) {
            false                                  // still held; they may try again or decline
        }
    }

    // Only the call that removes the doc from saving closes it and notifies, so repeated discards
    // of one Pending do nothing.
    internal fun discard(pending: Pending) = synchronized(this) {
        val doc = pending.doc as Doc
        if (saving.remove(doc)) {                  // finish the discard only once
            close(doc)
            waiting(pending())
        }
    }

    // One open file, shared by every handle on its path.
    private class Doc(
        var path: String,
        val held: Sessions.Held,
        var version: String,
        var modified: Long,
        var size: Long,
    ) {
        /**
         * This stays null until a write or truncate needs it; while it is null, reads go through
         * reader.
         */
        var scratch: Scratch? = null
        var reader: VaultReader? = null        // read-only handles, sharing one open window
        /**
         * This counts the Handle entries pointing here; drop closes the doc only at zero.
         */
        var handles = 0
        var gone = false                       // removed underneath: commits become silent no-ops
        var kept: Pending? = null              // set once a failed commit is given up on
    }

    private class Handle(val doc: Doc, val writes: Boolean)

    // Ids start at 1 and only increase, so a released id is never handed out again by this
    // instance.
    private var nextHandle = 1L
    private val docs = hashMapOf<String, Doc>()          // current path → doc
    private val handles = hashMapOf<Long, Handle>()
    // keep checks membership before adding, so a doc appears here at most once.
    private val saving = ArrayList<Doc>()                // failed saves awaiting decline/retry
    private val since = System.currentTimeMillis()       // root mtime, fixed at creation

    // A recent listing per normalized folder, reused for KEEP milliseconds.
    private var lists = hashMapOf<String, Pair<Long, Map<String, Node>>>()

    // An empty path is the root.
    fun attr(path: String): Attr = synchronized(this) { guard {
        if (path.isEmpty()) {                  // the root: always a folder
            peek()                             // fails while the vault isn't open
            return@guard Attr(true, 0, since)
        }
        val key = path.nfc()
        // An open doc answers from its own state, and the scratch size is preferred, so unsaved
        // writes show in the size.
        docs[key]?.let { return@guard Attr(false, it.scratch?.size ?: it.size, it.modified) }
        // node walks each parent through the cached listings and returns null if any ancestor is
        // missing or is not a folder.
        val node = node(key) ?: throw FsException(Fault.NOT_FOUND)
        Attr(node.kind == Kind.FOLDER, node.size, node.modified)
    } }

    // Lists a folder; an open doc's size and modification time override the listing's.
    fun list(folder: String): List<Pair<String, Attr>> = synchronized(this) { guard {
        // sessions.touch is called on reads, writes and listings of this saved id.
        sessions.touch(savedId)
        val key = folder.nfc()
        listing(key).values.map { node ->
            val doc = docs[joinPath(key, node.name.nfc())]
            node.name to
                Attr(node.kind == Kind.FOLDER, doc?.scratch?.size ?: node.size, doc?.modified ?: node.modified)
        }
    } }

    // A path that is already open reuses its doc, so all handles share one scratch. Otherwise load
    // holds the vault and adds a new doc to the table.
    fun open(path: String, writes: Boolean, empty: Boolean = false): Long = synchronized(this) { guard {
        val key = path.nfc()
        val doc = docs[key] ?: load(key)
        // Emptying uses scratch without backFile, so the old content is never read from the vault.
        if (empty && writes) {
            try {
                scratch(doc, false).truncate(0)
            } catch (e: Throwable) {
                // drop does nothing when other handles still hold the doc. It closes only a doc
                // that load has just made.
                drop(doc)                           // a doc nobody held must not pin a vault open
                throw e
            }
        }
        handle(doc, writes)
    } }

    fun create(path: String, exclusive: Boolean): Long = synchronized(this) { guard {
        val key = path.nfc()
        // A doc in the table or the backend's own stat counts as existing. A non-exclusive create
        // of an existing file opens it and empties it.
        if (key in docs || fresh(key) != null) {
            if (exclusive) throw FsException(Fault.EXISTS)
            return@guard open(key, writes = true, empty = true)
        }
        val held = hold()
        // A doc owns the held vault: a store failing here must release it, or the vault
        // it answers for can never be closed again.
        val doc = try {
            // Writing an empty file reserves the name and supplies the version the first save will
            // build on.
            val node = held.vault.write(key) {}
            Doc(key, held, node.version, node.modified, 0)
        } catch (e: Throwable) {
            held.close()
            throw e
        }
        // The new file changes its parent's listing.
        forget()
        docs[key] = doc
        handle(doc, true)
    } }

    // Reads see unsaved writes: a doc with scratch is read from it, otherwise
    // through a reader on the vault.
    fun read(handle: Long, offset: Long, into: ByteArray, length: Int = into.size): Int =
        synchronized(this) { guard {
            val doc = known(handle).doc
            sessions.touch(savedId)
            doc.scratch?.let { return@guard it.read(offset, into, 0, length) }
            // One reader per doc is opened lazily and shared by all handles until scratch replaces
            // it.
            val source = doc.reader ?: doc.held.vault.reader(doc.path).also { doc.reader = it }
            var done = 0
            // The loop ends when the length is met, the end of the source is reached, or the
            // reader returns nothing. For example, with size 100, offset 90 and length 50, a
            // reader returning 10 bytes gives done=10. Position 100 then stops the loop, and 10 is
            // returned.
            while (done < length) {
                val position = offset + done
                if (position >= source.size) break
                val count = source.read(position, into, done, length - done)
                if (count <= 0) break
                done += count
            }
            done
        } }

    fun write(handle: Long, offset: Long, from: ByteArray, length: Int = from.size): Int =
        synchronized(this) { guard {
            val item = known(handle)
            if (!item.writes) throw FsException(Fault.BAD_HANDLE)
            sessions.touch(savedId)
            // backFile copies the current content first, so a write at an offset keeps the bytes
            // around it.
            scratch(item.doc, backFile = true).write(offset, from, 0, length)
            item.doc.modified = System.currentTimeMillis()
            // The requested length is reported as written; scratch.write's own result is not
            // consulted.
            length
        } }

    // Truncating by path goes through open, so the change commits like any other write.
    fun truncate(path: String, size: Long, handle: Long? = null): Unit = synchronized(this) { guard {
        // A negative size is rejected before any scratch is made.
        if (size < 0) throw FsException(Fault.INVALID)
        if (handle != null) {
            val doc = known(handle).doc
            // Truncating to zero needs no copy of the old content.
            scratch(doc, backFile = size > 0).truncate(size)
            doc.modified = System.currentTimeMillis()
        } else {
            // The path form opens a writable handle without emptying it, truncates through it,
            // then flushes. The later release finds the scratch unchanged and does not commit a
            // second time.
            val temp = open(path, true)
            try {
                truncate(path, size, temp)
                flush(temp)
            } finally {
                release(temp)
            }
        }
    } }

    fun flush(handle: Long) = synchronized(this) { guard {
        // save returns quietly when there is no scratch, the doc is gone, or nothing changed since
        // the last commit.
        save(known(handle).doc)
    } }

    // This runs outside guard, and an unknown handle is ignored.
    fun release(handle: Long) = synchronized(this) {
        val doc = (handles.remove(handle) ?: return@synchronized).doc
        doc.handles--
        if (doc.handles > 0) return@synchronized          // other handles still hold the file
        try {
            // If this save fails, keep holds the bytes as pending rather than losing them.
            save(doc)                                      // one commit for all the writers
            drop(doc)
        } catch (e: Exception) {
            keep(doc)
        }
    }

    fun mkdir(path: String) = synchronized(this) { guard {
        sessions.touch(savedId)
        // use holds the vault only for the block and closes it afterwards, even on failure.
        use { it.createFolder(path.nfc()) }
        forget()
    } }

    fun rmdir(path: String) = synchronized(this) { guard {
        val key = path.nfc()
        // The root can never be removed.
        if (key.isEmpty()) throw FsException(Fault.DENIED)
        use { vault ->
            val node = vault.stat(key) ?: throw FsException(Fault.NOT_FOUND)
            if (node.kind != Kind.FOLDER) throw FsException(Fault.NOT_FOLDER)
            emptyOrRefuse(vault, key)
            vault.delete(key)
        }
        forget()
    } }

    fun unlink(path: String) = synchronized(this) { guard {
        val key = path.nfc()
        use { vault ->
            val node = vault.stat(key) ?: throw FsException(Fault.NOT_FOUND)
            if (node.kind == Kind.FOLDER) throw FsException(Fault.IS_FOLDER)
            // Open handles keep their content in scratch; the doc is detached so it
            // never commits under this name again.
            docs[key]?.let { scratch(it, backFile = true) }
            vault.delete(key)
            // detach marks the doc gone and takes it out of the table; it is closed now only if no
            // handle holds it.
            docs[key]?.let { detach(it) }
        }
        forget()
    } }

    fun rename(from: String, to: String, keep: Boolean = false) = synchronized(this) { guard {
        val oldPath = from.nfc()
        val newPath = to.nfc()
        if (oldPath.isEmpty() || newPath.isEmpty()) throw FsException(Fault.DENIED)
        use { vault ->
            val source = vault.stat(oldPath) ?: throw FsException(Fault.NOT_FOUND)
            // A rename onto itself succeeds once the source is known to exist.
            if (oldPath == newPath) return@use
            val existing = vault.stat(newPath)
            if (existing != null && keep) throw FsException(Fault.EXISTS)
            // Open docs under the old path are committed before it moves.
            val affected = docs.values.filter { it.path == oldPath || it.path.startsWith("$oldPath/") }
            // A failing save throws out through guard before anything moves.
            for (doc in affected) save(doc)
            if (existing == null) {
                vault.move(oldPath, newPath)
            } else {
                if (source.kind == Kind.FOLDER) {
                    if (existing.kind != Kind.FOLDER) throw FsException(Fault.NOT_FOLDER)
                    // A folder may replace only an empty folder, which is deleted first.
                    emptyOrRefuse(vault, newPath)
                    vault.delete(newPath)
                    vault.move(oldPath, newPath)
                } else {
                    if (existing.kind == Kind.FOLDER) throw FsException(Fault.IS_FOLDER)
                    // The overwritten file's doc may never commit under this name again.
                    docs[newPath]?.let { doc -> scratch(doc, backFile = true); detach(doc) }
                    // The file is copied into a replacing write with a 64 KiB buffer, and the
                    // source is then deleted.
                    vault.write(newPath, replace = true) { out -> vault.read(oldPath).use { it.copyTo(out, 65536) } }
                    vault.delete(oldPath)
                }
            }
            // The docs move with the file they were opened against.
            for (doc in affected) {
                docs.remove(doc.path)
                // For example, with oldPath "a", newPath "c" and doc "a/b.txt", the new path is
                // "c" + "/b.txt" = "c/b.txt".
                doc.path = newPath + doc.path.substring(oldPath.length)
                docs[doc.path] = doc
                doc.reader?.close()                // its path no longer names this file
                doc.reader = null
                // The new entry's version and size replace the doc's, so the next save builds on
                // what now sits under the new name.
                vault.stat(doc.path)?.let {
                    doc.version = it.version
                    doc.size = it.size
                }
            }
        }
        forget()
    } }

    // Scratch is made on first need: until then reads go to the vault. With backFile
    // the current content is copied in first.
    private fun scratch(doc: Doc, backFile: Boolean): Scratch {
        // Scratch is made once per doc; later calls return it whatever backFile says.
        doc.scratch?.let { return it }
        val made = Scratch(work)
        try {
            if (backFile) {
                doc.held.vault.read(doc.path).use { made.fill(it) }
                // The copy alone must not count as a change, or an untouched file would be
                // committed again.
                made.unchanged()
            } else if (doc.size > 0) {
                // Leave the empty scratch marked changed, so the emptied file is
                // committed even without writes of its own.
                made.write(0, ByteArray(1))
                made.truncate(0)
            }
        } catch (e: Throwable) {
            made.close()          // a half-filled scratch is neither owned by the doc nor closed
            throw e
        }
        // Scratch is the file's content now; the reader behind it is no longer needed.
        doc.reader?.close()
        doc.reader = null
        doc.scratch = made
        return made
    }

    // A doc without scratch has never been written, so there is nothing to commit.
    private fun save(doc: Doc) {
        val made = doc.scratch ?: return
        if (doc.gone) return                       // the name is gone: nothing may commit to it
        if (!made.changed) return
        // The save passes the version the doc was based on, along with the device. The result
        // gives the new node, whether it clashed, and the path it landed under.
        val put = doc.held.vault.save(doc.path, doc.version, device) { made.copyTo(it) }
        // The scratch is marked unchanged only after a successful save, so a failed one stays
        // changed for retry.
        made.unchanged()
        doc.version = put.node.version
        doc.size = put.node.size
        doc.modified = put.node.modified
        forget()
        if (put.clashed) {
            // The save landed under a new name; the doc follows it.
            if (docs[doc.path] === doc) {
                docs.remove(doc.path)
                docs[put.path] = doc
            }
            doc.path = put.path
            clashed(put.path.substringAfterLast('/'))
        }
    }

    // The path now names a different file, or nothing: this doc may never commit under it.
    private fun detach(doc: Doc) {
        doc.gone = true
        if (docs[doc.path] === doc) docs.remove(doc.path)
        if (doc.handles == 0) close(doc)
    }

    // Closes a doc that no handle holds any more.
    private fun drop(doc: Doc) {
        // Other handles still need the doc, so it stays open.
        if (doc.handles > 0) return
        if (docs[doc.path] === doc) docs.remove(doc.path)
        close(doc)
    }

    // A commit failed: the doc leaves the table, but its bytes wait in the pending
    // list until the user retries or discards them.
    private fun keep(doc: Doc) {
        // With the doc out of the table, the next open of this path loads a fresh doc, while the
        // kept one holds its scratch and its vault.
        if (docs[doc.path] === doc) docs.remove(doc.path)
        doc.reader?.close()
        doc.reader = null
        if (doc !in saving) {
            doc.kept = Pending(doc.path.substringAfterLast('/'), this, doc)
            saving.add(doc)
        }
        // keep does not rebuild listings; it empties the cache.
        lists = hashMapOf()
        waiting(pending())
    }

    // Closes the reader, the scratch and the held vault.
    private fun close(doc: Doc) {
        doc.reader?.close()
        doc.scratch?.close()
        // Closing the held vault ends the doc's claim on the session.
        doc.held.close()
    }

    private fun handle(doc: Doc, writes: Boolean): Long {
        doc.handles++
        val id = nextHandle++
        handles[id] = Handle(doc, writes)
        return id
    }

    // Every handle-based operation goes through this, so a stale id yields BAD_HANDLE.
    private fun known(handle: Long): Handle = handles[handle] ?: throw FsException(Fault.BAD_HANDLE)

    // These translate a vault that isn't open into the fault every operation reports.
    private fun hold(): Sessions.Held = sessions.hold(savedId) ?: throw FsException(Fault.FAILED)
    private fun peek(): Vault = sessions.peek(savedId) ?: throw FsException(Fault.FAILED)

    // The block gets the vault, and the Held is closed after it by Kotlin's use.
    private fun <T> use(block: (Vault) -> T): T = hold().use { block(it.vault) }

    private fun load(path: String): Doc {
        val held = hold()
        try {
            val node = held.vault.stat(path) ?: throw FsException(Fault.NOT_FOUND)
            if (node.kind == Kind.FOLDER) throw FsException(Fault.IS_FOLDER)
            // A symlink or any other non-file, non-folder kind is refused.
            if (node.kind != Kind.FILE) throw FsException(Fault.DENIED)
            val doc = Doc(path, held, node.version, node.modified, node.size)
            // On success the doc owns held; only a failure closes it here.
            docs[path] = doc
            return doc
        } catch (e: Throwable) {
            held.close()
            throw e
        }
    }

    private fun forget() { lists = hashMapOf() }

    // Names, not "." and "..", and no symlinks.
    private fun listing(folder: String): Map<String, Node> {
        // For example, a listing fetched at 10_000 is reused at 12_999 and refetched from 13_000
        // on.
        val now = clock()
        lists[folder]?.let { (at, entries) ->
            if (now - at < KEEP) return entries
        }
        val entries = peek().list(folder).nodes
            .filter { it.kind != Kind.SYMLINK && it.name != "." && it.name != ".." }
            .associateBy { it.name.nfc() }
        lists[folder] = now to entries
        return entries
    }

    private fun node(path: String): Node? {
        // For example, for "a/b/c" this checks "a/b", which checks "a" in the root listing, then
        // looks "c" up in the listing of "a/b".
        val parent = path.substringBeforeLast('/', "")
        if (parent.isNotEmpty()) {
            // The root is always a folder.
            if (node(parent)?.kind != Kind.FOLDER) return null
        }
        return listing(parent)[path.substringAfterLast('/')]
    }

    // The backend's answer, bypassing the cache: existence checks cannot afford to believe
    // a cached listing that predates a concurrent delete.
    private fun fresh(path: String): Node? = use { it.stat(path) }

    // An unopenable child beneath the folder still occupies its name in the store; saying
    // the folder is empty here would let it be deleted out from under that file.
    private fun emptyOrRefuse(vault: Vault, folder: String) {
        val listing = vault.list(folder)
        // Unreadable children count as occupants.
        if (listing.nodes.isNotEmpty() || listing.unreadable > 0) throw FsException(Fault.NOT_EMPTY)
    }

    // Paths are compared in NFC form.
    private fun String.nfc(): String = Normalizer.normalize(this, Normalizer.Form.NFC)

    // FsException is caught first so it passes through unchanged rather than being rewrapped by
    // the general catches.
    private fun <T> guard(block: () -> T): T = try {
        block()
    } catch (e: FsException) {
        throw e
    } catch (e: VaultException) {
        throw FsException(
            when (e) {
                is VaultException.NotFound -> Fault.NOT_FOUND
                is VaultException.Exists -> Fault.EXISTS
                is VaultException.BadName -> Fault.BAD_NAME
                is VaultException.NotAFolder -> Fault.NOT_FOLDER
                is VaultException.IsAFolder -> Fault.IS_FOLDER
                is VaultException.IntoItself -> Fault.INVALID
                else -> Fault.FAILED
            },
            e,
        )
    } catch (e: StorageException) {
        throw FsException(
            when (e) {
                is StorageException.NotFound -> Fault.NOT_FOUND
                is StorageException.Exists -> Fault.EXISTS
                is StorageException.NotEmpty -> Fault.NOT_EMPTY
                is StorageException.Refused -> Fault.DENIED
                is StorageException.Full -> Fault.NO_SPACE
                else -> Fault.FAILED
            },
            e,
        )
    } catch (e: IOException) {
        throw FsException(Fault.FAILED, e)
    } catch (e: RuntimeException) {
        // Any other failure is reported as a failed operation.
        throw FsException(Fault.FAILED, e)
    }

    private companion object {
        /**
         * This is the listing lifetime in milliseconds, measured with the clock function.
         */
        const val KEEP = 3_000L
    }
}
