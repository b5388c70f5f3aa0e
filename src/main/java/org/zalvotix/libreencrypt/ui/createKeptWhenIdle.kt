/*
 * Waits, checking every 50 ms, until working is null, then runs make under the "Making…" label
 * with the given arguments and a final true.
 */
package org.zalvotix.libreencrypt.ui

import kotlinx.coroutines.delay

suspend fun AppModel.createKeptWhenIdle(
    account: String,
    parent: String,
    clean: String,
    password: String,
    keepForFingerprint: Boolean,
    id: String,
) {
    // Wait until no other job is running.
    while (working != null) {
        delay(50)
    }
    run("Making…") {
        make(
            account,
            parent,
            clean,
            password,
            keepForFingerprint,
            id,
            true,
        )
    }
}
