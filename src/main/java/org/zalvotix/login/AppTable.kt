/*
 * Holds the known-app rows and finds them by package or id, returning the first match; the manager
 * is the row whose id is "manager".
 */
package org.zalvotix.login

// The table of known apps.
class AppTable(val rows: List<KnownApp>) {

    fun byPackage(pkg: String?): KnownApp? = rows.firstOrNull { it.pkg == pkg }
    fun byId(id: String?): KnownApp? = rows.firstOrNull { it.id == id }
    val manager: KnownApp? get() = byId("manager")

    // A row for the same id replaces the old one; nothing else is removed.
    fun plus(extra: List<KnownApp>): AppTable {
        val keep = rows.filter { r -> extra.none { it.id == r.id } }
        return AppTable(keep + extra)
    }
}
