/*
 * Fills the Places screen for s. Each app gets a background search with the first account other
 * than s.account that it holds. The account's folder is then listed. Under OPEN, a folder holding
 * a vault.cryptomator or masterkey.cryptomator file is picked at once. Otherwise visible
 * subfolders are shown, and under OPEN found also gets findVaults' result. Every write first
 * checks that screen is still s, so a lookup for a screen already left changes nothing.
 */
package org.zalvotix.libreencrypt.ui

import java.io.Closeable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.zalvotix.libreencrypt.Entry
import org.zalvotix.libreencrypt.VaultFiles
import org.zalvotix.libreencrypt.app.FileApp
import org.zalvotix.libreencrypt.app.findVaults

suspend fun AppModel.lookIn(
    scope: CoroutineScope,
    apps: List<FileApp>,
    s: Screen.Places,
) {
    apps.forEach { app ->
        val account = library.accounts
            .firstOrNull { a -> a.id != s.account && app.holds(a) } ?: return@forEach
        scope.launch { searchApp(s, app, account) }
    }

    try {
        val storage = placeStorage(s.account)
        try {
            val entries = storage.list(s.folder)
            // A folder that is itself a vault is picked right away.
            val direct = s.aim == Aim.OPEN &&
                entries.any { e ->
                    !e.isDirectory &&
                        (e.name == VaultFiles.CONFIG || e.name == VaultFiles.MASTERKEY)
                }
            if (direct) {
                if (screen != s) return
                pickVault(s.account, s.folder)
                return
            }
            // Dot-named folders are dropped, and sorting ignores case, so "b" comes before "C".
            val folders = entries.filter { e -> e.isDirectory && !e.name.startsWith(".") }
                .map(Entry::name)
                .sortedBy { name -> name.lowercase() }
            if (screen != s) return
            places = Seen(folders)
            if (s.aim == Aim.OPEN) {
                val vaults = findVaults(storage, s.folder, 2, 150)
                if (screen != s) return
                found = vaults
            }
        } finally {
            (storage as? Closeable)?.close()
        }
    } catch (e: Exception) {
        if (screen != s) return
        error = plain(e)
        places = Seen(emptyList())
        found = emptyList()
    }
}
