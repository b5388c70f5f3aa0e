package org.zalvotix.libreencrypt.webdav

/** What one entry reports about itself. */
data class DavItem(
    val href: String,
    val isDir: Boolean,
    /** The entity tag as sent, or null when there is none. */
    val etag: String?,
    val modified: Long,
    val size: Long,
    val ownCloudId: String?,
)
