/*
 * Stores named strings in the private "secrets" preferences. Each value is AES-GCM encrypted under
 * one Keystore key that is created on first use, with the entry name fed in as associated data. A
 * value read under a different name fails its tag check.
 */
package org.zalvotix.libreencrypt.android

import android.content.Context

import java.security.GeneralSecurityException

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.zalvotix.libreencrypt.app.Secrets

/**
 * Secrets sealed with a key kept in the Android Keystore.
 *
 * Each entry's authentication tag covers its name, so a sealed value
 * can't be swapped between entries.
 */
class KeystoreSecrets(context: Context) : Secrets {

  private val kept = context.getSharedPreferences("secrets", Context.MODE_PRIVATE)
  private val alias = "libreencrypt-secrets"

  /**
   * Synchronized so two threads can't both find no key and each generate one.
   */
  @Synchronized
  private fun key(): SecretKey {
    val existing = keyStore().getKey(alias, null) as SecretKey?
    return existing ?: makeKey(alias, forFinger = false)
  }

  override fun put(name: String, secret: String) {
    val cipher = Cipher.getInstance(TRANSFORM)
    // No IV is passed, so the cipher picks a fresh one for each put; pack stores it beside the
    // ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key())
    cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
    kept.edit().putString(name, pack(cipher.iv, cipher.doFinal(secret.toByteArray()))).apply()
  }

  override fun get(name: String): String? = try {
    // A missing entry becomes "", which unpack rejects, so get returns null.
    val (iv, sealed) = unpack(kept.getString(name, null).orEmpty()) ?: return null
    val cipher = Cipher.getInstance(TRANSFORM)
    // The 128-bit tag length matches the tag appended on encrypt.
    cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
    cipher.updateAAD(name.toByteArray(Charsets.UTF_8))
    String(cipher.doFinal(sealed))
  } catch (whatever: GeneralSecurityException) {
    null
  }

  override fun remove(name: String) {
    kept.edit().remove(name).apply()
  }
}
