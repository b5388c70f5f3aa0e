/*
 * Declares what a vault store offers over slash-separated paths: listing, stat, streamed reads,
 * conditional writes, folders, moves and deletes. Failures come as StorageException subclasses.
 * The default batch methods listEach and readEach just loop over list and readOrNull. Along the
 * way they turn NotFound into null, and for readEach an over-limit file too, while any other error
 * stops the batch.
 */
package org.zalvotix.libreencrypt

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

    /** Deletes a file or an empty folder. */
    @Throws(
        InterruptedIOException::class,
        StorageException.Full::class,
        StorageException.NotEmpty::class,
        StorageException.Refused::class,
        StorageException.SignIn::class,
    )
    /**
     * Unlike mkdir and move, NotFound is not among the declared failures here.
     */
    fun delete(path: String)
}
