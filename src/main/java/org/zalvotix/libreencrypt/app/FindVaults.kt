/*
 * Searches breadth-first for Cryptomator vault folders, listing each level's folders in one
 * batched storage call.
 */
package org.zalvotix.libreencrypt.app

import org.zalvotix.libreencrypt.Entry
import org.zalvotix.libreencrypt.Storage
import org.zalvotix.libreencrypt.VaultFiles
import org.zalvotix.libreencrypt.joinPath

/** Walk the account hunting for Cryptomator vaults. A folder is a vault when it holds
  * `vault.cryptomator` or `masterkey.cryptomator`; vaults are not descended into, and
  * hidden folders are skipped. At most `depth` levels below `from` are walked, and at
  * most `limit` folders are listed in all. */
fun findVaults(storage: Storage, from: String = "", depth: Int = 2, limit: Int = 200): List<String> {
    val found = mutableListOf<String>()
    var folders = listOf(from)
    var spent = 0
    // Runs depth+1 listings: depth 2 lists `from`, its children and its grandchildren.
    for (level in 0..depth) {
        // Caps each batch to the remaining budget: with limit 200 and 150 spent, only this level's
        // first 50 folders are listed.
        val batch = folders.take(maxOf(0, limit - spent))
        if (batch.isEmpty()) break
        spent += batch.size
        val next = mutableListOf<String>()
        // Results are paired with paths by index; a null listing skips that folder.
        storage.listEach(batch).forEachIndexed { index, entries ->
            if (entries == null) return@forEachIndexed
            val path = batch[index]
            if (entries.any { !it.isDirectory && (it.name == VaultFiles.CONFIG || it.name == VaultFiles.MASTERKEY) }) {
                found += path
            } else {
                entries.filter { it.isDirectory && !it.name.startsWith(".") }
                    .forEach { next += joinPath(path, it.name) }
            }
        }
        folders = next
    }
    return found.sorted()
}
