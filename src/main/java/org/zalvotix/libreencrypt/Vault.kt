/*
 * Maps readable slash paths onto an encrypted Cryptomator layout kept in a Storage. Each folder's
 * content lives in a directory derived by hashing the folder's id. Each item there is an encrypted
 * name ending in .c9r; names over the threshold become .c9s folders that keep the full name in
 * name.c9s. Every public method splits the path with parts and walks down from the root, reading
 * one folder pointer per level through find and readId. It then reads, writes or moves nodes, and
 * new folder nodes are filled under a temporary name before being moved into place. keptLists and
 * keptFiles persist across calls and are trusted only while a storage tag is unchanged; ahead and
 * aheadNames are filled for one list and cleared by any find.
 */
package org.zalvotix.libreencrypt

import com.google.common.io.BaseEncoding
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import org.cryptomator.cryptolib.api.CryptoException
import org.cryptomator.cryptolib.api.Cryptor
import org.cryptomator.cryptolib.api.CryptorProvider
import org.cryptomator.cryptolib.api.Masterkey

/**
 * A Cryptomator vault on a [Storage], read and written by readable paths.
 *
 * Names that are too long get shortened into `.c9s` folders. What it has
 * just read of folders is remembered by tag, where the [Storage] has them.
 */
class Vault private constructor(
    private val storage: Storage,
    private val base: String,
    private val config: VaultFiles.Config,
    private val masterkey: Masterkey,
    private val cryptor: Cryptor
) : Closeable {
    /** False once it's [close]d, and from that point on it won't answer. */
    var isOpen = true
        /**
         * Only close sets this to false; parts checks it, so every method that takes a path then
         * throws IllegalStateException, and reader's pieces check it themselves.
         */
        private set

    /** The id it was made with. */
    val id: String get() = config.id

    /** The name of its cipher scheme. */
    val cipher: String get() = config.scheme.name

    /** One level of a folder, by readable path, already sorted. */
    @Synchronized
    fun list(folder: String = ""): Listing {
        // An empty folder string splits to no names, so ancestorIds returns just the root id.
        val dir = folderId(parts(folder))
        val contents = contentDir(dir)
        // A missing content folder means a pointer leads nowhere and is reported as damage. The
        // filter keeps only .c9r and .c9s entries, so the id backup and staging folders under NEW
        // or GONE names are never listed.
        val entries = try {
            storage.list(contents)
        } catch (missing: StorageException.NotFound) {
            throw VaultException.Damaged("a folder's content is missing", missing)
        }.filter { it.name != DIR_ID_BACKUP && (it.name.endsWith(C9R) || it.name.endsWith(C9S)) }
        // Batches the storage calls for all folder nodes and long names before the loop, so read
        // below mostly answers from ahead and aheadNames rather than with one call per entry.
        fetchAhead(contents, entries)
        val found = ArrayList<Found>()
        val leftover = ArrayList<Entry>()
        for (entry in entries) {
            // An entry that doesn't decode, or vanishes in the meantime, is set aside rather than
            // failing the whole listing.
            val one = try { read(dir, contents, entry) } catch (_: VaultException.Damaged) { null }
                catch (_: StorageException.NotFound) { null }
            if (one != null) found.add(one) else leftover.add(entry)
        }
        // The batched results belong to this pass only; rescue below moves and deletes nodes, so
        // it must see the storage afresh.
        ahead.clear()
        aheadNames.clear()
        // Each leftover is tried as a misplaced entry, and a rescued name already found isn't
        // added twice. What neither reads nor rescues counts as unread, except hollow folder
        // nodes, which hold nothing to lose.
        var unread = 0
        for (entry in leftover) {
            val rescued = rescue(dir, contents, entry)
            if (rescued != null) {
                if (found.none { it.name == rescued.name }) found.add(rescued)
            } else if (!isDebris(joinPath(contents, entry.name), entry)) unread += 1
        }
        // Files carry their cleartext size; unread tells the caller how many entries couldn't be
        // shown.
        return Listing(found.map { it.node() }.sortedBy { it.name }, unread)
    }

    /** What's at a readable path, without reading it, or null. */
    @Synchronized
    fun stat(path: String): Node? {
        val names = parts(path)
        // The root has no node of its own, so it is answered as an empty-named folder with zero
        // size and time.
        if (names.isEmpty()) return Node("", Kind.FOLDER, 0, 0)
        return try {
            // A missing parent, or a parent that isn't a folder, gives null just like a missing
            // leaf.
            find(folderId(names.dropLast(1)), nfc(names.last()))?.node()
        } catch (_: VaultException.NotFound) {
            null
        } catch (_: VaultException.NotAFolder) {
            null
        }
    }

    /** A file, from that many bytes into it. */
    @Synchronized
    fun read(path: String, offset: Long = 0): InputStream {
        val entry = existing(path)
        // Links are stored like files but hold a target, so they are refused here; Content starts
        // decrypting at the offset.
        if (entry.kind == Kind.FOLDER) throw VaultException.IsAFolder()
        if (entry.kind == Kind.SYMLINK) throw VaultException.Unsupported("this is a link")
        return Content.decrypt(storage, cryptor, entry.payload, offset)
    }

    /** The same one, read in pieces, each its own call. */
    @Synchronized
    fun reader(path: String): VaultReader {
        val entry = existing(path)
        if (entry.kind != Kind.FILE) throw VaultException.IsAFolder()
        // Computed once from the stored size; a negative result is taken as a cut-off file.
        val size = Content.cleartextSize(cryptor, entry.storedSize)
        if (size < 0) throw VaultException.Damaged("a file is cut off")
        // Each piece decrypts afresh from its own offset, using the payload path found now, and
        // refuses once the vault is closed.
        return VaultReader(size) { offset ->
            synchronized(this) {
                if (!isOpen) throw IllegalStateException("the vault is locked")
                Content.decrypt(storage, cryptor, entry.payload, offset)
            }
        }
    }

    /**
     * Writes a new file, under a free name like `name (2)` if that one is
     * already taken.
     */
    @Synchronized
    fun add(path: String, body: (OutputStream) -> Unit): Saved {
        // Names are put in NFC here so the conflict check below compares the same form that write
        // will store.
        val names = parts(path).map(::nfc)
        if (names.isEmpty()) throw VaultException.IsAFolder()
        val folder = names.dropLast(1).joinToString("/")
        val dir = folderId(names.dropLast(1))
        // If the name is already taken, the first free numbered name is picked straight away.
        var leaf = if (find(dir, names.last()) == null) names.last()
        else freeName(dir, names.last(), "")
        // Up to five tries. write never overwrites, so a name taken between freeName and write
        // throws Exists, and the next free name is tried.
        repeat(5) {
            try {
                val written = joinPath(folder, leaf)
                // The third value is true when the file landed under a name other than the one
                // asked for.
                return Saved(written, write(written, body = body), leaf != names.last())
            } catch (_: VaultException.Exists) {
                leaf = freeName(dir, names.last(), "")
            }
        }
        throw VaultException.Exists()
    }

    /** A link's target. */
    @Synchronized
    @Throws(IOException::class)
    fun readLink(path: String): String {
        val entry = existing(path)
        if (entry.kind != Kind.SYMLINK) throw VaultException.Unsupported("this isn't a link")
        // The target is decrypted whole, capped at MAX_LINK bytes by readAll, and read as UTF-8.
        return String(readAll(entry.payload, MAX_LINK), Charsets.UTF_8)
    }

    /**
     * Writes a file. Without [replace] an existing one is left alone.
     *
     * With [ifVersion], only the version with that tag is written over.
     */
    @Synchronized
    @Throws(
        InterruptedIOException::class,
        StorageException.Exists::class, StorageException.Full::class, StorageException.NotEmpty::class,
        StorageException.NotFound::class, StorageException.Refused::class, StorageException.SignIn::class,
        VaultException.BadName::class, VaultException.Changed::class, VaultException.Damaged::class,
        VaultException.Exists::class, VaultException.IsAFolder::class, VaultException.NotAFolder::class,
        VaultException.NotFound::class
    )
    fun write(
        path: String,
        replace: Boolean = false,
        ifVersion: String? = null,
        body: (OutputStream) -> Unit
    ): Node {
        val names = parts(path)
        if (names.isEmpty()) throw VaultException.IsAFolder()
        // Only the new leaf is forced into NFC and checked for length; parent names are resolved
        // by ancestorIds.
        val leaf = newName(names.last())
        val dir = folderId(names.dropLast(1))
        val found = find(dir, leaf)
        // With ifVersion set, a missing file also counts as changed, because its null tag never
        // equals the tag given.
        if (ifVersion != null && found?.tag != ifVersion) throw VaultException.Changed()
        if (found != null) {
            if (found.kind == Kind.FOLDER) throw VaultException.IsAFolder()
            // Without replace nothing is written over, and links never are, even with replace.
            if (!replace || found.kind != Kind.FILE) throw VaultException.Exists()
            val written = try {
                // The storage writes only if the tag is still the one just seen, so a change in
                // between becomes Changed instead of a lost update.
                storage.write(found.payload, Expect.Unchanged(found.tag)) {
                    Content.encrypt(cryptor, it, body)
                }
            } catch (_: StorageException.Changed) {
                throw VaultException.Changed()
            }
            return written(leaf, written)
        }
        // A short name is written straight to its node. Absent turns a race with another writer
        // into Exists.
        val place = place(dir, leaf)
        if (!place.long) {
            // A hollow folder node left at this name is removed first; anything else there stops
            // the write.
            clearLeftover(place)
            val written = try {
                storage.write(place.node, Expect.Absent) { Content.encrypt(cryptor, it, body) }
            } catch (_: StorageException.Changed) {
                throw VaultException.Exists()
            }
            return written(leaf, written)
        }
        // A long name needs a folder holding name.c9s and contents.c9r, so it is built under a
        // staging name and moved in whole.
        build(place) { node ->
            storage.write(joinPath(node, CONTENTS), Expect.Absent) {
                Content.encrypt(cryptor, it, body)
            }
        }
        // Looked up again because build returns nothing; size, time and tag come from the storage.
        return find(dir, leaf)?.node() ?: throw VaultException.NotFound()
    }

    /**
     * Turns the storage entry of a just-written short file into a Node, with the stored size
     * converted to cleartext size.
     */
    private fun written(leaf: String, entry: Entry) =
        Node(leaf, Kind.FILE, Content.cleartextSize(cryptor, entry.size), entry.modified, entry.tag)

    /**
     * Writes a file that may have changed elsewhere in the meantime.
     *
     * If it can, it lands where it was asked to; if not, it is written next
     * to it under a conflict name that tells where it came from, and never
     * over anything.
     */
    @Synchronized
    fun save(path: String, version: String?, from: String, body: (OutputStream) -> Unit): Saved {
        val names = parts(path).map(::nfc)
        if (names.isEmpty()) throw VaultException.IsAFolder()
        val folder = names.dropLast(1).joinToString("/")
        // What stat sees can change before write runs, so each branch below falls through to the
        // conflict path when write finds things different.
        val existing = stat(path)
        if (existing == null) {
            // Nothing there yet: it is written new. If something appears in the meantime, Exists
            // or Changed sends it to a conflict name.
            try {
                return Saved(path, write(path, body = body), false)
            } catch (_: VaultException.Changed) {
            } catch (_: VaultException.Exists) {
            }
        } else {
            try {
                // Something there: it is replaced only when the caller gives the version it
                // started from and the thing is a file. A folder, a link or a null version goes
                // straight to a conflict name.
                if (version != null && existing.kind == Kind.FILE) {
                    return Saved(path, write(path, replace = true, ifVersion = version, body), false)
                }
            } catch (_: VaultException.Changed) {
            } catch (_: VaultException.Exists) {
            }
        }
        val dir = folderId(names.dropLast(1))
        // Five tries, as in add; a conflict name taken in between just means another free name is
        // picked.
        repeat(5) {
            // The label carries from, with slashes and NUL turned into spaces and cut to 40
            // characters. From `laptop/home`, `report.txt` becomes `report (conflict laptop
            // home).txt`, then `report (conflict laptop home 2).txt`.
            val kept = joinPath(folder, freeName(
                dir, names.last(),
                "conflict " + from.replace('/', ' ').replace(Char(0), ' ').take(40)
            ))
            try {
                return Saved(kept, write(kept, body = body), true)
            } catch (_: VaultException.Exists) {
            }
        }
        throw VaultException.Exists()
    }

    /** A folder with a fresh id. One already there is an error. */
    @Synchronized
    fun createFolder(path: String) {
        val names = parts(path)
        // The root always exists, so an empty path is reported as existing.
        if (names.isEmpty()) throw VaultException.Exists()
        val leaf = newName(names.last())
        val dir = folderId(names.dropLast(1))
        if (find(dir, leaf) != null) throw VaultException.Exists()
        // A random UUID becomes the folder's id. Its content folder and encrypted id backup are
        // made before the node that points to them, so the pointer never leads nowhere.
        val fresh = UUID.randomUUID().toString()
        makeContentDir(fresh)
        // The node holds dir.c9r with the id as plain ASCII, and only comes into place once
        // complete, through build.
        build(place(dir, leaf)) { node ->
            storage.write(joinPath(node, DIR_FILE), Expect.Absent) { it.write(fresh.toByteArray(Charsets.US_ASCII)) }
        }
    }

    /**
     * A move or a rename.
     *
     * Only the node of the thing moved changes; a folder's content is
     * stored under its id, so it stays where it is. A folder can't be moved
     * into itself.
     */
    @Synchronized
    fun move(from: String, to: String) {
        val source = parts(from).map(::nfc)
        val target = parts(to).map(::nfc)
        // The root can neither be moved nor be a target; both cases are reported as IntoItself.
        if (source.isEmpty() || target.isEmpty()) throw VaultException.IntoItself()
        // Same path: it is only checked to exist, and nothing moves.
        if (source == target) { existing(from); return }
        val moved = existing(from)
        // Compared name by name after NFC, so moving `a` to `ab` is allowed but moving `a` to
        // `a/b` isn't.
        if (moved.kind == Kind.FOLDER && target.size > source.size &&
            target.subList(0, source.size) == source) throw VaultException.IntoItself()
        val leaf = newName(target.last())
        val dir = folderId(target.dropLast(1))
        // An existing target is never written over.
        if (find(dir, leaf) != null) throw VaultException.Exists()
        relocate(moved, place(dir, leaf))
    }

    private fun relocate(moved: Found, place: Place) {
        // A file's payload moves on its own: into a new long node's contents.c9r, or it becomes
        // the short node itself. An old long node left holding just its name file is tidied.
        if (moved.kind == Kind.FILE) {
            if (place.long) { prepare(place); storage.move(moved.payload, joinPath(place.node, CONTENTS)) }
            else { clearLeftover(place); storage.move(moved.payload, place.node) }
            if (moved.long) tidy(moved.node)
            return
        }
        // Between two short names, a folder or link node moves whole, with its dir.c9r or
        // symlink.c9r inside.
        if (!place.long && !moved.long) { clearLeftover(place); storage.move(moved.node, place.node); return }
        // Otherwise the new node is made, with name.c9s if long, and only the pointer file moves,
        // keeping its own name. The old node is tidied after.
        prepare(place)
        storage.move(moved.payload, joinPath(place.node, moved.payload.substringAfterLast('/')))
        tidy(moved.node)
    }

    /**
     * A folder is first moved aside under a temporary name and its node
     * removed, then its content is emptied, down through its subfolders.
     */
    @Synchronized
    fun delete(path: String) {
        val names = parts(path)
        if (names.isEmpty()) throw VaultException.IntoItself()
        // All ancestor ids go into purge's keep set, so purge never walks back up into one of
        // them, whatever the pointers say.
        val owner = ancestorIds(names.dropLast(1))
        val found = find(owner.last(), nfc(names.last()))
            ?: throw VaultException.NotFound()
        // Only a short file has its payload equal to its node, and it goes in one delete.
        if (found.payload == found.node) {
            storage.delete(found.node)
            return
        }
        // A folder whose pointer can't be read is still removed from its name; only its content
        // then stays behind.
        val id = if (found.kind == Kind.FOLDER) try { readId(found) } catch (_: VaultException.Damaged) { null } else null
        // The node is first moved to a GONE name, so it leaves its real name in one step. list
        // never shows it, because it doesn't end in .c9r.
        val gone = joinPath(found.node.substringBeforeLast('/'), GONE + UUID.randomUUID())
        storage.move(found.node, gone)
        discard(gone)
        // The content is purged only after the node is gone from view.
        if (id != null) purge(id, owner.toHashSet())
    }

    private fun purge(id: String, keep: MutableSet<String>) {
        // keep holds the ids already visited and those above. A repeated id returns at once, which
        // stops pointer loops and stops two folders that share an id from being purged twice.
        if (!keep.add(id)) return
        val contents = contentDir(id)
        // No content folder means there is nothing to purge.
        val entries = try {
            storage.list(contents)
        } catch (_: StorageException.NotFound) {
            return
        }
        for (entry in entries) when {
            // The id backup is left until the folder is otherwise empty.
            entry.name == DIR_ID_BACKUP -> {}
            // Staging and GONE folders left by an interrupted step are discarded.
            entry.isDirectory && (entry.name.startsWith(NEW) || entry.name.startsWith(GONE)) ->
                discard(joinPath(contents, entry.name))
            entry.name.endsWith(C9R) || entry.name.endsWith(C9S) -> {
                // Names are decrypted with this folder's id; an entry that doesn't decode is
                // removed only if it is hollow.
                val one = try { read(id, contents, entry) } catch (_: VaultException.Damaged) { null }
                if (one == null) {
                    if (isDebris(joinPath(contents, entry.name), entry)) tidy(joinPath(contents, entry.name))
                    continue
                }
                // Depth first: a subfolder's pointer and node go before its own content. One whose
                // id can't be read is skipped and left in place.
                if (one.kind == Kind.FOLDER) {
                    val inside = try { readId(one) } catch (_: VaultException.Damaged) { continue }
                    storage.delete(one.payload)
                    tidy(one.node)
                    purge(inside, keep)
                } else {
                    storage.delete(one.payload)
                    if (one.long) tidy(one.node)
                }
            }
        }
        // The content folder is removed only once nothing but the id backup remains; otherwise it
        // stays with whatever couldn't be removed.
        if (storage.list(contents).all { it.name == DIR_ID_BACKUP }) {
            storage.delete(joinPath(contents, DIR_ID_BACKUP))
            tidy(contents)
        }
    }

    /** Forgets what it remembered and destroys its keys. */
    @Synchronized
    override fun close() {
        // A second close does nothing.
        if (!isOpen) return
        isOpen = false
        // The remembered listings, names and folder ids go along with the keys.
        keptLists.clear()
        keptFiles.clear()
        ahead.clear()
        aheadNames.clear()
        cryptor.destroy()
        masterkey.destroy()
    }

    /**
     * One item as found on the storage. node is its entry in the content folder, and payload is
     * the file holding its data or pointer (the node itself for a short file). long marks a .c9s
     * node. Size, time and tag are the payload's.
     */
    private inner class Found(
        val name: String,
        val kind: Kind,
        val node: String,
        val payload: String,
        val long: Boolean,
        val storedSize: Long,
        val modified: Long,
        val tag: String
    ) {
        /**
         * Folders and links get size 0; files get their cleartext size.
         */
        fun node() = Node(
            name,
            kind,
            if (kind == Kind.FILE) Content.cleartextSize(cryptor, storedSize) else 0,
            modified,
            tag
        )
    }

    /** Where a cleartext name goes, and its full encrypted name. */
    private class Place(val node: String, val long: Boolean, val longName: String)

    /**
     * What it last saw inside folder nodes, with the tag they had then, so
     * the next look at an unchanged one is free.
     */
    private val keptLists = HashMap<String, Pair<String, List<Entry>>>()

    /** Small files (long names, folder ids) as read, with the tag they had then. */
    private val keptFiles = HashMap<String, Pair<String, ByteArray>>()

    /**
     * Filled at the start of one [list], so each entry's folder node has
     * already been looked into when it is read.
     */
    private val ahead = HashMap<String, List<Entry>>()

    /**
     * Long-name files read in the same batch, keyed by the name file's path; longName takes them
     * from here before reading one on its own.
     */
    private val aheadNames = HashMap<String, ByteArray>()

    companion object {
        /**
         * Byte limit when reading pointer files to compare them in rescue.
         */
        private const val MAX_POINTER = 64 * 1024

        /**
         * Byte limit when reading one name.c9s.
         */
        private const val MAX_NAME_FILE = 8 * 1024

        /**
         * Cap on a decrypted link target: 32767 bytes.
         */
        private const val MAX_LINK = Short.MAX_VALUE.toInt()
        /**
         * Byte limit when reading a folder id; a UUID in text form is 36 characters.
         */
        private const val MAX_ID = 36

        /**
         * Limit in UTF-8 bytes for new names, also kept by freeName.
         */
        private const val MAX_NAME = 255
        private const val ROOT_ID = ""
        /**
         * Top folder of all content folders, under base.
         */
        private const val DATA = "d"
        private const val C9R = ".c9r"
        private const val C9S = ".c9s"
        private const val CONTENTS = "contents.c9r"
        private const val DIR_FILE = "dir.c9r"
        private const val LINK_FILE = "symlink.c9r"
        private const val NAME_FILE = "name.c9s"

        /**
         * An encrypted copy of a folder's own id inside its content folder. list skips it, and
         * purge removes it last.
         */
        private const val DIR_ID_BACKUP = "dirid.c9r"

        /** Temporary names, so a crash part way through leaves nothing half done under a real name. */
        private const val NEW = ".libreencrypt-new-"
        private const val GONE = ".libreencrypt-gone-"

        /** What an encrypted name looks like, to find one inside a renamed entry. */
        private val ENCRYPTED = Regex("[A-Za-z0-9_-]{22,}={0,2}")

        /** True if this looks like a vault rather than just a folder. Doesn't tell whether it can be opened. */
        fun isVault(storage: Storage, base: String = ""): Boolean =
            listOf(VaultFiles.CONFIG, VaultFiles.MASTERKEY).any {
                // Either file is enough, as long as it is a file and not a folder.
                storage.stat(joinPath(base, it))?.isDirectory == false
            }

        /** Unlocks an existing vault with its password. */
        fun open(
            storage: Storage,
            password: CharSequence,
            base: String = "",
            random: SecureRandom = SecureRandom()
        ): Vault {
            // Unlocking checks the password and yields the config and masterkey; the cryptor is
            // made for whatever scheme the config names.
            val unlocked = VaultFiles.unlock(storage, base, password, random)
            val cryptor = CryptorProvider.forScheme(unlocked.config.scheme).provide(unlocked.masterkey, random)
            val vault = Vault(storage, base, unlocked.config, unlocked.masterkey, cryptor)
            // The backup runs only after unlocking and making the cryptor have both worked.
            VaultFiles.backUp(storage, base)
            return vault
        }

        /**
         * A brand new vault.
         *
         * Always SIV_GCM. Won't write into a folder that isn't empty.
         */
        fun create(
            storage: Storage,
            password: CharSequence,
            base: String = "",
            random: SecureRandom = SecureRandom(),
            id: String = UUID.randomUUID().toString()
        ): Vault {
            // An empty password is refused before anything is written.
            require(password.isNotEmpty()) { "a vault needs a password" }
            storage.mkdirs(base)
            // base is made if needed and must then be empty, so an existing vault or other files
            // are never written over.
            if (storage.list(base).isNotEmpty()) throw VaultException.Exists()
            val masterkey = Masterkey.generate(random)
            // Tells finally whether the returned Vault now owns the masterkey; any failure before
            // that destroys the key.
            var handedOver = false
            try {
                val cryptor = CryptorProvider.forScheme(CryptorProvider.Scheme.SIV_GCM).provide(masterkey, random)
                // The root's content folder first, then the files that describe the vault.
                Vault(storage, base, VaultFiles.Config("", CryptorProvider.Scheme.SIV_GCM, VaultFiles.THRESHOLD), masterkey, cryptor).makeContentDir("")
                // The config and masterkey files are written only after the root content folder
                // exists.
                val config = VaultFiles.create(storage, base, password, masterkey, random, id)
                VaultFiles.backUp(storage, base)
                handedOver = true
                return Vault(storage, base, config, masterkey, cryptor)
            } finally {
                if (!handedOver) masterkey.destroy()
            }
        }
    }

    private fun find(dir: String, name: String): Found? {
        // Any direct lookup drops what list fetched ahead, because those results may now be stale.
        ahead.clear()
        aheadNames.clear()
        // The name is encrypted with the folder id to find its exact node, so no listing is
        // needed; a name that isn't there gives null.
        val place = place(dir, name)
        val entry = storage.stat(place.node) ?: return null
        return examine(name, place.node, place.long, entry)
    }

    /** An entry of a content folder, decrypted, or null if it isn't a well-formed one. */
    private fun read(dir: String, contents: String, entry: Entry): Found? {
        val node = joinPath(contents, entry.name)
        val long = entry.name.endsWith(C9S)
        val leaf = if (long) {
            // A .c9s entry must be a folder whose name file holds a .c9r name that hashes back to
            // this very node name; anything else isn't well formed here.
            if (!entry.isDirectory) return null
            longName(node, entry)?.takeIf { it.endsWith(C9R) && shortened(it) == entry.name } ?: return null
        } else entry.name
        // The folder id goes in as associated data, so a name encrypted for another folder fails
        // here, and such misplaced entries end up in rescue.
        val name = decrypt(dir, leaf.removeSuffix(C9R)) ?: return null
        return examine(name, node, long, entry)
    }

    /** The cleartext name, or null. */
    private fun decrypt(dir: String, encrypted: String): String? {
        // Bad base64 and a failed check both give null rather than an error. A name that decrypts
        // but isn't usable gives null too.
        val name = try {
            cryptor.fileNameCryptor()
                .decryptFilename(BaseEncoding.base64Url(), encrypted, dir.toByteArray(Charsets.UTF_8))
        } catch (_: CryptoException) {
            return null
        } catch (_: IllegalArgumentException) {
            return null
        }
        return name.takeIf(::usable)
    }

    /**
     * An entry that doesn't read where it is but still holds an encrypted
     * name, moved back to where that name belongs; null if it has none.
     */
    private fun rescue(dir: String, contents: String, entry: Entry): Found? = try {
        // For a .c9s folder, a name file whose hash doesn't match this node means the node was
        // renamed. For a .c9r entry, each run that looks like an encrypted name, other than the
        // whole name, is tried.
        val node = joinPath(contents, entry.name)
        val long = entry.name.endsWith(C9S)
        val name = if (long) {
            val real = if (entry.isDirectory) longName(node, entry) else null
            real?.takeIf { it.endsWith(C9R) && shortened(it) != entry.name }?.let {
                decrypt(dir, it.removeSuffix(C9R))
            }
        } else {
            // An entry named `<encrypted> (1).c9r` yields the run `<encrypted>`, which is
            // decrypted with this folder's id.
            ENCRYPTED.findAll(entry.name.removeSuffix(C9R))
                .filter { it.value + C9R != entry.name }
                .mapNotNull { decrypt(dir, it.value) }
                .firstOrNull()
        }
        val recovered = if (name == null) null else examine(name, node, long, entry)
        // Where the name is free the entry moves there; where the same folder or link already
        // stands, the copy is dropped; otherwise it lands under a conflict name.
        recovered?.let { extra ->
            val other = find(dir, extra.name)
            when {
                other == null -> {
                    relocate(extra, place(dir, extra.name))
                    find(dir, extra.name)
                }
                // Folders and links count as the same when their pointer files hold the same
                // bytes. Files are never judged equal, so both are always kept.
                extra.kind != Kind.FILE && other.kind == extra.kind &&
                    pointer(other).contentEquals(pointer(extra)) -> {
                    // The same folder or link twice: the copy goes, the one in place stays.
                    storage.delete(extra.payload)
                    tidy(extra.node)
                    other
                }
                else -> {
                    val kept = freeName(dir, extra.name, "conflict")
                    relocate(extra, place(dir, kept))
                    find(dir, kept)
                }
            }
        }
    } catch (_: IOException) {
        null
    }

    private fun pointer(found: Found) = storage.readSmall(found.payload, MAX_POINTER)

    /** `picture (2).jpg`, then `picture (3).jpg`. */
    private fun freeName(dir: String, name: String, label: String): String {
        // A dot marks an extension only if it isn't the first character and is at most 12
        // characters from the end, dot included. `archive.tar.gz` splits into `archive.tar` and
        // `.gz`, while `.bashrc` has no extension.
        val cut = name.lastIndexOf('.').let { if (it > 0 && name.length - it <= 12) it else name.length }
        val base = name.substring(0, cut)
        val rest = name.substring(cut)
        for (number in 1 until 1000) {
            // With no label, numbering starts at (2), because number 1 gives 2. With a label, the
            // first mark is just the label and later ones add the number: ` (conflict)`, `
            // (conflict 2)`.
            val mark = if (label.isEmpty()) " (${number + 1})" else " ($label${if (number == 1) "" else " $number"})"
            // Shrunk until it fits, so the result never outgrows the name limit.
            var fitted = base
            while (fitted.isNotEmpty() &&
                (fitted + mark + rest).toByteArray(Charsets.UTF_8).size > MAX_NAME
            ) {
                // A trailing surrogate pair is dropped whole, so a cut never splits a character.
                fitted = fitted.dropLast(if (fitted.length > 1 && fitted.last().isLowSurrogate()) 2 else 1)
            }
            val candidate = fitted + mark + rest
            if (find(dir, candidate) == null) return candidate
        }
        // Gives up after 999 tries.
        throw VaultException.Exists()
    }

    /**
     * A hollow folder node: nothing in it but perhaps a name file, nothing
     * to lose.
     */
    private fun isDebris(node: String, entry: Entry): Boolean =
        entry.isDirectory && (children(node, entry) ?: emptyList()).all {
            // A node that is gone counts as empty, so it is debris too; a plain file never is.
            it.name == NAME_FILE && !it.isDirectory
        }

    private fun examine(name: String, node: String, long: Boolean, entry: Entry): Found? {
        // A plain-file entry can only be a short file; a .c9s name that is a file is not well
        // formed.
        if (!entry.isDirectory) {
            return if (long) null
            else Found(name, Kind.FILE, node, node, false, entry.size, entry.modified, entry.tag)
        }
        val children = children(node, entry) ?: return null
        // Checked in this order, so a node holding both dir.c9r and contents.c9r is taken as a
        // folder.
        for ((payload, kind) in listOf(
            DIR_FILE to Kind.FOLDER,
            LINK_FILE to Kind.SYMLINK,
            CONTENTS to Kind.FILE
        )) {
            // contents.c9r counts only in a long node, because a short file is the .c9r entry
            // itself.
            if (kind == Kind.FILE && !long) continue
            val item = children.firstOrNull { it.name == payload && !it.isDirectory }
            if (item != null) return Found(
                name, kind, node, joinPath(node, payload), long,
                item.size, item.modified, item.tag
            )
        }
        return null
    }

    /** What's inside a folder node, or null if it's gone. */
    private fun children(node: String, entry: Entry): List<Entry>? {
        // A remembered listing is used only while the node's tag is unchanged; after that comes
        // the batch from list, and last a single storage call.
        keptLists[node]?.let { remembered ->
            if (remembered.first == entry.tag) return remembered.second
        }
        ahead[node]?.let { return it }
        val inside = try {
            storage.list(node)
        } catch (_: StorageException.NotFound) {
            return null
        }
        keep(node, entry, inside)
        return inside
    }

    /**
     * Remembers a folder node's entries, only where the storage tags folders
     * and only for folder and link nodes.
     */
    private fun keep(node: String, entry: Entry, inside: List<Entry>) {
        if (!storage.folderTags) return
        if (inside.any { it.name == DIR_FILE || it.name == LINK_FILE }) {
            keptLists[node] = entry.tag to inside
        }
    }

    private fun longName(node: String, entry: Entry): String? {
        val file = joinPath(node, NAME_FILE)
        // The name file's entry comes from the node's listing, so its tag can be checked against
        // the remembered bytes without reading the file.
        val item = children(node, entry)?.firstOrNull { it.name == NAME_FILE && !it.isDirectory }
            ?: return null
        keptFiles[file]?.let { known ->
            if (known.first == item.tag) return String(known.second, Charsets.UTF_8)
        }
        // Then the batch from list, then a single read; a missing file gives null.
        val read = aheadNames[file] ?: storage.readOrNull(file, MAX_NAME_FILE) ?: return null
        keptFiles[file] = item.tag to read
        return String(read, Charsets.UTF_8)
    }

    /** Two rounds, each asking for everything not already known at once. */
    private fun fetchAhead(contents: String, entries: List<Entry>) {
        ahead.clear()
        aheadNames.clear()
        // Only folder nodes whose listing isn't remembered under their current tag are listed, all
        // in one listEach call whose results come back in the order of nodes.
        val folders = entries.filter { e ->
            e.isDirectory && keptLists[joinPath(contents, e.name)]?.first != e.tag
        }
        val nodes = folders.map { joinPath(contents, it.name) }
        storage.listEach(nodes).forEachIndexed { i, inside ->
            if (inside != null) {
                ahead[nodes[i]] = inside
                // Listings fetched in a batch are remembered just like single ones.
                keep(nodes[i], folders[i], inside)
            }
        }
        // Then the long names that aren't known yet.
        val names = ArrayList<String>()
        for (e in entries) {
            if (!e.isDirectory || !e.name.endsWith(C9S)) continue
            val node = joinPath(contents, e.name)
            // Only where the node's listing is known from this batch or from memory, and only when
            // the name file's tag differs from the remembered one.
            val inside = ahead[node] ?: keptLists[node]?.second ?: continue
            val item = inside.firstOrNull { it.name == NAME_FILE } ?: continue
            if (keptFiles[joinPath(node, NAME_FILE)]?.first != item.tag) {
                names.add(joinPath(node, NAME_FILE))
            }
        }
        storage.readEach(names, MAX_NAME_FILE).forEachIndexed { i, bytes ->
            if (bytes != null) aheadNames[names[i]] = bytes
        }
    }

    private fun existing(path: String): Found {
        val names = parts(path)
        if (names.isEmpty()) throw VaultException.IsAFolder()
        // Parents are normalized inside ancestorIds and the leaf here, so a path typed in another
        // Unicode form still finds the item.
        return find(folderId(names.dropLast(1)), nfc(names.last())) ?: throw VaultException.NotFound()
    }

    /**
     * Only the last id is wanted, but every level still costs one lookup and one pointer read.
     */
    private fun folderId(names: List<String>) = ancestorIds(names).last()

    /** The ids of the root and of each folder on the way down, the last one too. */
    private fun ancestorIds(names: List<String>): List<String> {
        val ids = arrayListOf(ROOT_ID)
        for (name in names) {
            // Each name on the way must be a folder; a file or a link in the middle gives
            // NotAFolder.
            val found = find(ids.last(), nfc(name)) ?: throw VaultException.NotFound()
            if (found.kind != Kind.FOLDER) throw VaultException.NotAFolder()
            ids.add(readId(found))
        }
        return ids
    }

    private fun readId(folder: Found): String {
        // A remembered id is used only while the pointer's tag is unchanged.
        val known = keptFiles[folder.payload]?.takeIf { it.first == folder.tag }?.second
        val read = known ?: storage.readSmall(folder.payload, MAX_ID)
        val id = String(read, Charsets.UTF_8)
        if (id.isEmpty()) throw VaultException.Damaged("a folder pointer is empty")
        // Remembered only where the storage tags folders.
        if (storage.folderTags) keptFiles[folder.payload] = folder.tag to read
        return id
    }

    private fun contentDir(id: String): String {
        // The hashed id becomes `d/<first two characters>/<rest>` under base. The same id always
        // gives the same folder, so content stays put when its node moves.
        val hash = cryptor.fileNameCryptor().hashDirectoryId(id)
        return joinPath(base, "$DATA/${hash.substring(0, 2)}/${hash.substring(2)}")
    }

    // Names over the shortening threshold go into a .c9s folder named by their hash.
    private fun place(dir: String, name: String): Place {
        val encrypted = cryptor.fileNameCryptor()
            .encryptFilename(BaseEncoding.base64Url(), name, dir.toByteArray(Charsets.UTF_8)) + C9R
        // The encrypted name, .c9r included, is measured against the config's threshold: at or
        // under it stays short, above it goes into a .c9s node.
        return if (encrypted.length <= config.shorteningThreshold) {
            Place(joinPath(contentDir(dir), encrypted), false, encrypted)
        } else {
            Place(joinPath(contentDir(dir), shortened(encrypted)), true, encrypted)
        }
    }

    /** The `.c9s` node name for a long encrypted name: its SHA-1, base64url. */
    private fun shortened(longName: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(longName.toByteArray(Charsets.UTF_8))
        return BaseEncoding.base64Url().encode(digest) + C9S
    }

    private fun makeContentDir(id: String) {
        val contents = contentDir(id)
        storage.mkdirs(contents)
        // Written with Absent, so making the same content folder twice fails rather than
        // overwriting the backup.
        storage.write(joinPath(contents, DIR_ID_BACKUP), Expect.Absent) { out ->
            Content.encrypt(cryptor, out) { it.write(id.toByteArray(Charsets.US_ASCII)) }
        }
    }

    /**
     * A folder node, filled under a temporary name and then moved into
     * place, so nothing half written ever shows under the real name.
     */
    private fun build(place: Place, fill: (String) -> Unit) {
        // A hollow node at the name is cleared first; anything else there stops the build.
        clearLeftover(place)
        val staging = joinPath(place.node.substringBeforeLast('/'), NEW + UUID.randomUUID())
        storage.mkdir(staging)
        try {
            // For a long name, the name file goes in before the payload.
            if (place.long) writeName(staging, place)
            fill(staging)
            try {
                // If another node took the name in the meantime, the move shows it as Exists.
                storage.move(staging, place.node)
            } catch (_: StorageException.Exists) {
                throw VaultException.Exists()
            }
        } catch (firstError: Throwable) {
            // Cleaned up if it can be; the first error is the one thrown.
            try {
                discard(staging)
            } catch (_: IOException) {
            }
            throw firstError
        }
    }

    /**
     * Removes a node and the files a node can hold.
     *
     * Only those known files: anything else keeps the folder where it is.
     */
    private fun discard(node: String) {
        if (storage.stat(node) == null) return
        // Only these four names are deleted, so any other file in the node makes the final delete
        // fail and keeps the folder.
        listOf(DIR_FILE, LINK_FILE, CONTENTS, NAME_FILE).forEach { storage.delete(joinPath(node, it)) }
        try {
            storage.delete(node)
        } catch (_: StorageException.NotEmpty) {
            // Something else is in it; it's left alone.
        }
    }

    private fun writeName(node: String, place: Place) {
        // The full encrypted name, stored as plain UTF-8 text.
        storage.write(joinPath(node, NAME_FILE), Expect.Absent) { it.write(place.longName.toByteArray(Charsets.UTF_8)) }
    }

    /**
     * Used by relocate, where the payload is moved in afterwards, so the node is made directly
     * rather than through build.
     */
    private fun prepare(place: Place) {
        clearLeftover(place)
        storage.mkdir(place.node)
        if (place.long) writeName(place.node, place)
    }

    /**
     * Clears a hollow folder node out of the way of a name; anything else
     * there is an error.
     */
    private fun clearLeftover(place: Place) {
        val entry = storage.stat(place.node) ?: return
        // A file at the name is a real item; a folder is tidied, and if it is still there it held
        // more than a name file.
        if (!entry.isDirectory) throw VaultException.Exists()
        tidy(place.node)
        if (storage.stat(place.node) != null) {
            throw VaultException.Damaged("something unknown is in the way of that name")
        }
    }

    /** Removes a folder node that holds nothing but perhaps its name file. */
    private fun tidy(node: String) {
        val entry = storage.stat(node) ?: return
        if (!entry.isDirectory) return
        // Anything besides a name file, even a subfolder, keeps the node.
        if (storage.list(node).any { it.name != NAME_FILE || it.isDirectory }) return
        storage.delete(joinPath(node, NAME_FILE))
        try {
            // NotEmpty here means something arrived in between, and the node is left alone.
            storage.delete(node)
        } catch (_: StorageException.NotEmpty) {
        }
    }

    private fun readAll(path: String, limit: Int): ByteArray =
        Content.decrypt(storage, cryptor, path, 0).use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
                // Checked after each chunk, so at most the limit plus one buffer is held before it
                // stops.
                if (out.size() > limit) throw VaultException.Damaged("a link is far too long")
            }
            out.toByteArray()
        }

    private fun parts(path: String): List<String> {
        // Every public method that takes a path starts here, so this is where a closed vault is
        // refused.
        check(isOpen) { "the vault is locked" }
        // Empty pieces are dropped, so `/a//b/` is `a/b`, and an empty path or `/` is the root.
        val names = path.split('/').filter { it.isNotEmpty() }
        // `.` and `..` are refused rather than resolved.
        if (names.any { !usable(it) }) throw VaultException.BadName()
        return names
    }

    /** Names are compared in NFC, so the same name typed on different systems is the same name. */
    private fun nfc(name: String): String = VaultFiles.nfc(name).toString()

    /** A name for something new: NFC, usable, and at most 255 bytes in UTF-8. */
    private fun newName(name: String): String {
        val fixed = nfc(name)
        // The length is checked after NFC, since normalizing can change the byte count.
        if (!usable(fixed) || fixed.toByteArray(Charsets.UTF_8).size > MAX_NAME) {
            throw VaultException.BadName()
        }
        return fixed
    }

    private fun usable(name: String) =
        name.isNotEmpty() && name != "." && name != ".." &&
            name.indexOf('/') < 0 && name.indexOf('\u0000') < 0
}
