/*
 * Holds the two fixed app entries and an active table that readers take from `table`; it starts as
 * the baseline built from both entries and can be swapped at runtime.
 */
package org.zalvotix.login

/**
 * The table of apps this module talks to: the ZalvoTix manager and the
 * LibreEncrypt app.
 *
 * Two tables:
 *  - `public` — the fixed baseline with both entries.
 *  - `table`  — the active table; starts as the baseline and can be replaced.
 */
object KnownApps {
    const val AUTHORITY = "org.zalvotix.app.login"
    /** Id of the manager's entry. */
    const val MANAGER_ID = "manager"
    const val MANAGER_PACKAGE = "org.zalvotix.app"
    /**
     * The manager entry passes asks = false, so unlike LIBREENCRYPT it does not take the default
     * of true.
     */
    val MANAGER = KnownApp(
        MANAGER_ID,
        MANAGER_PACKAGE,
        "ZalvoTix",
        setOf("d80274569ccca8b598d58c3df56f278f12fef9e85da0f49fa4238130554ac1df"),
        asks = false,
    )

    val LIBREENCRYPT = KnownApp(
        id = "libreencrypt",
        pkg = "org.zalvotix.libreencrypt",
        title = "LibreEncrypt",
        certs = setOf("8e427246c688ba33b5bbc1462fe589d4bffb7bf43246535a753bb33885db2ab2"),
    )

    /** The fixed baseline. */
    val `public`: AppTable = AppTable(listOf(MANAGER, LIBREENCRYPT))

    /** The active table. Starts as the baseline. */
    @Volatile
    var table: AppTable = `public`
}
