/*
 * Each request first checks that the manager is real, then sends one named call over the line and
 * maps the versioned reply to an outcome; a thrown exception or a null reply becomes
 * "unreachable", and any version other than 1 becomes "bad_answer".
 */
package org.zalvotix.login

/**
 * Talks to the manager over a [ManagerLine]: lists servers and gets
 * short-lived codes for one server.
 */
class LoginClientCore(private val line: ManagerLine) {

    /** The list of servers, as reported by the manager. */
    fun servers(app: String): ServersOutcome {
        if (!line.managerIsReal()) return ServersOutcome.NoManager
        val reply = try {
            line.call("servers", app, emptyMap())
        } catch (_: Exception) {
            null
        } ?: return ServersOutcome.Failed("unreachable")
        val res = when (reply.v) {
            1 -> {
                val list = LoginResult.parseServers(reply.json)
                // When the reply is not a server list, it may still be a failure in code form; its
                // error text is kept, otherwise "bad_answer" is used.
                if (list != null) return ServersOutcome.Ok(list)
                (LoginResult.parseCode(reply.json) as? LoginResult.Code.Failed)?.error ?: "bad_answer"
            }
            else -> "bad_answer"
        }
        return ServersOutcome.Failed(res)
    }

    /** A code for one server. */
    fun code(app: String, serverId: String): CodeOutcome {
        if (!line.managerIsReal()) return CodeOutcome.NoManager
        val reply = try {
            line.call("code", app, mapOf("server" to serverId))
        } catch (_: Exception) {
            null
        } ?: return CodeOutcome.Failed("unreachable")
        if (reply.v != 1) return CodeOutcome.Failed("bad_answer")

        // The reply's approve sender is passed on only for ApprovalNeeded, and a granted code is
        // returned only when its server id matches the one requested.
        return when (val res = LoginResult.parseCode(reply.json)) {
            is LoginResult.Code.Granted -> if (res.serverId != serverId) {
                // Consent bound this code to the id asked for above; anything else
                // in the answer is a mix-up, not a code we may hand on.
                CodeOutcome.Failed("bad_answer")
            } else {
                CodeOutcome.Granted(
                    res.code, res.serverId, res.fp,
                    res.name, res.person,
                )
            }
            LoginResult.Code.ApprovalNeeded -> CodeOutcome.ApprovalNeeded(reply.approve)
            is LoginResult.Code.Failed -> CodeOutcome.Failed(res.error)
        }
    }
}
