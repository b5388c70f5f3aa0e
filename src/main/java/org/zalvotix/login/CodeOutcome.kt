/*
 * Possible results of one code request: a granted code with its server details, no manager, a
 * failure reason, or a pending approval carrying an optional intent sender.
 */
package org.zalvotix.login

import android.content.IntentSender

/**
 * What asking the manager for a code for one server decided.
 */
sealed class CodeOutcome {
    data class Granted(
        val code: String, val serverId: String, val fp: String,
        val serverName: String, val person: String
    ) : CodeOutcome()
    object NoManager : CodeOutcome()
    data class Failed(val error: String) : CodeOutcome()
    data class ApprovalNeeded(val approve: IntentSender?) : CodeOutcome()
}
