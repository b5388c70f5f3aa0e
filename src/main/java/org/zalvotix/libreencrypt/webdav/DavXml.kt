/*
 * Turns a WebDAV multistatus reply into DavItem entries. A string is screened for DOCTYPE and
 * ENTITY text before parsing, while a stream is wrapped in Guard, which caps its length and
 * watches for the same declarations. Both reach read, where a namespace-aware SAX parser feeds
 * Collector. Collector tracks each element's depth below its response and gathers one wanted text
 * at a time. It merges a propstat's details only if that propstat's status carries 200. A response
 * yields an item only if it closes with an href and such a propstat.
 */
package org.zalvotix.libreencrypt.webdav

import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.HashSet
import java.util.Locale
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads the officially-defined parts of what the cloud says, without acting
 * on anything else it contains.
 *
 * DOCTYPE and ENTITY declarations are refused outright, on top of the
 * parser features that turn them off.
 */
object DavXml {
    private const val DAV = "DAV:"
    private const val OC = "http://owncloud.org/ns"

    /** From a string. */
    fun parse(xml: String): List<DavItem> {
        // Checked case-insensitively over the whole text before parsing, so "<!doctype" is refused
        // too.
        if (xml.contains("<!DOCTYPE", ignoreCase = true) ||
            xml.contains("<!ENTITY", ignoreCase = true)) {
            throw IOException("the server sent an answer that isn't accepted")
        }
        return read(InputSource(StringReader(xml)))
    }

    /** From a stream, counting the size as it passes. */
    fun parse(stream: InputStream, max: Long, encoding: String? = null): List<DavItem> {
        // Every byte the parser reads passes through Guard, so the limit and the declaration check
        // apply to the raw input.
        val source = InputSource(Guard(stream, max))
        if (encoding != null) source.encoding = encoding
        return read(source)
    }

    private fun read(source: InputSource): List<DavItem> {
        val collector = Collector()
        try {
            val factory = SAXParserFactory.newInstance()
            factory.isNamespaceAware = true
            // A parser that lacks one of these features still runs, because failures to set them
            // are swallowed here.
            for ((feature, value) in listOf(
                Pair("http://apache.org/xml/features/disallow-doctype-decl", true),
                Pair("http://xml.org/sax/features/external-general-entities", false),
                Pair("http://xml.org/sax/features/external-parameter-entities", false),
            )) {
                runCatching { factory.setFeature(feature, value) }
            }
            val reader = factory.newSAXParser().xmlReader
            reader.contentHandler = collector
            reader.errorHandler = collector
            reader.parse(source)
        } catch (e: IOException) {
            // An IOException is rethrown as it is; any other failure, such as malformed XML, is
            // wrapped below.
            throw e
        } catch (e: Exception) {
            throw IOException("the server sent an answer that can't be read", e)
        }
        return collector.out
    }

    /** Reads an HTTP date, or 0 when it can't be read. */
    private fun httpDate(text: String): Long = try {
        // Expects an RFC 1123 date with a zone name; text that doesn't match gives 0 rather than
        // an error.
        SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
            .parse(text.trim())?.time ?: 0L
    } catch (e: ParseException) {
        0L
    }

    /**
     * Holds one response's state at a time: item fields reset when a response opens, propstat
     * fields reset when a propstat opens, and out grows only when a response closes.
     */
    private class Collector : DefaultHandler() {
        val out = ArrayList<DavItem>()

        // The element names from the root, to check where each one sits.
        private val path = ArrayList<String>()

        /**
         * Elements outside DAV, except the OC id, map to "", which matches no wanted name but
         * still holds its place in path.
         */
        private fun key(uri: String, local: String) = when {
            uri == DAV -> local
            uri == OC && local == "id" -> "oc:id"
            else -> ""
        }

        // The entry being read.
        private var inResponse = false
        private var base = 0
        private var href: String? = null
        private var hrefSeen = false
        private var status: String? = null
        private var statusSeen = false
        private var propSeen = false
        private var found = false
        private var inProp = false
        private var etagText: String? = null
        private var modifiedText: String? = null
        private var sizeText: String? = null
        private var idText: String? = null
        private var typeSeen = false
        private var collection = false
        // Only the first copy of each of what is wanted is believed.
        private val firstSeen = HashSet<String>()
        private var etag: String? = null
        private var modified = 0L
        private var size = 0L
        private var isDir = false
        private var id: String? = null

        // The one detail being collected, so only it is gathered.
        private var gather = ""
        /**
         * -1 when nothing is being gathered; otherwise the path index of the element being
         * gathered, so its own end tag can be told apart from nested ones.
         */
        private var gatherAt = -1
        private val text = StringBuilder()

        private fun startText(what: String, at: Int) {
            gather = what
            gatherAt = at
            text.setLength(0)
        }

        override fun startElement(
            uri: String, local: String, qName: String, attributes: Attributes,
        ) {
            val name = key(uri, local)
            path.add(name)
            val now = path.size - 1
            if (!inResponse) {
                if (name == "response") {
                    inResponse = true; base = now
                    href = null; hrefSeen = false; etag = null; modified = 0
                    size = 0; isDir = false; id = null; found = false
                }
                return
            }
            if (gatherAt >= 0) return
            // Depth below the response: href and propstat are 1, status and prop are 2, details
            // inside prop are 3, and collection inside resourcetype is 4.
            val depth = now - base
            // Inside a propstat, two or more levels below the response.
            val ok = depth >= 2 && path[base + 1] == "propstat"
            when {
                depth == 1 && name == "href" && !hrefSeen -> {
                    hrefSeen = true; startText("href", now)
                }
                // A new propstat drops the previous propstat's raw text and its seen details, but
                // not values already merged into the item.
                depth == 1 && name == "propstat" -> {
                    status = null; statusSeen = false; propSeen = false
                    inProp = false; etagText = null; modifiedText = null
                    sizeText = null; idText = null; typeSeen = false
                    collection = false; firstSeen.clear()
                }
                // Later copies of status or prop fall through this when without effect.
                depth == 2 && ok && name == "status" && !statusSeen -> {
                    statusSeen = true; startText("status", now)
                }
                depth == 2 && ok && name == "prop" && !propSeen -> {
                    propSeen = true; inProp = true
                }
                depth == 3 && inProp && name != "" -> {
                    // Only the first copy of a detail is believed.
                    if (!firstSeen.add(name)) return
                    when (name) {
                        "getetag", "getlastmodified", "getcontentlength",
                        "oc:id" -> startText(name, now)
                        "resourcetype" -> typeSeen = true
                    }
                }
                depth == 4 && inProp && name == "collection" &&
                    path[base + 3] == "resourcetype" -> collection = true
            }
        }

        /**
         * Text can arrive in several pieces, and can come from nested elements, so it is appended
         * until the gathered element ends.
         */
        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (gatherAt >= 0) text.append(ch, start, length)
        }

        override fun endElement(uri: String, local: String, qName: String) {
            val now = path.size - 1
            val name = path.removeAt(now)
            if (!inResponse) {
                return
            }
            // href is trimmed here; the other values are trimmed when their propstat ends.
            if (gatherAt == now) {
                val value = text.toString()
                when (gather) {
                    "href" -> href = value.trim()
                    "status" -> status = value
                    "getetag" -> etagText = value
                    "getlastmodified" -> modifiedText = value
                    "getcontentlength" -> sizeText = value
                    "oc:id" -> idText = value
                }
                gatherAt = -1
                return
            }
            if (gatherAt >= 0) return
            when (now - base) {
                // End of a prop.
                2 -> if (name == "prop") inProp = false
                // End of a propstat.
                1 -> if (name == "propstat") endPropstat()
                // End of the response: kept only if it had an OK propstat.
                0 -> {
                    val h = href
                    // Needs both an href and an OK propstat; a blank entity tag ends up null,
                    // having been trimmed to "" when it was merged.
                    if (h != null && found) {
                        out.add(
                            DavItem(
                                href = h, isDir = isDir,
                                etag = etag?.takeIf { it.isNotEmpty() },
                                modified = modified, size = size, ownCloudId = id,
                            )
                        )
                    }
                    inResponse = false
                }
            }
        }

        private fun endPropstat() {
            // " 200" matches a status like "HTTP/1.1 200 OK" but not "HTTP/1.1 404 Not Found"; a
            // later OK propstat overwrites values an earlier one set.
            if ((status ?: "").contains(" 200") && propSeen) {
                found = true
                etagText?.let { etag = it.trim() }
                modifiedText?.let { modified = httpDate(it) }
                // A length that isn't a whole number, such as "12kb", leaves the earlier size in
                // place, and a blank id likewise leaves the earlier id.
                sizeText?.let { text -> text.trim().toLongOrNull()?.let { size = it } }
                idText?.let { text ->
                    val id = text.trim()
                    if (id.isNotEmpty()) this.id = id
                }
                // Without a resourcetype, isDir stays as an earlier OK propstat left it, or false
                // if none set it.
                if (typeSeen) isDir = collection
            }
        }
    }

    /**
     * Passes the reply through, counting its bytes and refusing DOCTYPE and
     * ENTITY declarations.
     */
    private class Guard(
        private val from: InputStream,
        private val max: Long,
    ) : InputStream() {
        private var count = 0L
        /**
         * The last eight bytes seen, one per byte of the Long, with ASCII letters upper-cased.
         */
        private var tail = 0L

        override fun read(): Int {
            val byte = from.read()
            if (byte >= 0) see(byte)
            return byte
        }

        override fun read(buffer: ByteArray, off: Int, len: Int): Int {
            val n = from.read(buffer, off, len)
            // At end of stream n is -1, so this loop runs zero times.
            for (i in 0 until n) see(buffer[off + i].toInt() and 0xff)
            return n
        }

        override fun close() = from.close()

        private fun see(byte: Int) {
            // With max 10, the eleventh byte throws, so no more than max bytes reach the parser.
            if (++count > max) throw IOException("the server's answer is far too long")
            // Shifting by 8 pushes the oldest byte out; subtracting 32 upper-cases a-z, so
            // "<!entity" matches as well.
            tail = (tail shl 8) or (if (byte in 'a'.code..'z'.code) byte - 32 else byte).toLong()
            if (tail == ENTITY || tail == DOCTYPE_TAIL) {
                throw IOException("the server sent an answer that isn't accepted")
            }
        }

        private companion object {
            // The last eight bytes, upper-cased, are compared against these.
            val ENTITY = pack("<!ENTITY")
            /**
             * "<!DOCTYPE" is nine bytes, one more than a Long holds, so its last eight are matched
             * instead.
             */
            val DOCTYPE_TAIL = pack("!DOCTYPE")

            /**
             * Packs characters with the first in the highest byte used, the same order that tail
             * builds; for example, "AB" gives 0x4142.
             */
            fun pack(text: String): Long {
                var out = 0L
                for (c in text) out = (out shl 8) or c.code.toLong()
                return out
            }
        }
    }
}
