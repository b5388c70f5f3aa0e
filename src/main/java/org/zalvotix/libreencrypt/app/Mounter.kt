package org.zalvotix.libreencrypt.app

import java.io.Closeable
import java.io.File

/**
 * Something that can put a [VaultFs] where other apps can open it.
 */
interface Mounter {
    /**
     * Mount [files] at [point] for other apps to read, for as long as the
     * returned handle stays open.
     */
    fun mount(files: VaultFs, point: File): Closeable
}
