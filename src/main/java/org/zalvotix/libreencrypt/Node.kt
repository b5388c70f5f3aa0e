/*
 * Name, kind, size, modification time and optional version of one entry.
 */
package org.zalvotix.libreencrypt

data class Node(
    val name: String,
    val kind: Kind,
    val size: Long,
    val modified: Long,
    /** Opaque version tag, empty when none is given. */
    val version: String = "",
)
