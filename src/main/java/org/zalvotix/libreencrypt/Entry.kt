package org.zalvotix.libreencrypt

/**
 * One entry of a directory listing: its name, whether it is a directory,
 * its size and the time of its last change as given by the storage, and
 * its tag.
 */
data class Entry(
    val name: String,
    val isDirectory: Boolean,
    val size: Long,
    val modified: Long,
    val tag: String
)
