package org.zalvotix.libreencrypt.app

import org.zalvotix.libreencrypt.Vault

/**
 * A vault that is unlocked at the moment: the decrypted surface and where its
 * changes get written.
 *
 * [busy] counts opens and shares in use; a lock arriving while any is in use
 * is held until the last lets go.
 */
class OpenVault(
    val saved: SavedVault,
    val vault: Vault,
    private val place: Place,
    private val clock: () -> Long,
) {
    /** When this was last used in a way that should keep it open. */
    internal var used: Long = clock()

    /** Opens and shares in use. A vault is not closed under any of them. */
    internal var busy = 0

    /** Set when a lock arrives while something is using the vault; the last done locks it. */
    internal var lockWhenFree = false

    /** Seal the vault and drop the location. */
    internal fun end() {
        vault.close()
        place.close()
    }
}
