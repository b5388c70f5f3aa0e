/*
 * Decides whether a calling app or a provider is one of the known apps. verify() checks in order:
 * a claimed package, a table row that asks, sole ownership of the uid, then a certificate match.
 * isManager() runs only the package and certificate steps for the manager row. Both end in
 * certMatches, which compares fingerprints without regard to case.
 */
package org.zalvotix.login

// Only a caller naming a known asking package that owns its uid and whose real signing certificate matches is accepted.
object CallerCheck {

    sealed class Verdict {
        /** the caller is the app it claims to be */
        data class Ok(val app: KnownApp) : Verdict()
        /** anything else is turned away */
        data class Refused(val why: String) : Verdict()
    }

    /**
     * Prove the caller is who it says it is. [src] reveals a package's real certificate.
     *
     * @param callingPackage claimed package ([getCallingPackage]); null or blank is refused.
     * @param uid app's kernel identity ([Binder.getCallingUid]); other apps cannot change it.
     * @param src answers "which app owns this uid?" and "what is its certificate?"
     */
    fun verify(callingPackage: String?, uid: Int, src: PackageSource,
               table: AppTable = KnownApps.table): Verdict {
        if (callingPackage.isNullOrBlank()) return Verdict.Refused("no caller")
        val app = table.byPackage(callingPackage) ?: return Verdict.Refused("unknown app")
        if (!app.asks) return Verdict.Refused("not an app that asks")
        // the uid must belong to exactly that package
        val owners = src.packagesForUid(uid)
        // A uid shared by several packages is refused even when the claimed one is among them, for
        // example owners ["a", "b"] for claim "a".
        if (owners.size != 1 || owners[0] != callingPackage) return Verdict.Refused("package does not own its uid")
        // its real signature, against the table
        if (!certMatches(app, src.certsOf(callingPackage))) return Verdict.Refused("signature")
        return Verdict.Ok(app)
    }

    /**
     * Only the real manager (right package, right signature) may answer as the manager.
     * Provider counterpart of [verify]; the manager uses no uid check.
     */
    fun isManager(pkg: String?, src: PackageSource, table: AppTable = KnownApps.table): Boolean {
        val m = table.manager ?: return false
        // Only the manager row's own package passes, and its certificates are read for that same
        // package.
        if (pkg != m.pkg) return false
        return certMatches(m, src.certsOf(m.pkg))
    }

    private fun certMatches(app: KnownApp, current: Set<String>): Boolean {
        val allowed = app.certs.map { it.lowercase() }.toSet()
        // A row with no listed certificates can never match, so it is refused rather than letting
        // any signer through.
        if (allowed.isEmpty()) return false
        return current.any { it.lowercase() in allowed }
    }
}
