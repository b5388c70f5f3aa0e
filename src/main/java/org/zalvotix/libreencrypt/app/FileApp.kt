/*
 * Describes a file app by one or two addresses and decides whether an account belongs to it by
 * comparing origins, not raw strings.
 */
package org.zalvotix.libreencrypt.app

import org.zalvotix.cloudsignin.CloudAddresses

/** A file app on the account. */
data class FileApp(
    val title: String,
    val address: String,
    /** A second address the app may be reached under, if any. */
    val vpnAddress: String? = null,
) {
    /** Every address this app may be reached under. */
    val addresses: List<String> get() = CloudAddresses.candidates(address, vpnAddress)

    /** Is this an app that may hold this account?  Not string equality: it holds the
     *  account when one of the account's server or roots has the same origin as one of
     *  this app's addresses. */
    fun holds(account: Account): Boolean {
        // Addresses with no origin are dropped, and `== true` below makes an account address with
        // no origin count as no match.
        val ours = addresses.mapNotNull(CloudAddresses::origin).toSet()
        return (listOf(account.server, account.root) + account.otherRoots).any {
            CloudAddresses.origin(it)?.let(ours::contains) == true
        }
    }
}
