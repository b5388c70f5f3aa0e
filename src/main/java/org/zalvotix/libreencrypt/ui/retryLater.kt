/*
 * Calls retry on the given Unsaved right away and returns its result.
 */
package org.zalvotix.libreencrypt.ui

fun retryLater(unsaved: Unsaved) = unsaved.retry()
