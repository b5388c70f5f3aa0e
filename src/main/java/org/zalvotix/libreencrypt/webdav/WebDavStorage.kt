/*
 * Stores and reads files on a WebDAV server through OkHttp, behind the Storage interface. Every
 * request passes through send, which adds the authorization, renews it once on 401 and waits out
 * 423; ensure then turns failing answers into StorageException kinds or IOException. write spools
 * the body to a local file, uploads it under a temporary name (in numbered pieces when an uploads
 * collection exists and the file exceeds pieceSize), confirms the arrived size and MOVEs it onto
 * the target, under a lock folder unless the target was expected absent. Listings and stats come
 * from depth 0 or 1 PROPFIND answers parsed by DavXml, and the lazily found ownCloudFamily flag
 * and uploads collection are shared by writes and folderTags.
 */
package org.zalvotix.libreencrypt.webdav

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

import kotlin.math.min

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.BufferedSink

import org.zalvotix.libreencrypt.Entry
import org.zalvotix.libreencrypt.Expect
import org.zalvotix.libreencrypt.Storage
import org.zalvotix.libreencrypt.StorageException
import org.zalvotix.libreencrypt.readOrNull

/**
 * A storage on a WebDAV server.
 *
 * Every write is first uploaded under a temporary name beside its target and
 * then moved into place, so a file either arrives whole or not at all.
 * Servers of the ownCloud family additionally get piecewise uploads and
 * moves that are conditional on the file's tag.
 */
class WebDavStorage(
    http: OkHttpClient,

    root: String,

    private val auth: DavAuth,

    private val spool: File,

    private val pieceSize: Long = 10L * 1024 * 1024,

    sideBySide: Int = 6
) : Storage, Closeable {

    // Redirects are not followed, so that the credentials are never sent
    // anywhere else; a moved server is reported as an error instead.
    private val http = http.newBuilder().followRedirects(false).followSslRedirects(false).build()

    // For requests where the server may work for a long time before it
    // answers, such as moving a large file into place.
    private val slow by lazy {
        // Built from this.http, so it keeps redirects off; only the read timeout differs.
        // putInPlace, move and the join of a piecewise upload send through it.
        this.http.newBuilder().readTimeout(15, TimeUnit.MINUTES).build()
    }

    // The root is held with a trailing slash, so that another name is folded
    // onto the folder itself rather than onto its parent.
    private val root = root.toHttpUrl().let {
        if (it.pathSegments.last().isNotEmpty()) {
            it.newBuilder().addPathSegment("").build()
        } else {
            it
        }
    }

    private val pool = lazy {
        // Created on the first batch of two or more paths, with at most sideBySide threads; daemon
        // threads do not hold the JVM open when close is never called.
        Executors.newFixedThreadPool(sideBySide) { eat ->
            Thread(eat, "libreencrypt-dav").apply { isDaemon = true }
        }
    }

    override fun close() {
        // Checking first avoids creating a pool only to shut it down; shutdown lets tasks already
        // submitted finish.
        if (pool.isInitialized()) {
            pool.value.shutdown()
        }
    }

    /**
     * Whether the server reports an 'oc:id' for the root, as servers of the
     * ownCloud family do.
     */

    private val ownCloudFamily by lazy {
        // A root that answers 404 makes the first reader of this flag throw NotFound; an empty
        // answer counts as not ownCloud.
        val here = propfind(this.root, 0, "looking") ?: throw StorageException.NotFound()
        here.firstOrNull()?.ownCloudId != null
    }

    // The collection for piecewise uploads, for a root of the form
    // remote.php/dav/files/<user>/... on an ownCloud family server, or null.
    private val uploads by lazy {
        // Example: root segments [remote.php, dav, files, alice, vault, ""] give remoteAt 0, and
        // the collection becomes .../remote.php/dav/uploads/alice/; segments before remote.php,
        // such as a prefix folder, are kept.
        val segments = this.root.pathSegments
        val remoteAt = segments.indexOf("remote.php")
        if (remoteAt >= 0 && segments.size >= remoteAt + 4 &&
            segments[remoteAt + 1] == "dav" && segments[remoteAt + 2] == "files") {

            // Only consulted after the path shape matches, so the PROPFIND behind ownCloudFamily
            // is sent only for such roots.
            if (ownCloudFamily) {
                this.root
                    .newBuilder()
                    .apply { repeat(segments.size-remoteAt) { removePathSegment(remoteAt) } }
                    .apply { for (name in listOf("remote.php", "dav", "uploads", segments[remoteAt+3], "")) {
                        addPathSegment(name) } }
                    .build()
                } else {
                    null
                }
            } else {
                null
            }
        }

    /**
     * Reading this sends the root PROPFIND on first use; true exactly when the root reported an
     * oc:id.
     */
    override val folderTags get() = ownCloudFamily

    /**
     * The entry is named after the last part of the path as given, not the server's href; a 404 or
     * an empty answer gives null.
     */
    override fun stat(path: String): Entry? =
        propfind(url(path), 0, "looking")?.firstOrNull()?.let {entry(path.substringAfterLast('/'), it)}


    // Temporary uploads and lock folders are left out of listings.

    override fun list(path: String): List<Entry> =
        everything(path).filter { !it.name.startsWith(TEMP) }

    /**
     * Unlike list, keeps temporary and lock names, which delete needs to judge whether a folder is
     * really empty.
     */
    private fun everything(path: String): List<Entry> {
        // Asked with a trailing slash, as a folder.
        val it = url(path, true)
        val pairs = propfind(it, 1, "listing")
            ?: throw StorageException.NotFound()

        // Each answer is placed by the non-empty segments of its resolved
        // link; the shortest one is the folder that was asked about.
        val others = pairs.mapNotNull { pair ->
            it.resolve(pair.href)?.let { resolved ->
                resolved.pathSegments.filter { part -> part.isNotEmpty() } to pair
            }
        }
        // Example: asking "a/b" under root /dav/ gets hrefs /dav/a/b/ and /dav/a/b/x.enc, placed
        // as [dav,a,b] and [dav,a,b,x.enc]; the first is the folder and the second, one segment
        // longer, is listed. Nothing resolvable also means NotFound.
        val folder = others.minByOrNull { pair ->pair.first.size } ?: throw StorageException.NotFound()

        // A depth-1 PROPFIND on a file answers with just the file, so listing a file is reported
        // as NotFound.
        if (!folder.second.isDir) {
            throw StorageException.NotFound()
        }

        // Only what lies directly in the folder is listed.

        return others
            .filter { pair ->
                pair.first.size == folder.first.size + 1
            }
            .map { pair ->
                entry(pair.first.last(), pair.second)
            }
    }

    /**
     * Folders are given size 0 whatever the server reported, and the fallback tag then uses that
     * 0.
     */
    private fun entry(name: String, item: DavItem): Entry {
        val size = if (item.isDir) 0L else item.size
        // Example of the fallback tag: a file of 42 bytes modified at 1000 gets "42-1000".
        return Entry(
            name,
            item.isDir,
            size,
            item.modified,

            // Without an etag, the size and modification time stand in as the tag.
            item.etag ?: "$size-${item.modified}"
        )
    }

    /**
     * A missing folder leaves null in its slot; any other failure is rethrown for the whole batch
     * by sideBySide.
     */
    override fun listEach(paths: List<String>): List<List<Entry>?> = sideBySide(paths) { try {
            list(it)
        } catch (absent: StorageException.NotFound) {
            null
        }
    }

    /**
     * Each path goes through readOrNull with the same limit, one pool task per path.
     */
    override fun readEach(paths: List<String>, limit: Int): List<ByteArray?> = sideBySide(paths) {
        readOrNull(it, limit)
    }

    // Asks about each path, on the pool when there is more than one, and
    // returns the answers in the order of the paths.

    private fun <T> sideBySide(paths: List<String>, ask: (String) -> T): List<T> {
        // Zero or one path runs on the calling thread and never creates the pool.
        if (paths.size < 2) {
            return paths.map(ask)
        }

        // All tasks are submitted before any result is awaited, so up to sideBySide of them run at
        // once.
        val futures = paths.map { pool.value.submit(Callable { ask(it) }) }
        try {
            // Results are awaited in path order, so the failure rethrown is the first one met in
            // that order.
            return futures.map(Future<T>::get)
        } catch (stuck: ExecutionException) {

            // Rethrows what the asking itself threw.
            throw stuck.cause ?: stuck
        } catch (interrupted: InterruptedException) {
            // The interrupt flag is restored and the stop is reported as an IOException to the
            // caller.
            Thread.currentThread().interrupt()
            throw InterruptedIOException()
        } finally {

            // Whatever is still running after a failure is cancelled.
            futures.forEach { future -> future.cancel(true) }
        }
    }

    override fun open(path: String, offset: Long): InputStream {

        // A negative offset throws IllegalArgumentException before anything is sent.
        require(offset >= 0)

        val builder = Request.Builder()
            .url(url(path))
            .get()
            // Offsets count the stored bytes, so the body must not be compressed.
            .header("Accept-Encoding", "identity")

        // The offset rides as a header.
        if (offset > 0) {
            // Example: offset 100 sends "bytes=100-", asking for everything from byte 100 to the
            // end.
            builder.header("Range", "bytes=$offset-")
        }

        // 401 renewal and 423 waiting have already happened inside send.
        val response = send(builder)
        return try {
            when {
                // Reading from past the end of the file reads nothing.
                response.code == 416 && offset > 0 -> {
                    // Only with a positive offset; a 416 for offset 0 falls through to ensure and
                    // fails as an IOException.
                    response.close()
                    ByteArrayInputStream(ByteArray(0))
                }

                // The catch below closes the response before NotFound leaves.
                response.code == 404 -> {
                    throw StorageException.NotFound()
                }

                else -> {
                    ensure(response, "reading")
                    val stream = (response.body ?: throw IOException("the server sent nothing")).byteStream()

                    // Example: "Content-Range: bytes 100-199/200" becomes "100-199/200" after the
                    // prefix and trim, and "100" before the dash, matching offset 100. A missing
                    // or unreadable header gives null, which never equals the offset.
                    if (response.code == 206) {

                        // A partial answer must start exactly at the offset asked for.
                        val claimed = response
                            .header("Content-Range")?.removePrefix("bytes")
                            ?. trim()?.substringBefore('-')?.toLongOrNull()

                        if (claimed != offset) {
                            throw IOException("the server sent another part of the file")
                        }

                    } else if (offset > 0) {
                        // A 200 answer to a ranged request carries the whole file, so the first
                        // offset bytes are read and dropped; a shorter file leaves the stream at
                        // its end.
                        skip(stream, offset)
                    }

                    // The caller owns the returned stream; closing it closes the whole response
                    // and frees the connection.
                    object : FilterInputStream(stream) {
                        override fun close() = response.close()
                    }
                }
            }
        } catch (stuck: Throwable) {

            // The response is released when no stream is handed out.

            response.close()
            // Catching Throwable covers the NotFound thrown for 404 as well as parse and I/O
            // failures.
            throw stuck
        }
    }

    override fun write(path: String, expect: Expect, body: (OutputStream) -> Unit): Entry {
        require(path.isNotEmpty())

        // The spool folder is made when missing; an existing one is fine.
        spool.mkdirs()

        // Each write gets its own local file, deleted in the finally below on every outcome.
        val local = File.createTempFile("up-", ".enc", spool)
        try {
            // use closes the local stream even when body throws, and the failure then skips the
            // upload entirely.
            local.outputStream().use(body)
            val size = local.length()

            // A large upload checks the expectation before it is sent.
            if (size > pieceSize) {
                // For Expect.Absent the Overwrite F header enforces the expectation again at the
                // move; other expectations are checked again in putInPlace.
                check(path, expect)
            }

            val temp = joinTemp(path)
            try {
                // Example: with pieceSize 10 MiB a 25 MiB file goes in pieces of 10, 10 and 5 MiB;
                // a 10 MiB file goes as one PUT.
                if (uploads != null && size > pieceSize) {
                    // uploads is a delegated property, so it cannot be smart-cast after the null
                    // test and is asserted instead.
                    uploadInPieces(uploads!!, temp, local)
                } else {
                    upload(temp, local)
                }

                // The size the server reports for the temporary name must equal the spooled size,
                // or the write fails and the temporary file is removed.
                val arrived = stat(temp)
                if (arrived == null || arrived.size != size) {
                    throw IOException("the upload did not arrive whole")
                }

                // A new name is taken directly; any other change is moved
                // into place while holding the lock for the file.
                if (expect == Expect.Absent) {
                    putInPlace(temp, path, expect)
                } else {
                    // The server's modification time of the fresh upload serves as 'now', so a
                    // lock's age is judged by server times only.
                    locked(path, arrived.modified) {
                        putInPlace(temp, path, expect)
                    }
                }
            } catch (stuck: Throwable) {

                // The temporary upload is removed when anything fails.
                forget(url(temp))
                // forget swallows its own I/O failures, so the original error is the one rethrown.
                throw stuck
            }

            // The result is what the server now reports for the path, including its new tag.
            return stat(path) ?: throw StorageException.NotFound()
        } finally {
            local.delete()
        }
    }

    // A temporary name beside the path, unique to this write.
    private fun joinTemp(path: String): String {
        // Example: "notes/a.enc" gets "notes/.libreencrypt-tmp-" followed by a random UUID, which
        // list then hides.
        return beside(path, TEMP + UUID.randomUUID())
    }

    // Throws Changed unless what is at the path is what was expected.
    private fun check(path: String, expect: Expect) {
        val now = stat(path)
        // Absent needs nothing there; Unchanged needs the same tag, and a missing file gives null,
        // which fails; any other expectation only refuses a folder at the path.
        val holds = when {
            expect == Expect.Absent -> now == null

            expect is Expect.Unchanged -> now?.tag == expect.tag

            else -> now == null || !now.isDirectory
        }

        if (!holds) {
            throw StorageException.Changed()
        }
    }

    // Runs the change while holding a lock folder beside the file, named by
    // the hash of the file's name. A lock more than a minute older than 'now'
    // is taken as abandoned and removed.

    private fun locked(path: String, now: Long, change: () -> Unit) {
        // The lock is named by the lowercase hex SHA-1 of the file's last name part and sits in
        // the same folder, so all writes to one file share one lock folder.
        val trackedAs = beside(
            path,
            "${TEMP}lock-${
                MessageDigest
                    .getInstance("SHA-1")
                    .digest(path.substringAfterLast('/').toByteArray(Charsets.UTF_8))
                    .joinToString("") { b ->
                        "%02x".format(b)
                    }
                }"
        )

        var attempt = 0
        while (true) {
            try {
                // A successful MKCOL means this call holds the lock; mkdir throws Exists while
                // another holder's folder is there.
                mkdir(trackedAs)
                break
            } catch (taken: StorageException.Exists) {
                val held = stat(trackedAs)
                // Example: now 200000 and a lock modified at 100000 are 100000 ms apart, over a
                // minute, so it is deleted and taking it is retried at once without counting an
                // attempt. A lock that vanished between MKCOL and stat counts as an attempt.
                if (held != null && now - held.modified > 60_000) {
                    delete(trackedAs)
                    continue
                }

                // Waits of 100, 200, 300, 400 and then 500 ms, twenty in all, come to 9 seconds
                // before Busy is thrown.
                if (++attempt > 20) {
                    throw StorageException.Busy()
                }
                pause(attempt.coerceAtMost(5) * 100L)
            }
        }

        try {
            // Sent as a folder URL through forget, so a failed release does not replace the
            // change's own result or error.
            change()
        } finally {

            // The lock is released whatever the change did.
            forget(url(trackedAs, true))
        }
    }

    /**
     * Example: "a/b/c" with "x" gives "a/b/x"; "c", at the root, gives just "x".
     */
    private fun beside(path: String, name: String): String =
        if ('/' in path) {
            "${path.substringBeforeLast('/')}/$name"
        } else {
            name
        }

    /**
     * Same interrupt handling as sideBySide: flag restored, InterruptedIOException thrown.
     */
    private fun pause(wait: Long) {
        try {
            Thread.sleep(wait)
        } catch (stop: InterruptedException) {
            Thread.currentThread().interrupt()
            throw InterruptedIOException()
        }
    }

    /**
     * The whole file goes as one PUT body, streamed from disk by piece.
     */
    private fun upload(path: String, local: File) {
        send(
            Request.Builder().url(url(path)).put(piece(local, 0, local.length()))
        ).use {
            when {
                // A conflict means the folder to upload into is missing.
                it.code == 404 || it.code == 409 -> throw StorageException.NotFound()
                else -> ensure(it, "uploading")
            }
        }
    }

    // Sends the file in pieces of at most pieceSize bytes into an upload
    // collection, then has the server join them at the destination.
    private fun uploadInPieces(uploads: HttpUrl, path: String, local: File) {
        // The Destination of every piece and of the final join is the full URL of the temporary
        // name.
        val at = url(path).toString()
        // A fresh collection per upload, with a trailing slash so pieces are named inside it.
        val container = uploads
            .newBuilder()
            .addPathSegment("libreencrypt-${UUID.randomUUID()}")
            .addPathSegment("")
            .build()

        send(
            Request.Builder()
                .url(container)
                .method("MKCOL", null)
                .header("Destination", at)
        ).use { ensure(it, "starting an upload") }

        try {
            var next = 0L
            // Pieces are numbered from 1 and zero-padded to five digits, 00001, 00002, so their
            // names sort in upload order.
            var number = 1
            val size = local.length()

            while (next < size) {


                // The last piece takes whatever is left.
                val length = min(pieceSize, size - next)
                // The trailing empty segment is replaced by the number, giving
                // .../libreencrypt-<uuid>/00001.
                val pieceUrl = container.newBuilder()
                    .removePathSegment(container.pathSegments.size-1)
                    .addPathSegment("%05d".format(Locale.ROOT, number++))
                    .build()

                // Every piece carries the full size of the file in OC-Total-Length.
                send(Request.Builder()
                    .url(pieceUrl)
                    .put(piece(local, next, length))
                    .header("Destination", at)
                    .header("OC-Total-Length", size.toString())
                ).use {
                    ensure(it, "uploading")
                }

                next += length
            }

            // The pieces are joined by moving the collection's '.file' onto
            // the destination, which may take the server a long time.

            val joined = container.newBuilder()
                .removePathSegment(container.pathSegments.size-1)
                .addPathSegment(".file")
                .build()

            // Sent through the slow client with its long read timeout.
            send(Request.Builder()
                .url(joined)
                .method("MOVE", null)
                .header("Destination", at)
                .header("OC-Total-Length", size.toString()),
                slow
            ).use {
                ensure(it, "joining the upload")
            }
        } catch (stuck: Throwable) {
            // The collection and any pieces in it are deleted on every failure, including a failed
            // join.
            forget(container)
            throw stuck
        }
    }

    private fun putInPlace(temp: String, path: String, expect: Expect) {
        // at is the Destination, so the same full URL also appears in the If condition below.
        val at = url(path)
        val request = Request.Builder().url(url(temp)).method("MOVE", null)
            .header("Destination", at.toString())

        if (expect == Expect.Absent) {

            // Never over what is now there.
            request.header("Overwrite", "F")

        } else if (expect is Expect.Unchanged) {
            // check throws Changed before anything is sent when the tag already differs.
            request.header("Overwrite", "T")

            check(path, expect)

            // The tag goes in square brackets as an entity-tag condition on the target; a mismatch
            // comes back as 412.
            if (ownCloudFamily) {

                // The server is also asked to refuse the move unless the
                // file still carries the expected tag.
                request.header("If", "<$at> ([${expect.tag}])")
            }
        } else {

            // Other expectations only refuse a folder at the path; whatever file is there is
            // overwritten.
            check(path, expect)

            request.header("Overwrite", "T")
        }

        send(request, slow).use {
            when {
                // 412 comes from Overwrite F finding the name taken or from a failed If condition;
                // both are reported as Changed.
                it.code == 412 -> throw StorageException.Changed()

                // A missing file that was expected unchanged has changed.
                it.code == 404 || it.code == 409 -> {
                    // For Absent or other expectations, 404 or 409 means the temporary file or the
                    // target's folder is missing.
                    if (expect is Expect.Unchanged) {
                        throw StorageException.Changed()
                    }
                    throw StorageException.NotFound()
                }

                else -> ensure(it, "saving")
            }
        }
    }

    override fun mkdir(path: String) {
        // Sent to the folder form of the URL, ending in a slash.
        send(Request.Builder().url(url(path, true)).method("MKCOL", null)).use {
            when {

                // An existing folder is answered with 405, and by some
                // servers with 403, which is told apart by looking.
                it.code == 405 -> throw StorageException.Exists()
                // 409 here means a parent folder is missing.
                it.code == 404 || it.code == 409 -> throw StorageException.NotFound()

                // When nothing is at the path, the 403 is left to ensure, which reports Refused.
                it.code == 403 && stat(path) != null -> throw StorageException.Exists()

                else -> ensure(it, "making a folder")
            }
        }
    }

    override fun move(from: String, to: String) {
        require(from.isNotEmpty() && to.isNotEmpty())

        // Built once and sent again on each retry below.
        val request = Request.Builder()
            .url(url(from))
            .method("MOVE", null)
            .header("Destination", url(to).toString())
            // A rename never lands on an occupied name.
            .header("Overwrite", "F")

        var attempt = 0
        while (true) {
            send(request, slow).use {
                when {
                    // Under Overwrite F, 412 means the target name is occupied.
                    it.code == 412 -> throw StorageException.Exists()
                    it.code == 404 || it.code == 409 -> throw StorageException.NotFound()

                    // A refusal for a missing source or a missing target folder.
                    it.code == 403 && (stat(from) == null ||
                        ('/' in to && stat(to.substringBeforeLast('/')) == null)) ->
                        throw StorageException.NotFound()

                    // After a server error, look whether the move happened
                    // anyway, and try again while the source is still in place.
                    it.code == 500 || it.code == 502 || it.code == 503 -> {

                        // sourceThere tells whether the source is still there, targetThere
                        // whether the target now exists.
                        val sourceThere = stat(from) != null
                        val targetThere = stat(to) != null

                        // Source gone and target present: the move happened despite the error.
                        if (!sourceThere && targetThere) return
                        // Source gone with no target, both present, or a fourth failed attempt:
                        // ensure throws an IOException for the 5xx. Only a present source with an
                        // absent target, before the fourth attempt, falls through to retry.
                        if (!sourceThere || targetThere || attempt >= 3) ensure(it, "renaming")
                    }

                    else -> {
                        // Success returns; any other failing code is thrown by ensure.
                        ensure(it, "renaming")
                        return
                    }
                }
            }

            // Waits 500, 1000 and 2000 ms, so the MOVE is sent at most four times.
            pause(500L shl attempt)
            attempt++
        }
    }


    override fun delete(path: String) {
        // An empty path would be the root, which is never deleted.
        if (path.isEmpty()) throw IllegalArgumentException("never the storage root")

        // Nothing at the path means nothing to do.
        val current = stat(path) ?: return

        // A folder is only deleted when nothing but temporary names is left in it.
        if (current.isDirectory) {
            // Lists with temporary names included; only names without the TEMP prefix block the
            // delete.
            val inside = try {
                everything(path)
            } catch (gone: StorageException.NotFound) {
                // A folder that vanished between stat and listing counts as deleted.
                return
            }
            if (inside.any { !it.name.startsWith(TEMP) }) {
                throw StorageException.NotEmpty()
            }
        }

        // What is already gone is not an error.
        send(Request.Builder().url(url(path, current.isDirectory)).delete()).use {
            // A folder is deleted through its slash URL, and a WebDAV DELETE of a collection takes
            // the remaining temporary and lock names with it.
            if (it.code != 404) ensure(it, "deleting")
        }
    }

    /**
     * Best-effort cleanup: the answer's status is not checked and I/O failures are swallowed.
     */
    private fun forget(it: HttpUrl) = try {
        send(Request.Builder().url(it).delete()).close()
    } catch (_: IOException) {}

    private fun url(path: String, folder: Boolean = false): HttpUrl {
        // Empty parts are dropped, so "/a//b/" and "a/b" name the same place.
        val parts = path.split('/').filter(String::isNotEmpty)
        // An empty path gives the root, already ending in a slash, whatever folder says.
        if (parts.isEmpty()) return root
        // No part may name the current or parent folder; such a path throws
        // IllegalArgumentException.
        require(parts.none {p -> p == "." || p == ".." }) { "bad storage path" }
        return root.newBuilder()
            .removePathSegment(root.pathSegments.size - 1)
            .apply { parts.forEach(::addPathSegment) }
            .apply {
                if (folder) {
                    addPathSegment("")
                }
            }
            .build()
    }

    /**
     * Asks one place about itself (depth 0) or also about what lies in it
     * (depth 1); null when the server answers 404.
     **/
    private fun propfind(url: HttpUrl, depth: Int, what: String): List<DavItem>? =
        send(Request.Builder()
            .url(url)
            .header("Depth", depth.toString())
            .method(
                "PROPFIND",
                PROPFIND.toRequestBody("application/xml; charset=utf-8".toMediaType())
            )
        ).use { response ->
            if (response.code == 404) {
                // Returns from propfind itself; use still closes the response.
                return null
            }

            ensure(response, what)
            val body = response.body ?: throw IOException("the server sent nothing")
            val stream = body.byteStream()
            // The charset comes from the Content-Type when given; otherwise null is passed and
            // DavXml decides.
            val typeCharset = body.contentType()?.charset()

            // At most MAX_ANSWER bytes, 64 MiB, of the answer are parsed.
            DavXml.parse(stream, MAX_ANSWER, typeCharset?.name())
        }

    /**
     * Sends with the current authorization. A 401 renews the authorization
     * and tries once more, and a 423 (locked) is waited out a few times.
     */
    private fun send(
        builder: Request.Builder, http: OkHttpClient = this.http
    ): Response {
        var renewed = false
        var held = 0

        while (true) {
            // auth.header() is asked on every attempt, so a renewed value replaces the earlier
            // Authorization on the same builder.
            val response = http.newCall(
                builder.header("Authorization", auth.header()).build()
            ).execute()

            // Only one renewal per call; if renew returns false, or a second 401 arrives, the 401
            // is returned and ensure reports SignIn.
            if (response.code == 401 && !renewed) {
                renewed = true
                if (auth.renew()) {
                    response.close()
                    continue
                }
            }

            // Waits 250, 500, 1000 and 2000 ms; a fifth 423 is returned to the caller.
            if (response.code == 423 && held < 4) {
                response.close()
                pause(250L shl (held++))
            } else {
                return response
            }
        }
    }

    private fun ensure(response: Response, what: String) {
        when {
            // The order matters: these codes are told apart before the generic failure below.
            response.code == 401 -> throw StorageException.SignIn()

            response.code == 403 -> throw StorageException.Refused()

            response.code == 507 -> throw StorageException.Full()
            // Redirects are not followed, so they arrive here as answers and fail.
            response.code in 300..399 ->
                throw IOException("$what: the server has moved (it answered ${response.code})")
            // isSuccessful covers 200 to 299.
            !response.isSuccessful -> throw IOException("$what failed: the server answered ${response.code}")
        }
    }

    private fun piece(file: File, offset: Long, size: Long): RequestBody = object : RequestBody() {
        override fun contentType() = "application/octet-stream".toMediaType()
        // The exact length is declared, so the server expects precisely size bytes from offset.
        override fun contentLength() = size

        override fun writeTo(sink: BufferedSink) {
            // Each call opens the file afresh and seeks to offset, so the same body can be written
            // more than once.
            RandomAccessFile(file, "r").use {
                it.seek(offset)
                val buffer = ByteArray(64 * 1024)
                var left = size
                while (left > 0) {
                    // Reads at most 64 KiB at a time, less for the last chunk of the piece.
                    val n = it.read(buffer, 0, min(buffer.size.toLong(), left).toInt())
                    if (n < 0) {
                        throw IOException("the file got shorter while it was being sent")
                    }
                    sink.write(buffer, 0, n)
                    left -= n
                }
            }
        }
    }

    /**
     * Reads and discards count bytes; an early end of stream stops without error.
     */
    private fun skip(stream: InputStream, count: Long) {
        val buffer = ByteArray(64 * 1024)
        var left = count
        while (left > 0) {
            val n = stream.read(buffer, 0, min(buffer.size.toLong(), left).toInt())
            if (n < 0) {
                return
            }
            left -= n
        }
    }

    /**
     * Shared constants: the PROPFIND request body, the answer limit, the lock age and the
     * temporary prefix.
     */
    private companion object {

        /**
         * The properties asked for in every PROPFIND.
         */
        const val PROPFIND = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<d:propfind xmlns:d=\"DAV:\" xmlns:oc=\"http://owncloud.org/ns\">" +
                "<d:prop>" +
                "<d:getetag/>" +
                "<d:getlastmodified/>" +
                "<d:getcontentlength/>" +
                "<d:resourcetype/>" +
                "<oc:id/>" +
                "</d:prop>" +
                "</d:propfind>"

        /**
         * The largest PROPFIND answer that is read.
         */
        const val MAX_ANSWER = 64L * 1024 * 1024

        /**
         * How old a lock folder may be before it is taken as abandoned.
         */
        const val STALE_LOCK = 60_000L

        /**
         * The prefix of temporary uploads and lock folders, left out of listings.
         */
        const val TEMP = ".libreencrypt-tmp-"
    }
}
