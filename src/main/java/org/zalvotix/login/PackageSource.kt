package org.zalvotix.login

/*
 * org.zalvotix.login — package information, behind an interface.
 */
interface PackageSource {

    /** The certificates [pkg] is signed with. */
    fun certsOf(pkg: String): Set<String>

    /** The packages running as [uid]. */
    fun packagesForUid(uid: Int): List<String>
}
