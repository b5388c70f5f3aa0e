/*
 * Answers the two PackageSource questions from the device package manager: which packages share a
 * uid, and the SHA-256 hex fingerprints of a package's signing certificates. Failures become empty
 * results, which CallerCheck turns into a refusal or a non-match.
 */
package org.zalvotix.login

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

// Reads an app's signing certificates as lowercase hex SHA-256 over their bytes.
class AndroidPackageSource(private val ctx: Context) : PackageSource {

    override fun packagesForUid(uid: Int): List<String> = try {
        ctx.packageManager.getPackagesForUid(uid)?.toList() ?: emptyList()
    } catch (e: Exception) { emptyList() }

    override fun certsOf(pkg: String): Set<String> {
        return try {
            val pm = ctx.packageManager
            // From API 28 the signers come from signingInfo.apkContentsSigners; older releases use
            // the deprecated signatures array.
            val sigs = if (Build.VERSION.SDK_INT >= 28) {
                val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
            }
            sigs?.map { sha256Hex(it.toByteArray()) }?.toSet() ?: emptySet()
        } catch (e: Exception) { emptySet() }
    }

    private fun sha256Hex(b: ByteArray): String {
        val d = MessageDigest.getInstance("SHA-256").digest(b)
        // Each byte becomes two lowercase hex digits, so a 32-byte digest gives a 64-character
        // string.
        return d.joinToString("") { "%02x".format(it) }
    }
}
