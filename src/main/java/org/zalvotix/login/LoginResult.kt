/*
 * Builds three kinds of JSON reply, each stamped with version 1: server choices, the outcome of a
 * code exchange, and grant rows. It also parses each kind back. Every parser starts with obj,
 * which turns null, unparsable or wrong-version text into null; the list parsers then return null
 * and parseCode returns Failed(bad_answer). Parsers drop entries whose ids fail the hex pattern,
 * blank out bad fingerprints, and pass free text through Text.clean with per-field ceilings.
 * Builders write their input without checking it.
 */
package org.zalvotix.login

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/*
 * org.zalvotix.login — the versioned JSON replies about manager servers,
 * manager codes and grants: built here and parsed back here, with ids, codes
 * and fingerprints checked against fixed patterns and every text field passed
 * through [Text.clean] with its own ceiling.
 */
object LoginResult {

    const val JSON = "json"
    const val V = "v"
    /**
     * A reply is accepted only when its v field equals this exactly, so a reply carrying 2, or one
     * with no v at all, is refused in obj.
     */
    const val VERSION = 1

    const val M_SERVERS = "servers"
    const val M_CODE = "code"
    const val M_GRANTS = "grants"

    const val E_NOT_RUNNING = "not_running"
    const val E_NOT_SIGNED_IN = "not_signed_in"
    const val E_UNREACHABLE = "unreachable"
    const val E_APPROVAL = "approval_needed"
    const val E_REFUSED = "refused"
    const val E_BAD = "bad_answer"

    const val X_SERVER = "server"
    const val APPROVE = "approve"

    /**
     * Ids are 8 to 32 lowercase hex characters; unlike fingerprints they are not lowercased before
     * matching, so uppercase ids are rejected.
     */
    private val ID = Regex("[a-f0-9]{8,32}")
    private val CODE = Regex("[A-Za-z0-9_-]{8,160}")
    /**
     * Exactly 64 lowercase hex characters; parsers lowercase the input before matching, so
     * uppercase fingerprints still pass.
     */
    private val FP = Regex("[0-9a-f]{64}")

    /** The list of server choices as a versioned JSON reply. */
    @Throws(JSONException::class)
    fun buildServers(list: List<Choice>): String {
        val arr = JSONArray()
        for (c in list) {
            arr.put(
                JSONObject()
                    .put("id", c.serverId)
                    .put("name", c.serverName)
                    .put("person", c.person)
                    .put("address", c.address)
                    .put("fp", c.fp)
                    .put("approved", c.approved),
            )
        }
        return JSONObject().put(V, VERSION).put(M_SERVERS, arr).toString()
    }

    /** Skips entries with a malformed id or an empty name; a malformed fingerprint becomes empty. */
    fun parseServers(json: String?): List<Choice>? {
        val root = obj(json) ?: return null
        // A reply with no servers array gives null, which differs from the empty list a valid
        // reply with no entries gives.
        val arr = root.optJSONArray(M_SERVERS) ?: return null
        val out = ArrayList<Choice>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id")
            if (!id.matches(ID)) continue
            // For example, 64 uppercase hex characters are lowercased and kept, while 63
            // characters or a missing fp become an empty string.
            val fp = o.optString("fp").lowercase().takeIf { it.matches(FP) }.orEmpty()
            val name = Text.clean(o.optString("name"), Text.NAME_MAX)
            // The check comes after cleaning, so a name made only of control characters or spaces
            // counts as empty and the entry is dropped.
            if (name.isEmpty()) continue
            // A missing approved field parses as false.
            out.add(
                Choice(
                    serverId = id,
                    serverName = name,
                    person = Text.clean(o.optString("person"), Text.PERSON_MAX),
                    address = Text.clean(o.optString("address"), Text.ADDRESS_MAX),
                    fp = fp,
                    approved = o.optBoolean("approved"),
                ),
            )
        }
        return out
    }

    /** The outcome of one whole exchange. */
    sealed class Code {
        data class Granted(
            val code: String,
            val serverId: String,
            val fp: String,
            val name: String,
            val person: String,
        ) : Code()

        /** Approval is still needed. */
        object ApprovalNeeded : Code()

        /** The exchange did not complete; [error] is a short error word. */
        data class Failed(val error: String) : Code()
    }

    @Throws(JSONException::class)
    fun buildCode(c: Code): String {
        val o = JSONObject().put(V, VERSION)
        when (c) {
            is Code.Granted ->
                o.put("ok", true)
                    .put("code", c.code)
                    .put("server", c.serverId)
                    .put("fp", c.fp)
                    .put("name", c.name)
                    .put("person", c.person)
            is Code.ApprovalNeeded -> o.put("ok", false).put("error", E_APPROVAL)
            is Code.Failed -> o.put("ok", false).put("error", c.error)
        }
        return o.toString()
    }

    fun parseCode(json: String?): Code {
        val root = obj(json) ?: return Code.Failed(E_BAD)
        // A missing ok counts as false, so a reply that lacks it is read as a failure.
        if (!root.optBoolean("ok")) {
            // The error word must be 1 to 32 lowercase letters or underscores; a missing or
            // malformed word becomes bad_answer.
            val error = root.optString("error").takeIf { it.matches(Regex("[a-z_]{1,32}")) } ?: E_BAD
            // This makes buildCode(ApprovalNeeded) round-trip, and it also means
            // Failed("approval_needed") parses back as ApprovalNeeded rather than as Failed.
            return if (error == E_APPROVAL) Code.ApprovalNeeded else Code.Failed(error)
        }
        val code = root.optString("code")
        val id = root.optString("server")
        // A field that does not parse fails the whole exchange.
        if (!code.matches(CODE) || !id.matches(ID)) return Code.Failed(E_BAD)
        // Here name and person may come out empty after cleaning, whereas parseServers drops an
        // entry whose name is empty.
        return Code.Granted(
            code = code,
            serverId = id,
            fp = root.optString("fp").lowercase().takeIf { it.matches(FP) }.orEmpty(),
            name = Text.clean(root.optString("name"), Text.NAME_MAX),
            person = Text.clean(root.optString("person"), Text.PERSON_MAX),
        )
    }

    /** A bare failure reply carrying [word]. */
    @Throws(JSONException::class)
    fun error(word: String): String = buildCode(Code.Failed(word))

    data class GrantRow(val serverId: String, val name: String, val approved: Boolean)

    @Throws(JSONException::class)
    fun buildGrants(rows: List<GrantRow>): String {
        val arr = JSONArray()
        for (g in rows) {
            arr.put(
                JSONObject()
                    .put("server", g.serverId)
                    .put("name", g.name)
                    .put("approved", g.approved),
            )
        }
        return JSONObject().put(V, VERSION).put(M_GRANTS, arr).toString()
    }

    fun parseGrants(json: String?): List<GrantRow>? {
        val root = obj(json) ?: return null
        val arr = root.optJSONArray(M_GRANTS) ?: return null
        val out = ArrayList<GrantRow>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("server")
            if (!id.matches(ID)) continue
            // Unlike in parseServers, a row whose cleaned name is empty is kept.
            out.add(GrantRow(id, Text.clean(o.optString("name"), Text.NAME_MAX), o.optBoolean("approved")))
        }
        return out
    }

    /**
     * runCatching turns a JSONException from malformed text into null, and optInt yields 0 when v
     * is missing, so an unversioned object is refused too.
     */
    private fun obj(json: String?): JSONObject? =
        runCatching { json?.let(::JSONObject)?.takeIf { it.optInt(V) == VERSION } }.getOrNull()
}
