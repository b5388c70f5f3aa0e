package org.zalvotix.libreencrypt

import java.io.Closeable
import java.io.IOException
import java.io.InputStream

/**
 * A file of known size, read at any offset through a stream opened at that
 * offset.
 *
 * The bytes last read are kept, so reads near them are answered from memory.
 * Forward seeks within [READ_THROUGH] skip ahead on the open stream, and
 * anything else opens a new stream at the cursor.
 */
class VaultReader(
    val size: Long,
    private val openAt: (offset: Long) -> InputStream,
) : Closeable {
    // The bytes of the file from keptFrom, keptLength of them.
    private val kept = ByteArray(KEEP)
    private var keptFrom = 0L
    private var keptLength = 0

    private var stream: InputStream? = null
    private var position = 0L
    private var closed = false

    @Synchronized
    fun read(offset: Long, into: ByteArray, at: Int = 0, length: Int = into.size - at): Int {
        check(!closed) { "closed" }
        require(offset >= 0 && length >= 0)
        val want = minOf(length.toLong(), (size - offset).coerceAtLeast(0)).toInt()
        var got = 0
        while (got < want) {
            val ahead = offset + got
            if (ahead in keptFrom until keptFrom + keptLength) {
                val take = minOf(want - got, (keptFrom + keptLength - ahead).toInt())
                System.arraycopy(kept, (ahead - keptFrom).toInt(), into, at + got, take)
                got += take
                continue
            }
            fetch(ahead)
        }
        return got
    }

    private fun fetch(from: Long) {
        val current = stream?.takeIf { from >= position && from - position <= READ_THROUGH }
        try {
            val input = current ?: run {
                stream?.close()
                openAt(from).also {
                    stream = it
                    position = from
                    keptLength = 0
                }
            }
            // Refill the keep from the stream until the cursor is inside
            // what was kept; a forward seek skips what it crosses.
            while (from < keptFrom || from >= keptFrom + keptLength) {
                keptFrom = position
                keptLength = 0
                while (keptLength < KEEP && position < size) {
                    val got = input.read(
                        kept, keptLength, minOf((KEEP - keptLength).toLong(), size - position).toInt(),
                    )
                    if (got < 0) throw damaged()
                    keptLength += got
                    position += got
                    // Stop once the cursor is kept and at least ENOUGH bytes are.
                    if (position > from && keptLength >= ENOUGH) break
                }
                if (keptLength == 0) throw damaged()
            }
        } catch (e: IOException) {
            stream?.close()
            stream = null
            keptLength = 0
            throw e
        }
    }

    private fun damaged() = VaultException.Damaged("a file is cut off")

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        stream?.close()
        stream = null
        // Clear the plaintext kept in memory.
        kept.fill(0)
    }

    private companion object {
        const val KEEP = 256 * 1024
        const val ENOUGH = 128 * 1024
        const val READ_THROUGH = 512 * 1024L
    }
}
