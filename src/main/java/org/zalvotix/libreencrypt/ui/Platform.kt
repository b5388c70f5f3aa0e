/*
 * Lists what the shared screens ask of the device they run on: folders and files, fingerprint and
 * password keeping, links, the portal app, synced copies and saving. Methods that take a `then`
 * callback hand their result to it instead of returning it. Members with defaults (empty, false,
 * null or doing nothing) only need overriding on platforms that provide them.
 */
package org.zalvotix.libreencrypt.ui

import java.io.File
import java.io.OutputStream

import org.zalvotix.libreencrypt.app.Account

const val LOCKED_WORDS = "Your computer's keyring is locked. Unlock it, then try again."

/** What the shared screens need from the device they run on. */
interface Platform {
    val deviceName: String
    val deviceWord: String

    fun askForDeviceFolders(then: () -> Unit)

    fun deviceFolders(): File?
    fun pickFiles(then: (List<Incoming>) -> Unit)
    fun openFiles(savedId: String): List<String> = emptyList()
    fun openFile(savedId: String, path: String): Boolean
    fun letGo(savedId: String) {}
    fun downloadOnly(path: String) = false
    fun openFolder(savedId: String) {}

    val opensFolders: Boolean get() = false

    val fingerprint: Fingerprint? get() = null

    val keeper: PasswordKeeper? get() = null

    fun openUrl(url: String)

    val system: String get() = ""

    val logPlace: String? get() = null

    fun portalAnswered(): Boolean = false

    fun portalLocked(): Boolean = false

    fun portalServers(): List<PortalServer> = emptyList()

    /**
     * By default the answer is always No, with text that can be shown as it is.
     */
    fun portalCode(serverId: String): PortalAnswer = PortalAnswer.No("The ZalvoTix app didn't answer")

    fun syncedCopy(account: Account, folder: String): SyncedCopy? = null

    fun showLog() {}

    /**
     * `write` fills the given stream, and `then` receives whether the copy was confirmed.
     */
    fun saveCopy(name: String, write: (OutputStream) -> Unit, then: (confirmed: Boolean) -> Unit)
}
