package org.zalvotix.libreencrypt.ui

/** A synced copy at a path, and whether it is only downloaded. */
data class SyncedCopy(val path: String, val downloadOnly: Boolean)
