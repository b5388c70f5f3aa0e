/*
 * Stand-in for the ZalvoTix app (package org.zalvotix.app), which can't be had here: its login
 * ContentProvider at org.zalvotix.app.login, installed into Robolectric's package manager with a
 * certificate of its own. It checks each caller with CallerCheck.verify, as the manager does, then
 * answers "servers" with the servers it is signed in to and "code" with a fresh short-lived code
 * for one of them, in the library's own reply format.
 */
package org.zalvotix.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import java.io.File
import java.security.SecureRandom
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.zalvotix.login.AndroidPackageSource
import org.zalvotix.login.CallerCheck
import org.zalvotix.login.Choice
import org.zalvotix.login.KnownApps
import org.zalvotix.login.LoginResult

class ZalvoTixManagerStandIn : ContentProvider() {
  /** Codes handed out, by server id, so whoever redeems one can check it. */
  val issued = HashMap<String, MutableList<String>>()

  override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
    val uid = Binder.getCallingUid()
    val source = AndroidPackageSource(context!!)
    // Robolectric hands a provider no calling package, which a device always does; the package
    // that owns the calling uid stands for it, and verify still checks it all.
    val caller = CallerCheck.verify(callingPackage ?: source.packagesForUid(uid).singleOrNull(), uid, source)
    val json = when {
      caller is CallerCheck.Verdict.Refused -> LoginResult.error(LoginResult.E_REFUSED)
      method == LoginResult.M_SERVERS -> LoginResult.buildServers(servers)
      method == LoginResult.M_CODE -> {
        val server = servers.firstOrNull { it.serverId == extras?.getString(LoginResult.X_SERVER) }
        if (server == null) LoginResult.error(LoginResult.E_NOT_SIGNED_IN)
        else {
          val code = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
          issued.getOrPut(server.serverId) { mutableListOf() } += code
          codes?.let { File(it, code).createNewFile() }
          LoginResult.buildCode(LoginResult.Code.Granted(code, server.serverId, server.fp, server.serverName, server.person))
        }
      }
      else -> LoginResult.error(LoginResult.E_BAD)
    }
    return Bundle().apply { putString(LoginResult.JSON, json); putInt(LoginResult.V, LoginResult.VERSION) }
  }

  override fun onCreate() = true
  override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0

  companion object {
    /** Where issued codes are also written, for a ZalvoTix server stand-in in another process. */
    var codes: File? = null

    /** The servers the person is signed in to in the ZalvoTix app. */
    var servers: List<Choice> = emptyList()

    /** A certificate of the stand-in's own: random bytes, as no real signing key is at hand. */
    val certificate = Signature(ByteArray(64).also(SecureRandom()::nextBytes))

    /** Installs the app into the host's package manager, signed with [signer], and starts its provider. */
    fun install(context: Context, signer: Signature = certificate): ZalvoTixManagerStandIn {
      val provider = ProviderInfo().apply {
        authority = KnownApps.AUTHORITY; packageName = KnownApps.MANAGER_PACKAGE
        name = ZalvoTixManagerStandIn::class.java.name; exported = true
      }
      sign(context, PackageInfo().apply { packageName = KnownApps.MANAGER_PACKAGE; providers = arrayOf(provider) }, signer)
      return Robolectric.buildContentProvider(ZalvoTixManagerStandIn::class.java).create(provider).get()
    }

    /** Gives a package in the host's package manager the signing certificate [signer]. */
    fun sign(context: Context, info: PackageInfo, signer: Signature) {
      info.signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer)) }
      shadowOf(context.packageManager).installPackage(info)
    }
  }
}
