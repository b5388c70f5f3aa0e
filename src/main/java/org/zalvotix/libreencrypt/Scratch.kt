/*
 * Gives a random-access byte file of any size, backed by an encrypted temporary file, with only
 * one 64 KiB piece decrypted in memory at a time. Each public read, write or truncate is split
 * into per-piece steps. load pulls the needed piece into block, first sealing the previous piece
 * if it is dirty. store seals a piece again with a fresh IV and its piece number as associated
 * data. The stored bit set records which pieces exist on disk; a piece not in it reads as zeros,
 * so gaps left by writing past the end cost nothing. All public methods are synchronized because
 * block, number, dirty and the single cipher are shared state.
 */
package org.zalvotix.libreencrypt

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.BitSet

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import kotlin.math.max
import kotlin.math.min

/**
 * Lets a vault file be edited without holding it all in memory, while still
 * leaving nothing readable on the device.
 *
 * It behaves like a byte array you can read from and write to at any offset.
 * What it holds in RAM is only one block, 64 KiB.
 *
 * The file is kept in pieces, each encrypted on its own with AES-GCM under a
 * fresh random IV. Each piece is bound to its position, so a piece that was
 * moved or changed is refused when it is read back.
 *
 * The key lives only in memory and is never written down, so the temporary
 * file on disk cannot be read without this object.
 */
class Scratch(folder: File) : Closeable {

    /** Did anything change since the last [unchanged] call. */
    var changed = false
        private set

    /** Whole file size, in bytes. */
    var size = 0L
        private set

    /** Where the encrypted pieces are kept. Only for this session. */
    private val file = File.createTempFile("work-", ".enc", folder.also { it.mkdirs() })
    /**
     * Piece n occupies bytes n*65564 up to n*65564+65563 here: a 12-byte IV, 65536 ciphertext
     * bytes and a 16-byte tag.
     */
    private val disk = RandomAccessFile(file, "rw")

    private val random = SecureRandom()

    /** The only encryption key. Held only in memory, never written to disk. */
    private val key: SecretKey =
        KeyGenerator.getInstance("AES").apply { init(256, random) }.generateKey()

    /**
     * One instance serves every piece and is re-initialised before each seal or open, so it is
     * only used from inside the synchronized methods.
     */
    private val cipher =
        Cipher.getInstance("AES/GCM/NoPadding")

    /** Which pieces have ever been written. */
    private val stored = BitSet()

    /** The one piece held in memory. [number] says which. */
    private val block = ByteArray(BLOCK)
    /**
     * -1 matches no piece, so the first load always reads or zeros.
     */
    private var number = -1L
    /**
     * Set once block differs from what is on disk for number; store writes only then.
     */
    private var dirty = false

    private var closed = false

    /**
     * Resets only the flag; size and contents stay as they are.
     */
    @Synchronized
    fun unchanged() { changed = false }

    /**
     * Copies whatever is available into [into] from this position, and returns
     * how much it put in. Asking past the end gives back zero.
     */
    @Synchronized
    fun read(offset: Long, into: ByteArray, at: Int = 0, length: Int = into.size - at): Int {
        // After close this throws IllegalStateException, as write and truncate do.
        open()
        // Clips the request at the end: size 1000, offset 800 and length 500 give 200; an offset
        // at or past size gives 0 and the loop is skipped.
        val available = min(length.toLong(), max(0L, size - offset)).toInt()
        var done = 0
        while (done < available) {
            // Offset 70000 lands in piece 1 at start 4464, since 70000 - 65536 = 4464; n stops at
            // the piece boundary so the next turn moves to the following piece.
            val unit = (offset + done) / BLOCK
            val start = ((offset + done) % BLOCK).toInt()
            load(unit)
            val n = min(available - done, BLOCK - start)
            System.arraycopy(block, start, into, at + done, n)
            done += n
        }
        return done
    }

    /** Writes [length] bytes from [from] at [offset], growing the file if needed. */
    @Synchronized
    fun write(offset: Long, from: ByteArray, at: Int = 0, length: Int = from.size - at) {
        open()
        require(offset >= 0)
        var done = 0
        while (done < length) {
            val unit = (offset + done) / BLOCK
            val start = ((offset + done) % BLOCK).toInt()
            // Loading before copying keeps the piece's bytes outside the written range, so a
            // partial write does not wipe its neighbours.
            load(unit)
            val n = min(length - done, BLOCK - start)
            System.arraycopy(from, at + done, block, start, n)
            dirty = true
            done += n
        }
        // A zero-length write leaves size and changed alone; writing past the end leaves skipped
        // pieces unstored, and they read as zeros.
        if (length > 0) {
            size = max(size, offset + length)
            changed = true
        }
    }

    /**
     * Shortens the file to [length] bytes. Trailing pieces are forgotten so they
     * cannot be seen, and are not kept around.
     */
    @Synchronized
    fun truncate(length: Long) {
        open()
        require(length >= 0)
        if (length < size) {
            val first = length / BLOCK
            // This runs before the bits are cleared, so a dirty piece past the cut is flushed by
            // store and then forgotten with the rest.
            load(first)
            // The bit beyond the cut must not come back if the file is later
            // grown again.
            block.fill(0, (length % BLOCK).toInt(), BLOCK)
            dirty = true
            // The upper bound is raised to first+1 so the range is never reversed when no higher
            // bit is set.
            stored.clear(first.toInt() + 1, stored.length().coerceAtLeast(first.toInt() + 1))
        }
        if (length != size) changed = true
        size = length
    }

    /** Replaces everything with the bytes from [input]. */
    @Synchronized
    fun fill(input: InputStream) {
        // Zeros the in-memory first piece and drops the others, so nothing of the old contents can
        // be read back.
        truncate(0)
        val buffer = ByteArray(BLOCK)
        var at = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            write(at, buffer, 0, n)
            at += n
        }
        // The buffer held plaintext, so it is zeroed before being dropped; copyTo does the same.
        buffer.fill(0)
    }

    /** Sends everything to [out], in order. */
    @Synchronized
    fun copyTo(out: OutputStream) {
        val buffer = ByteArray(BLOCK)
        var at = 0L
        while (at < size) {
            val n = read(at, buffer)
            out.write(buffer, 0, n)
            at += n
        }
        buffer.fill(0)
    }

    /** Brings piece [want] into [block]. Zeros if it was never written. */
    private fun load(want: Long) {
        // The piece already in block is used as is, which is how a dirty piece not yet in stored
        // still reads correctly.
        if (want == number) return
        // Must run before block is cleared, or unsaved changes to the previous piece would be
        // lost.
        store()
        block.fill(0)
        val piece = want.toInt()
        // A piece number beyond Int.MAX_VALUE cannot index the bit set and is treated as never
        // written.
        if (want <= Int.MAX_VALUE && stored.get(piece)) {
            val sealed = ByteArray(IV + BLOCK + TAG)
            disk.seek(want.toLong() * (IV + BLOCK + TAG))
            disk.readFully(sealed)
            cipher.init(
                Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG * 8, sealed, 0, IV),
            )
            // The piece refuses anything that is not from this spot.
            cipher.updateAAD(ByteBuffer.allocate(8).putLong(want).array())
            // Checks the tag over the ciphertext and the piece number, and throws if either does
            // not match.
            cipher.doFinal(sealed, IV, BLOCK + TAG, block, 0)
        }
        number = want
    }

    private fun store() {
        if (!dirty) return
        require(number < Int.MAX_VALUE) { "the file is too large" }
        // A fresh random IV for every seal, so rewriting a piece under the same key gets a new
        // one.
        val work = ByteArray(IV).also { random.nextBytes(it) }
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG * 8, work))
        // The piece number as 8 big-endian bytes, the same associated data load checks.
        cipher.updateAAD(ByteBuffer.allocate(8).putLong(number).array())
        // The result is the 65536 ciphertext bytes followed by the 16-byte tag.
        val sealed = cipher.doFinal(block)
        disk.seek(number * (IV + BLOCK + TAG))
        disk.write(work)
        disk.write(sealed)
        stored.set(number.toInt())
        dirty = false
    }

    private fun open() {
        check(!closed) { "closed" }
    }

    @Synchronized
    override fun close() {
        // A second close does nothing.
        if (closed) return
        closed = true
        // A dirty piece is not stored; only its plaintext copy is wiped.
        block.fill(0)
        disk.close()
        // The pieces are unreadable without the key, which only this object
        // holds; the file is removed as well.
        file.delete()
    }

    /**
     * BLOCK is the plaintext piece size; IV and TAG are the GCM nonce and tag lengths in bytes,
     * giving 65564 bytes per sealed piece.
     */
    private companion object {
        const val BLOCK = 64 * 1024
        const val IV = 12
        const val TAG = 16
    }
}
