/*
 * A vault on the list, as Library keeps it in vaults.json: its own id, the name shown, the
 * account it is on (null for a folder on this device), its path there, the vault's own id from its
 * config, and whether the password keeper holds its password.
 */
package org.zalvotix.libreencrypt.app

data class SavedVault(
    val id: String,
    val name: String,
    val account: String?,
    val path: String,
    val vaultId: String = "",
    val inKeeper: Boolean = false,
)

/** A portal server's refusal, in words that can be shown as they are. */
class PortalRefused(val words: String) : Exception(words)

/** Where Library keeps account passwords: sealed so that only this app can read them. */
interface Secrets {
    fun put(name: String, secret: String)
    fun get(name: String): String?
    fun remove(name: String)
}
