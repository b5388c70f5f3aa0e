/*
 * Where a vault's files are: the storage and the base path inside it. Closing the place lets go of
 * the storage's connections and spool when it holds any.
 */
package org.zalvotix.libreencrypt.app

import java.io.Closeable
import org.zalvotix.libreencrypt.Storage

class Place(val storage: Storage, val base: String) : Closeable {
    override fun close() {
        (storage as? Closeable)?.close()
    }
}
