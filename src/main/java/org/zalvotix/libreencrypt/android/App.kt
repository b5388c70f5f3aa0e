/*
 * Holds one per-process Core, built lazily by App.core, which wires a shared HTTP client, the
 * vault library, sessions, an optional fingerprint helper and the shared UI model. Sessions report
 * open-vault changes through a callback that Core reposts to the main thread. There it refreshes
 * the model, tells document-provider clients that the roots changed, and calls LockService.follow.
 * The screen in front is reached through the weak hands reference, which the fingerprint helper
 * reads each time it needs an activity.
 */
package org.zalvotix.libreencrypt.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract

import java.io.File
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.zalvotix.admin.ui.Backdrop
import org.zalvotix.admin.ui.RingKind
import org.zalvotix.libreencrypt.app.Library
import org.zalvotix.libreencrypt.app.ZalvoTixSignIn
import org.zalvotix.libreencrypt.app.Sessions
import org.zalvotix.libreencrypt.app.SignIn
import org.zalvotix.libreencrypt.ui.AppModel
import org.zalvotix.libreencrypt.ui.Fingerprint
import org.zalvotix.libreencrypt.ui.Incoming

internal const val APP_ID = "libreencrypt"

/** Everything the app needs to do its work: the open vaults, opening
 *  them, networking. One per process — not tied to any activity — so
 *  it keeps working after the activity goes. */
class App : Application() {

  /**
   * Kotlin runs the property initializers and the init block in declaration order, so the cache
   * cleanup at the bottom runs only after sessions and model exist.
   */
  class Core(val app: Context) {
    val http = OkHttpClient.Builder()
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .writeTimeout(60, TimeUnit.SECONDS)
      .build()

    /**
     * Vault records live in filesDir/vaults.json, and their secrets are sealed through the Android
     * Keystore.
     */
    val library = Library(File(app.filesDir, "vaults.json"), KeystoreSecrets(app))

    /** Hops any open-vault change over to the main thread. */
    private val main = Handler(Looper.getMainLooper())

    /** Most-recently-used hands, if there are any on screen. Weak so a
     *  finished activity can go away. */
    @Volatile
    var hands: WeakReference<Hands>? = null

    /**
     * The clock is elapsedRealtime, which keeps counting through sleep and ignores wall-clock
     * changes. The callback reads model only inside the posted block, so model is used when that
     * block runs, not while sessions is being built.
     */
    val sessions = Sessions(
      library,
      http,
      File(app.cacheDir, "spool"),
      SystemClock::elapsedRealtime,
      {
        main.post {
          model.changed()
          // Let the document provider's clients know the roots changed.
          app.contentResolver.notifyChange(
            DocumentsContract.buildRootsUri(VaultProvider.authority(app)),
            null,
          )
          LockService.follow(app)
        }
      },
    )

    /**
     * Below API 28 there is no fingerprint support and this stays null. The activity lambda is
     * evaluated at use time, so it follows whichever Hands is current.
     */
    val fingerprint: Fingerprint? =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        AndroidFingerprint(app, { hands?.get()?.activity })
      else null

    val model: AppModel = AppModel(
      platform = AndroidPlatform(app, this),
      library = library,
      sessions = sessions,
      signIn = SignIn(http),
      portal = ZalvoTixSignIn(http),
    )

    /** A settings change reaches the running LockService, which checks idle vaults again. */
    init { library.settingsChanged = { main.post { LockService.follow(app) } } }

    /** A fresh run owns the spool and this process's decrypted files, so
     *  anything left there is from an earlier run. */
    init {
      // listFiles returns null when a folder doesn't exist yet, so the ?. makes a missing folder a
      // no-op.
      for (dir in listOf("spool", "work"))
        File(app.cacheDir, dir).listFiles()?.forEach { it.delete() }
    }
  }

  /** What the shared UI needs from whichever screen is in front. */
  interface Hands {
    val activity: Activity?
    fun pickFiles(then: (List<Incoming>) -> Unit)
    fun saveCopy(name: String, write: (OutputStream) -> Unit, then: (Boolean) -> Unit)
    fun ask(screen: IntentSender, then: (Boolean) -> Unit)
    /**
     * The returned Intent carries the other app's reply extras; LibreVaultKeeper reads them.
     */
    fun askFor(screen: Intent, then: (Boolean, Intent?) -> Unit)
    fun askForDeviceFolders(then: () -> Unit)
  }

  companion object {
    @Volatile
    private var core: Core? = null
    /**
     * The unsynchronized volatile read is the fast path. The second check inside synchronized
     * means racing first callers build exactly one Core. Backdrop.kind is set before core is
     * published, and applicationContext keeps the Core from holding an activity.
     */
    fun core(context: Context): Core {
      return core ?: synchronized(this) {
        core ?: Core(context.applicationContext).also {
          Backdrop.kind = RingKind.PORTAL   // LibreEncrypt's mode
          core = it
        }
      }
    }
  }
}
