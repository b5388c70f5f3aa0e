package org.zalvotix.libreencrypt.app

/** Metadata for one entry. */
data class Attr(
    val folder: Boolean,
    val size: Long,
    val modified: Long,
)
