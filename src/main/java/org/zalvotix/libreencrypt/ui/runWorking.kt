/*
 * Runs body, turns any Exception into error, and always clears working afterwards.
 */
package org.zalvotix.libreencrypt.ui

suspend fun AppModel.runWorking(
    body: suspend () -> Unit,
) {
    try {
        body()
    } catch (e: Exception) {
        error = plain(e)
    } finally {
        working = null
    }
}
