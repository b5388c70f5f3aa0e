/*
 * Declares what a vault store offers over slash-separated paths: listing, stat, streamed reads,
 * conditional writes, folders, moves and deletes. Failures come as StorageException subclasses.
 * The default batch methods listEach and readEach just loop over list and readOrNull. Along the
 * way they turn NotFound into null, and for readEach an over-limit file too, while any other error
 * stops the batch.
 *
 * Helpers built only from Storage's own methods: a size-capped whole-file read, a null-on-absence
 * wrapper around it, path joining, and creating a folder path one level at a time.
 */
package org.zalvotix.libreencrypt

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream

/**
 * Where vault files live.
 *
 * It is deliberately small: it moves bytes and knows nothing about keys or
 * encryption.
 */
interface Storage {

    /** Whether this store marks folders explicitly. False unless a store says so. */
    val folderTags: Boolean
        get() = false

    /** The contents of the folder at [path]. Throws [StorageException.NotFound]. */
    fun list(path: String): List<Entry>

    /**
     * [list] for each of [paths], one entry to one folder. A folder that is
     * not there is null.
     */
    fun listEach(paths: List<String>): List<List<Entry>?> =
        paths.map { path ->
            try {
                list(path)
            } catch (gone: StorageException.NotFound) {
                // Null keeps the result aligned one-to-one with paths.
                null
            }
        }

    /** What is at [path], or null when there is nothing there. */
    fun stat(path: String): Entry?

    /**
     * [readSmall] for each of [paths], one result to one path and in the same
     * order. A file that is not there, or is larger than [limit], is null, as
     * with [readOrNull].
     */
    fun readEach(paths: List<String>, limit: Int): List<ByteArray?> =
        paths.map { path -> readOrNull(path, limit) }

    /** The file at [path]. Throws [StorageException.NotFound]. */
    @Throws(
        InterruptedIOException::class,
        StorageException.Full::class,
        StorageException.NotFound::class,
        StorageException.Refused::class,
        StorageException.SignIn::class,
    )
    fun open(path: String, offset: Long = 0): InputStream

    /**
     * Replaces the file at [path], as long as [expect] still holds. The
     * contents are written by [body] into the given stream.
     */
    fun write(path: String, expect: Expect, body: (OutputStream) -> Unit): Entry

    /**
     * mkdirs relies on this throwing Exists when something is already at the path.
     */
    @Throws(
        InterruptedIOException::class,
        StorageException.Exists::class,
        StorageException.Full::class,
        StorageException.NotFound::class,
        StorageException.Refused::class,
        StorageException.SignIn::class,
    )
    fun mkdir(path: String)

    @Throws(
        InterruptedIOException::class,
        StorageException.Exists::class,
        StorageException.Full::class,
        StorageException.NotFound::class,
        StorageException.Refused::class,
        StorageException.SignIn::class,
    )
    fun move(from: String, to: String)

    /**
     * Deletes a file or an empty folder. Unlike mkdir and move, NotFound is not among the declared
     * failures here.
     */
    @Throws(
        InterruptedIOException::class,
        StorageException.Full::class,
        StorageException.NotEmpty::class,
        StorageException.Refused::class,
        StorageException.SignIn::class,
    )
    fun delete(path: String)
}

/** [readSmall], or null when the file is not there. */
fun Storage.readOrNull(path: String, limit: Int): ByteArray? =
    try {
        readSmall(path, limit)
    } catch (_: StorageException.NotFound) {
        null
    } catch (_: VaultException.Damaged) {
        // Too large to read is treated the same as absent.
        null
    }

/**
 * An empty parent stands for the root: ("", "a") gives "a" and ("a", "b") gives "a/b".
 */
fun joinPath(parent: String, name: String): String =
    if (parent.isEmpty()) name else "$parent/$name"

/** [Storage.mkdir] for every part of [path], skipping parts that are already folders. */
@Throws(
    InterruptedIOException::class,
    StorageException.Exists::class,
    StorageException.Full::class,
    StorageException.NotFound::class,
    StorageException.Refused::class,
    StorageException.SignIn::class,
)
fun Storage.mkdirs(path: String) {
    var done = ""
    // Empty parts are dropped, so "/a//b/" creates "a" and then "a/b".
    path.split('/').filter { it.isNotEmpty() }.forEach { name ->
        done = joinPath(done, name)
        val entry = stat(done)
        // An existing folder is skipped; a file there falls through to mkdir, whose Exists is then
        // rethrown.
        if (entry?.isDirectory == true) return@forEach
        try {
            mkdir(done)
        } catch (bad: StorageException.Exists) {
            // Fine if a folder appeared there in the meantime.
            if (stat(done)?.isDirectory != true) throw bad
        }
    }
}

@Throws(StorageException.NotFound::class, VaultException.Damaged::class)
fun Storage.readSmall(path: String, limit: Int): ByteArray =
    open(path).use { input ->
        val buffer = ByteArrayOutputStream()
        val block = ByteArray(4096)
        while (true) {
            val n = input.read(block)
            if (n < 0) break
            // Checked after each chunk, so up to 4095 bytes past limit may be buffered before it
            // throws; a file of exactly limit bytes is returned.
            buffer.write(block, 0, n)
            // Enough to know the caller was wrong about how large this is.
            if (buffer.size() > limit) {
                throw VaultException.Damaged("a vault file is far too large")
            }
        }
        buffer.toByteArray()
    }
