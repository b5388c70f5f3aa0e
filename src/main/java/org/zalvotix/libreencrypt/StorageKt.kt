/*
 * Helpers built only from Storage's own methods: a size-capped whole-file read, a null-on-absence
 * wrapper around it, path joining, and creating a folder path one level at a time.
 */
@file:JvmName("StorageKt")

package org.zalvotix.libreencrypt

import java.io.ByteArrayOutputStream
import java.io.InterruptedIOException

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
