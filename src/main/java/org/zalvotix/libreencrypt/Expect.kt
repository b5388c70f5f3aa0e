package org.zalvotix.libreencrypt

/**
 * What the storage must find at a path: anything, a thing with a given
 * tag, or nothing.
 */
sealed class Expect {
    /**
     * Whatever is there now, including nothing.
     */
    object Anything : Expect()

    /**
     * The path must hold a file that still has the given tag.
     */
    data class Unchanged(val tag: String) : Expect()

    /**
     * The path must be free.
     */
    object Absent : Expect()
}
