/*
 * A sealed set of replies from the portal app, so a `when` over it can cover every case without an
 * else.
 */
package org.zalvotix.libreencrypt.ui

/** What the portal app answered when asked for a code. */
sealed class PortalAnswer {

    class No(val words: String) : PortalAnswer()

    class Locked(val words: String) : PortalAnswer()

    class Code(val code: String, val fingerprint: String) : PortalAnswer()

    /* The user has to agree first; the answer is handed to the callback. */
    class AskFirst(val ask: ((Boolean) -> Unit) -> Unit) : PortalAnswer()
}
