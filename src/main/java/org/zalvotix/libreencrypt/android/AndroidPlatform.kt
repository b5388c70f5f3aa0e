/*
 * Implements the app's Platform for Android mostly by handing work on: the keeper and fingerprint
 * come from the core, server lists and codes come from LoginClient, and anything that needs a
 * screen goes through core.hands, which may be absent. portalServers caches each server's fp so
 * that portalCode can fill in the address when a granted code arrives without one; that fallback
 * only works after portalServers has been called. LoginClient outcomes become PortalAnswer values
 * carrying messages for the person. With no hands present, calls answer with an empty list or
 * false, or don't call back at all, instead of failing.
 */
package org.zalvotix.libreencrypt.android

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.DocumentsContract
import java.io.File
import java.io.OutputStream
import org.zalvotix.libreencrypt.ui.Fingerprint
import org.zalvotix.libreencrypt.ui.Incoming
import org.zalvotix.libreencrypt.ui.PasswordKeeper
import org.zalvotix.libreencrypt.ui.Platform
import org.zalvotix.libreencrypt.ui.PortalAnswer
import org.zalvotix.libreencrypt.ui.PortalServer
import org.zalvotix.login.CodeOutcome
import org.zalvotix.login.LoginClient

/** Android's version of the platform this app talks to. */
class AndroidPlatform(
    private val context: Context,
    private val core: App.Core,
) : Platform {
    /**
     * Read again on every use, so a screen that has gone away shows up as null here.
     */
    private inline val hands: App.Hands? get() = core.hands?.get()

    /** Fingerprint of each server from the last list, for codes that come without one. */
    @Volatile private var fingerprints: Map<String, String> = emptyMap()

    /**
     * The keeper gets a lambda rather than a value, so it finds whatever hands exist when it needs
     * them.
     */
    override val keeper: PasswordKeeper = LibreVaultKeeper(context) { core.hands?.get() }

    override val fingerprint: Fingerprint? get() = core.fingerprint

    override val deviceWord: String = "phone"

    /**
     * A null or blank model name falls back to "phone".
     */
    override val deviceName: String
        get() = Build.MODEL?.takeIf { it.isNotBlank() } ?: "phone"

    override val system: String
        get() = "Android ${Build.VERSION.RELEASE}"

    /** Lists the servers the ZalvoTix app offers and keeps their fingerprints. */
    override fun portalServers(): List<PortalServer> {
        val choices = LoginClient.choices(context, APP_ID)
        // The whole map is replaced, and the field is volatile, so a portalCode call on another
        // thread sees the newest list; with duplicate server ids the last one wins.
        fingerprints = choices.associate { it.serverId to it.fp }
        return choices.map { PortalServer(it.serverId, it.serverName, it.person, it.address) }
    }

    override fun portalCode(serverId: String): PortalAnswer = when (val out = LoginClient.code(context, APP_ID, serverId)) {
        is CodeOutcome.Granted -> {
            // A granted code with no fp takes the fingerprint cached from the last list; if that
            // server wasn't listed either, the address stays empty.
            val address = out.fp.ifEmpty { fingerprints[serverId] ?: "" }
            PortalAnswer.Code(out.code, address)
        }
        is CodeOutcome.ApprovalNeeded -> {
            val approve = out.approve
            val h = hands
            // Asking first needs both an approval action and a screen; missing either, the person
            // is told to allow the app in ZalvoTix.
            if (approve != null && h != null)
                // h is captured now, so the later ask uses the hands present when the code was
                // requested.
                PortalAnswer.AskFirst { then -> h.ask(approve, then) }
            else PortalAnswer.No("Allow LibreEncrypt in the ZalvoTix app first")
        }
        CodeOutcome.NoManager -> PortalAnswer.No("The ZalvoTix app isn't there any more")
        is CodeOutcome.Failed -> PortalAnswer.No(
            when (out.error) {
                "not_running" -> "That server doesn't have shared folders yet"
                "not_signed_in" -> "Sign in to that server in the ZalvoTix app first"
                "refused" -> "The ZalvoTix app wasn't allowed to continue. Try again"
                "unreachable" -> "Can't reach your server"
                "bad_answer" -> "The server's answer can't be read. Try again"
                else -> "The ZalvoTix app gave an answer this app doesn't know. Update both apps"
            },
        )
    }

    /**
     * Any other scheme is ignored silently.
     */
    override fun openUrl(url: String) {
        // Only web addresses are opened.
        if (!url.startsWith("https://") && !url.startsWith("http://")) return
        try {
            // NEW_TASK is needed because this is started from a plain Context; a failure such as
            // no app to view the link is swallowed.
            context.startActivity(
                android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Throwable) { }
    }

    override fun pickFiles(then: (List<Incoming>) -> Unit) {
        val h = hands
        // With no screen, the caller gets an empty list at once.
        if (h != null) h.pickFiles(then) else then(emptyList())
    }

    override fun saveCopy(name: String, write: (OutputStream) -> Unit, then: (Boolean) -> Unit) {
        val h = hands
        // With no screen, the save is reported as failed at once.
        if (h != null) h.saveCopy(name, write, then) else then(false)
    }

    override fun openFile(savedId: String, path: String): Boolean {
        // The file is opened through VaultProvider, with read and write permission granted to the viewer.
        val uri = DocumentsContract.buildDocumentUri(
            VaultProvider.authority(context),
            VaultProvider.documentId(savedId, path),
        )
        // The MIME type comes from the file name after the last slash.
        val open = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, VaultProvider.typeOf(path.substringAfterLast('/')))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // True only when a visible activity existed and starting the viewer did not throw.
        val shown = hands?.activity
        return try {
            shown?.startActivity(open)
            shown != null
        } catch (_: Throwable) { false }
    }

    override fun deviceFolders(): File? = DeviceFolders.root(context)

    override fun askForDeviceFolders(then: () -> Unit) {
        // Without hands, then is never called.
        hands?.askForDeviceFolders(then)
    }
}
