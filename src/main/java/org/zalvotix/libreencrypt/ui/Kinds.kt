/*
 * The small types the screens and the model pass around: a file arriving from another app, the
 * offer of a synced copy, and what the platform's fingerprint unlock and password keeper do.
 */
package org.zalvotix.libreencrypt.ui

import java.io.InputStream

/** A file handed to the app; open gives a new stream on each call. */
class Incoming(val name: String, val open: () -> InputStream)

/** A vault on an account that LibreSync also keeps as a copy on this device. */
data class CopyOffer(val account: String?, val folder: String, val copy: SyncedCopy)

/** Unlocking by fingerprint: the password is sealed for a vault and unsealed on a later unlock. */
interface Fingerprint {
    fun available(): Boolean
    fun remembers(vaultId: String): Boolean
    fun forget(vaultId: String)
    fun remember(vaultId: String, password: String, then: (Boolean) -> Unit)
    fun unlock(vaultId: String, then: (String?) -> Unit)
}

/** What a password keeper answers for a vault. */
sealed class Kept {
    class Password(val value: String) : Kept()
    object None : Kept()
    class No(val words: String?) : Kept()
}

/** Another app that keeps vault passwords. */
interface PasswordKeeper {
    fun there(): Boolean
    val canPick: Boolean get() = true
    fun get(vaultId: String, name: String, then: (Kept) -> Unit)
    fun pick(vaultId: String, name: String, then: (Kept) -> Unit)
    fun save(vaultId: String, name: String, password: String, then: (where: String?, why: String?) -> Unit)
}
