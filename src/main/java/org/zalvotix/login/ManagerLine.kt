package org.zalvotix.login

import android.content.IntentSender

/*
 * org.zalvotix.login — the line calls to the manager go through.
 */
interface ManagerLine {

    /** One reply: its JSON, its version and an optional approval sender. */
    class Reply(val json: String?, val v: Int, val approve: IntentSender?)

    /** Calls [method] with [arg] and [extras]. */
    fun call(method: String, arg: String?, extras: Map<String, String>): Reply?

    /** Whether [call] reaches a real manager. */
    fun managerIsReal(): Boolean
}
