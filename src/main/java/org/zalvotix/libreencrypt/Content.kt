/*
 * Converts between a vault file and its cleartext using the cryptor's header and content cryptors.
 * encrypt writes a fresh header, then collects the bytes the body writes into one cleartext-sized
 * buffer and encrypts each full buffer as a chunk. decrypt checks the header, opens the ciphertext
 * at the chunk holding the offset, and decrypts chunks only as the returned stream is read.
 * cleartextSize inverts the same chunk arithmetic. Both directions pass each chunk's running
 * number, counted from zero, along with the header, so a chunk can only be opened at the position
 * it was written for.
 */
package org.zalvotix.libreencrypt

import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import org.cryptomator.cryptolib.api.CryptoException
import org.cryptomator.cryptolib.api.Cryptor

/**
 * The encrypting and decrypting of file data: turning a vault file back
 * into the stream of bytes that was put in, and turning a stream of bytes
 * into a vault file.
 *
 * The ciphertext is gone through chunk by chunk with Cryptomator's own
 * chunking rules, which is what lets a file of any size be opened at any
 * point without running its whole length. Every chunk stands on its own:
 * its ciphertext, its position in the file and the file header are enough
 * to check it and to open it, so reading part of a file needs only the
 * header and the part that is asked for.
 */
internal object Content {

    /**
     * How large the original file is, given the size of the vault file,
     * or minus one when no vault file can have that size.
     */
    fun cleartextSize(cryptor: Cryptor, ciphertextSize: Long): Long {
        val content = cryptor.fileContentCryptor()
        val content_size = ciphertextSize - cryptor.fileHeaderCryptor().headerSize()
        // A negative value means the vault file is shorter than its header alone.
        if (content_size < 0) return -1
        // Each full ciphertext chunk yields one full cleartext chunk; the remainder is handled
        // below. With a cleartext chunk of 100 and a ciphertext chunk of 120, a content size of
        // 270 gives 2 × 100 = 200 here and a remainder of 70.
        var size = (content_size / content.ciphertextChunkSize()) * content.cleartextChunkSize()
        val last_chunk = content_size % content.ciphertextChunkSize()
        if (last_chunk == 0L) {
            // only full chunks
        } else if (last_chunk >= content.ciphertextChunkSize() - content.cleartextChunkSize()) {
            size += last_chunk - (content.ciphertextChunkSize() - content.cleartextChunkSize())
        } else {
            // a last chunk must hold at least its own overhead
            return -1
        }
        return size
    }

    /**
     * Writes the header, then runs the whole of a file, as the body writes
     * it, through the chunker, handing every finished chunk to the output
     * as it appears.
     *
     * The body is given a stream it can write to; closing that stream does
     * nothing. Nothing of the file is kept beyond the chunk being filled.
     * Whether the body succeeds or fails, the part of a chunk still held is
     * overwritten with zeros when it is done.
     */
    fun encrypt(cryptor: Cryptor, out: OutputStream, body: (OutputStream) -> Unit) {
        val content = cryptor.fileContentCryptor()
        val header = cryptor.fileHeaderCryptor().create()
        write(out, cryptor.fileHeaderCryptor().encryptHeader(header))

        // The running chunk number, passed to encryptChunk for each chunk in turn.
        var number = 0L
        val chunk = ByteBuffer.allocate(content.cleartextChunkSize())
        var finished = false

        fun flush() {
            // An empty buffer is not written, so a file with no bytes is a header alone. A file
            // that is an exact multiple of the chunk size gets no extra chunk from the final
            // flush.
            if (chunk.position() == 0) return
            chunk.flip()
            write(out, content.encryptChunk(chunk, number++, header))
            chunk.clear()
        }

        val plain = object : OutputStream() {
            override fun write(b: Int) {
                write(byteArrayOf(b.toByte()), 0, 1)
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                // Set once the body returns or fails, so a kept reference to this stream cannot
                // add bytes after the last chunk.
                check(!finished) { "the file is already finished" }
                var at = off
                while (at < off + len) {
                    // With 30 bytes already held in a 100-byte chunk, writing 250 bytes takes 70
                    // and flushes, then takes 100 and flushes, then holds the last 80.
                    val taken = minOf(chunk.remaining(), off + len - at)
                    chunk.put(b, at, taken)
                    at += taken
                    if (!chunk.hasRemaining()) flush()
                }
            }

            override fun close() {
                // the writing is over when the body returns
            }
        }

        try {
            body(plain)
            flush()
        } finally {
            finished = true
            // Wipes any cleartext still in the buffer, including bytes never flushed because the
            // body threw.
            chunk.array().fill(0)
        }
    }

    private fun write(out: OutputStream, data: ByteBuffer) {
        // Adds arrayOffset and position because the buffer may be a view into a larger array; the
        // buffer must be array-backed.
        out.write(data.array(), data.arrayOffset() + data.position(), data.remaining())
    }

    /**
     * Opens the vault file at the given path as a stream of the original
     * file, its bytes from the given offset on.
     *
     * Nothing is read further in than what is asked for: first the header,
     * then only the chunks the stream reaches. A chunk is decrypted when it
     * is reached, and only that chunk is held in a buffer.
     *
     * Closing the stream closes the ciphertext source.
     */
    fun decrypt(storage: Storage, cryptor: Cryptor, path: String, offset: Long): InputStream {
        require(offset >= 0)
        val header_cryptor = cryptor.fileHeaderCryptor()
        val content = cryptor.fileContentCryptor()

        val header_size = header_cryptor.headerSize()
        val header = ByteArray(header_size)
        // The header is read through its own stream, which is closed at once; the chunks are read
        // through a second stream opened further in.
        storage.open(path).use { input ->
            if (fill(input, header) != header_size) {
                throw VaultException.Damaged("a file is cut off")
            }
        }
        val file_header = try {
            header_cryptor.decryptHeader(ByteBuffer.wrap(header))
        } catch (e: CryptoException) {
            throw VaultException.Damaged("a file fails its check", e)
        }

        // With a header of 50, chunks of 100 and 120, and an offset of 250, reading starts at
        // chunk 2 at byte 50 + 240 = 290, and the first 50 cleartext bytes of that chunk are
        // skipped.
        var number = offset / content.cleartextChunkSize()
        val source = storage.open(
                path, header_size + content.ciphertextChunkSize() * number)

        // Starts empty so that the first read loads a chunk.
        var chunk = ByteBuffer.allocate(0)
        var skip = (offset % content.cleartextChunkSize()).toInt()

        val cipher = ByteArray(content.ciphertextChunkSize())
        var ended = false

        fun next(): Boolean {
            while (!chunk.hasRemaining()) {
                if (ended) return false
                val size = fill(source, cipher)
                // A short read means this is the last chunk. A size of zero means the file ended
                // on a chunk boundary, or the offset lies past the end.
                if (size < cipher.size) ended = true
                if (size == 0) return false
                try {
                    // The final true asks cryptolib to check the chunk before decrypting it.
                    chunk = content.decryptChunk(ByteBuffer.wrap(cipher, 0, size),
                            number++, file_header, true)
                } catch (e: CryptoException) {
                    throw VaultException.Damaged("a file fails its check", e)
                } catch (e: IllegalArgumentException) {
                    throw VaultException.Damaged("a file is cut off", e)
                }
                // Only the first chunk reached has bytes to skip; after that, skip stays at zero.
                val drop = minOf(skip, chunk.remaining())
                chunk.position(chunk.position() + drop)
                skip -= drop
            }
            return true
        }

        return object : InputStream() {
            /**
             * Masks the byte so values come back as 0 to 255, leaving minus one to mean the end.
             */
            override fun read(): Int =
                    if (next()) chunk.get().toInt() and 0xff else -1

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                // A zero-length request returns before any chunk is loaded.
                if (len == 0) return 0
                if (!next()) return -1
                // Returns no more than the rest of the current chunk, so one call never spans two
                // chunks.
                val taken = minOf(len, chunk.remaining())
                chunk.get(b, off, taken)
                return taken
            }

            override fun close() = source.close()
        }
    }

    /**
     * Keeps reading because a single read may return fewer bytes. The count falls short of the
     * buffer size only when the input ends.
     */
    private fun fill(input: InputStream, buffer: ByteArray): Int {
        var filled = 0
        while (filled < buffer.size) {
            val read = input.read(buffer, filled, buffer.size - filled)
            if (read < 0) break
            filled += read
        }
        return filled
    }
}
