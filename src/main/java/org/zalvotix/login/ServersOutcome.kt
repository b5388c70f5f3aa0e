/*
 * A server-list request ends in one of three outcomes: choices, no manager, or an error string.
 */
package org.zalvotix.login

sealed class ServersOutcome {
    data class Ok(val choices: List<Choice>) : ServersOutcome()

    object NoManager : ServersOutcome()

    data class Failed(val error: String) : ServersOutcome()
}
