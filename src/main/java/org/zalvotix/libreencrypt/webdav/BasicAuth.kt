/*
 * Builds the Basic Authorization value once, in UTF-8, and keeps renew's default of false.
 */
package org.zalvotix.libreencrypt.webdav

import okhttp3.Credentials

/** Username and password, sent the old HTTP way, with every request. */
class BasicAuth(name: String, password: String) : DavAuth {
    private val value = Credentials.basic(name, password, Charsets.UTF_8)
    override fun header() = value
}
