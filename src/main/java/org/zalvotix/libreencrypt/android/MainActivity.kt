/*
 * Connects the shared core to Android's activity-result launchers and to files shared from other
 * apps. Each launcher is registered when the activity is constructed, and each has a nullable
 * callback field. A Hands method stores the callback on the UI thread and then launches; the
 * result handler takes the callback and clears it before invoking it. The hands are given to the
 * core as a weak reference, both in onCreate and in every onStart. Shared send intents become
 * Incoming entries that are set as waiting on the model.
 */
package org.zalvotix.libreencrypt.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import java.io.IOException
import java.io.OutputStream
import java.lang.ref.WeakReference
import kotlin.concurrent.thread
import org.zalvotix.admin.ui.AppVisibility
import org.zalvotix.admin.ui.setReducedMotion
import org.zalvotix.admin.ui.setAndroidAnimatorScale
import org.zalvotix.admin.ui.systemReducedMotion
import org.zalvotix.libreencrypt.ui.Incoming
import org.zalvotix.libreencrypt.ui.LibreEncryptApp

/// The single activity: it shows the shared core's model and gives the core the launchers it needs.
class MainActivity : ComponentActivity() {
    /**
     * Callback for the pending pick, set by pickFiles; it is cleared before it is invoked, so a
     * second result finds null and calls nothing.
     */
    private var picked: ((List<Incoming>) -> Unit)? = null
    private val picker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val then = picked; picked = null
        // incoming drops URIs that are not content URIs or that come from this app's own provider,
        // so a pick of three with one such URI hands over two entries.
        then?.invoke(uris.mapNotNull { incoming(it) })
    }

    // What to write into the created file, and what to call once done.
    private var copy: Pair<(OutputStream) -> Unit, (Boolean) -> Unit>? = null
    private val saver = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        val (write, then) = copy ?: return@registerForActivityResult
        copy = null
        // A cancelled create dialog gives a null URI; this reports false without writing anything.
        if (uri == null) return@registerForActivityResult then(false)
        // Writing can take long, so it runs off the UI thread.
        thread { saveCopyTo(uri, write, then) }
    }

    /**
     * Callback for the intent-sender ask; it gets true only when the result code is RESULT_OK.
     */
    private var answered: ((Boolean) -> Unit)? = null
    private val asker = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
        val then = answered; answered = null
        then?.invoke(r.resultCode == Activity.RESULT_OK)
    }

    // Like the asker above, but for a plain intent.
    private var gotBack: ((Boolean, Intent?) -> Unit)? = null
    private val other = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val then = gotBack; gotBack = null
        then?.invoke(r.resultCode == Activity.RESULT_OK, r.data)
    }

    // What to start once access to the device folders is allowed.
    private var afterFolders: (() -> Unit)? = null
    /**
     * The grant result itself is not read; runAfterFolders checks DeviceFolders.allowed again.
     */
    private val storageAsk = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        runAfterFolders()
    }

    private fun runAfterFolders() {
        val then = afterFolders ?: return
        // afterFolders stays set while access is missing, so the next onResume can retry.
        if (!DeviceFolders.allowed(this)) return // still waiting: onResume tries again
        afterFolders = null
        then()
    }

    // The answer needs no handling.
    private val noticeAsk = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    private fun incoming(uri: Uri): Incoming? {
        if (uri.scheme != "content") return null
        if (uri.authority.orEmpty().substringAfter('@').startsWith(packageName)) return null
        val name = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
        val resolver = applicationContext.contentResolver
        // The opener captures the application context's resolver rather than the activity, and
        // opens a new stream on each call.
        return Incoming(name) { resolver.openInputStream(uri) ?: throw IOException("the file can't be read") }
    }

    /**
     * Looked up on every access through App.core(this).
     */
    private val core: App.Core get() = App.core(this)

    /// Write into the chosen file, deleting it again if the write fails.
    private fun saveCopyTo(uri: Uri, write: (OutputStream) -> Unit, then: (Boolean) -> Unit) {
        // Mode "wt" truncates the target; !! turns a null stream into a failure that runCatching
        // catches, and use closes the stream after write.
        val result = runCatching { contentResolver.openOutputStream(uri, "wt")!!.use(write) }
        // A failed delete is ignored; then still reports false.
        if (result.isFailure) runCatching { DocumentsContract.deleteDocument(contentResolver, uri) }
        then(result.isSuccess)
    }

    /**
     * Each method runs on the UI thread and stores its callback before launching; if the launch
     * throws, the callback is cleared and given a failure result at once.
     */
    private val hands = object : App.Hands {
        override val activity: Activity get() = this@MainActivity
        override fun pickFiles(then: (List<Incoming>) -> Unit) = runOnUiThread {
            picked = then
            runCatching { picker.launch(arrayOf("*/*")) }.onFailure { picked = null; then(emptyList()) }
        }
        override fun saveCopy(name: String, write: (OutputStream) -> Unit, then: (Boolean) -> Unit) = runOnUiThread {
            copy = write to then
            runCatching { saver.launch(name) }.onFailure { copy = null; then(false) }
        }
        override fun ask(screen: IntentSender, then: (Boolean) -> Unit) = runOnUiThread {
            answered = then
            runCatching { asker.launch(IntentSenderRequest.Builder(screen).build()) }.onFailure { answered = null; then(false) }
        }
        override fun askFor(screen: Intent, then: (Boolean, Intent?) -> Unit) = runOnUiThread {
            gotBack = then
            runCatching { other.launch(screen) }.onFailure { gotBack = null; then(false, null) }
        }
        override fun askForDeviceFolders(then: () -> Unit) = runOnUiThread {
            afterFolders = then
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On 11 and above the ask goes through the settings screen.
                val screen = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName"))
                // Tries the app's own all-files-access screen first, then falls back to the
                // general list; afterFolders runs from onResume once access shows as allowed.
                runCatching { startActivity(screen) }.onFailure {
                    runCatching { startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)) }
                }
            } else storageAsk.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) // older versions ask like any other
        }
    }

    /// A file arriving from another app goes straight onto the home screen, waiting to be handed over.
    private fun shared(intent: Intent?) {
        // Any other action returns without touching the model.
        val arrived = when (intent?.action) {
            Intent.ACTION_SEND -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
            else -> return
        }
        val files = arrived.mapNotNull { incoming(it) }
        // If no entry survives incoming, the model is left unchanged.
        if (files.isNotEmpty()) { core.model.waiting = files; core.model.home() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Show the system's own splash screen.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Keep screenshots and the recents preview from showing the app's contents.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        // A weak reference, so the core does not keep this activity alive.
        core.hands = WeakReference(hands)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // model.back() returning false means there is nothing to go back to.
                if (!core.model.back()) moveTaskToBack(true) // at home: send the app to the background instead of finishing
            }
        })
        // Only on a fresh start, so recreating the activity after a configuration change does not
        // add the shared files again.
        if (savedInstanceState == null) shared(intent)
        // Ask once for permission to post notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && savedInstanceState == null)
            noticeAsk.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent { LibreEncryptApp(core.model) }
    }

    /**
     * An already running activity gets further shares here.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); shared(intent) }

    override fun onStart() {
        super.onStart()
        // Re-attach the hands to this activity.
        core.hands = WeakReference(hands)
        // Marked visible before the model is refreshed below.
        AppVisibility.setVisible(true)
        // Honour the system's animator scale so every one of the app's motions follows it.
        setAndroidAnimatorScale(
            runCatching { Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) }.getOrDefault(1f),
        )
        // Reduced motion follows the system setting each time the activity starts.
        setReducedMotion(systemReducedMotion())
        core.sessions.lockIdle() // an idle gap may have passed while we were away
        // The model is told it changed and then refreshed, after idle sessions have been locked.
        core.model.changed()
        core.model.refresh()
    }

    // Folder access may have been allowed in the settings screen meanwhile.
    override fun onResume() { super.onResume(); runAfterFolders() }

    override fun onStop() {
        // Marked invisible before the superclass stops the activity.
        AppVisibility.setVisible(false)
        super.onStop()
    }
}
