package org.zalvotix.libreencrypt.app

/**
 * An edit a person still intends, held for a retry. Every operation routes
 * through the [VaultFs] that owns it.
 */
class Pending internal constructor(val name: String, private val owner: VaultFs, internal val doc: Any) {
    /** Write the held edit again. */
    fun retry(): Boolean = owner.retry(this)

    /** Drop the held edit. */
    fun discard() = owner.discard(this)
}
