/*
 * Maps slash-separated relative paths onto a directory tree and implements Storage on it. Each
 * operation resolves its path with at, rejects paths whose intermediate directories are symbolic
 * links, and reads attributes without following links, so only regular files and directories are
 * reported. Writes go to a uniquely named temporary sibling, which is synced, checked again
 * against the Expect condition, and then moved into place. Temporary names are hidden by list and
 * swept by delete.
 */
package org.zalvotix.libreencrypt

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID

class FolderStorage(root: File) : Storage {
    /**
     * Absolute and normalized but not link-resolved, so it works even when the directory does not
     * exist yet.
     */
    private val chosen: Path = root.toPath().toAbsolutePath().normalize()

    private var resolved: Path? = null
    /**
     * The real path is cached only once toRealPath succeeds; until then every access retries and
     * falls back to chosen.
     */
    private val root: Path
        get() = resolved ?: runCatching { chosen.toRealPath() }.getOrNull()?.also { resolved = it } ?: chosen

    /**
     * Empty means the root itself. Segments that are empty, ".", "..", or contain NUL fail
     * require, so "a//b", "/a" and "a/" are rejected, while "a/b" resolves to root/a/b.
     */
    private fun at(path: String): Path {
        if (path.isEmpty()) return root
        val parts = path.split('/')
        require(parts.all { it.isNotEmpty() && it != "." && it != ".." && '\u0000' !in it }) { "bad storage path" }
        return parts.fold(root) { at, part -> at.resolve(part) }
    }

    /**
     * Checks only the ancestors strictly between root and p. For root/a/b/c it tests root/a and
     * root/a/b; the last component is left to the NOFOLLOW_LINKS reads.
     */
    private fun linked(p: Path): Boolean {
        if (p == root || !p.startsWith(root)) return false
        val rel = root.relativize(p)
        var at = root
        for (i in 0 until rel.nameCount - 1) {
            at = at.resolve(rel.getName(i).toString())
            if (Files.isSymbolicLink(at)) return true
        }
        return false
    }

    /**
     * Returns null for missing paths, symbolic links and special files. The tag joins size,
     * modification time and file key, so a change to any of them changes it.
     */
    private fun entry(p: Path, wayChecked: Boolean = false): Entry? {
        if (!wayChecked && linked(p)) return null
        return try {
            val a = Files.readAttributes(p, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            if (a.isDirectory || a.isRegularFile) Entry(
                name = p.fileName?.toString() ?: "",
                isDirectory = a.isDirectory,
                size = if (a.isDirectory) 0 else a.size(),
                modified = a.lastModifiedTime().toMillis(),
                tag = "${if (a.isDirectory) 0 else a.size()}-${a.lastModifiedTime()}-${a.fileKey()}",
            ) else null
        } catch (_: NoSuchFileException) { null }
    }

    override fun stat(path: String): Entry? = entry(at(path))

    override fun list(path: String): List<Entry> {
        val dir = at(path)
        if (linked(dir) || !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) throw StorageException.NotFound()
        // Children that vanish before their attributes are read give null from entry and are
        // dropped by mapNotNull.
        Files.newDirectoryStream(dir).use { kids ->
            return kids
                .filter { !it.fileName.toString().startsWith(TEMP) }
                .mapNotNull { entry(it, wayChecked = true) }
        }
    }

    override fun open(path: String, offset: Long): InputStream {
        val p = at(path)
        // The entry check runs first, so a symbolic link in the last position is reported as
        // NotFound.
        val e = entry(p)
        if (e == null || e.isDirectory) throw StorageException.NotFound()
        val ch = try {
            FileChannel.open(p, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
        } catch (e: NoSuchFileException) { throw StorageException.NotFound(e) }
        // A position past the end is allowed, and reads then return end-of-file.
        ch.position(offset)
        return Channels.newInputStream(ch)
    }

    override fun write(path: String, expect: Expect, body: (OutputStream) -> Unit): Entry {
        val target = at(path)
        if (linked(target)) throw StorageException.NotFound()
        // The first check fails before the body runs; the second catches changes made while the
        // body was writing.
        check(expect, target)
        // The temporary file is a sibling, so the final move stays within one directory.
        val temp = target.resolveSibling("$TEMP${UUID.randomUUID()}")
        try {
            try {
                FileOutputStream(temp.toFile()).use { out ->
                    body(KeepOpen(out))
                    out.flush()
                    out.fd.sync()
                }
                check(expect, target)
                // A plain move fails if the target appeared after the check, which becomes
                // Changed.
                if (expect == Expect.Absent) {
                    try { Files.move(temp, target) }
                    catch (_: FileAlreadyExistsException) { throw StorageException.Changed() }
                } else {
                    Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE)
                }
            } catch (e: NoSuchFileException) { throw StorageException.NotFound(e) }
            // FileOutputStream reports a missing parent folder as FileNotFoundException, not the NIO one.
            catch (e: FileNotFoundException) {
                if (Files.isDirectory(temp.parent)) throw e else throw StorageException.NotFound(e)
            }
        } catch (e: Throwable) {
            // Any failure, Changed included, removes the temporary file before rethrowing.
            Files.deleteIfExists(temp)
            throw e
        }
        // Re-reads the target so the caller gets the new tag.
        return entry(target) ?: throw StorageException.NotFound()
    }

    /**
     * Anything accepts a missing file or a regular file but not a directory. Unchanged fails on a
     * missing target, because its null tag never equals a string.
     */
    private fun check(expect: Expect, target: Path) {
        val cur = entry(target)
        val met = when (expect) {
            Expect.Anything -> cur == null || !cur.isDirectory
            Expect.Absent -> cur == null
            is Expect.Unchanged -> cur?.tag == expect.tag
        }
        if (!met) throw StorageException.Changed()
    }

    /**
     * Creates one level only: a missing parent gives NotFound and an existing path gives Exists.
     */
    override fun mkdir(path: String) {
        val p = at(path)
        if (linked(p)) throw StorageException.NotFound()
        try { Files.createDirectory(p) }
        catch (e: FileAlreadyExistsException) { throw StorageException.Exists(e) }
        catch (e: NoSuchFileException) { throw StorageException.NotFound(e) }
    }

    override fun move(from: String, to: String) {
        val dest = at(to)
        if (linked(dest) || linked(at(from))) throw StorageException.NotFound()
        // The catch below still covers a destination created after this test.
        if (Files.exists(dest, LinkOption.NOFOLLOW_LINKS)) throw StorageException.Exists()
        try { Files.move(at(from), dest) }
        catch (e: FileAlreadyExistsException) { throw StorageException.Exists(e) }
        catch (e: NoSuchFileException) { throw StorageException.NotFound(e) }
    }

    /**
     * A path under a symbolic link is silently ignored, and a missing path is a no-op. Leftover
     * temporary files are cleared first so they do not block removal of a directory; any other
     * content gives NotEmpty.
     */
    override fun delete(path: String) {
        require(path.isNotEmpty()) { "never the storage root" }
        val p = at(path)
        if (linked(p)) return
        try {
            if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
                Files.newDirectoryStream(p).use { kids ->
                    kids.filter { it.fileName.toString().startsWith(TEMP) }
                        .forEach { Files.deleteIfExists(it) }
                }
            }
            Files.deleteIfExists(p)
        } catch (e: DirectoryNotEmptyException) { throw StorageException.NotEmpty(e) }
    }

    /** Closing only flushes, so the file stays open for the sync after the body. */
    private class KeepOpen(private val out: OutputStream) : OutputStream() {
        override fun write(b: Int) = out.write(b)
        override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
        override fun flush() = out.flush()
        override fun close() = out.flush()
    }

    private companion object {
        /**
         * The shared prefix lets write, list and delete recognise temporary files.
         */
        const val TEMP = ".libreencrypt-tmp-"
    }
}
