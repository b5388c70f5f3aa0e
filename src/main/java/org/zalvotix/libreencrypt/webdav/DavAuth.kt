package org.zalvotix.libreencrypt.webdav

/** How requests identify the user. */
interface DavAuth {
    /** The value for the Authorization header. */
    fun header(): String

    /** Ask for a new value if the last one is refused. True if there is one. */
    fun renew(): Boolean = false
}
