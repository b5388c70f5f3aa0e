/*
 * Helpers for Keystore-held AES keys and for the text form that sealed values are stored in.
 */
package org.zalvotix.libreencrypt.android

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyStore

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

private const val STORE = "AndroidKeyStore"
internal const val TRANSFORM = "AES/GCM/NoPadding"

/**
 * An AndroidKeyStore instance must be loaded before use, with null parameters. Each call returns a
 * fresh loaded instance.
 */
internal fun keyStore(): KeyStore = KeyStore.getInstance(STORE).apply { load(null) }

/** A 256-bit AES-GCM key in the Android Keystore. Only `forFinger` keys
 *  require user authentication. */
internal fun makeKey(alias: String, forFinger: Boolean): SecretKey {
  // The key is generated inside the Keystore, so its material stays there. It allows only GCM with
  // no padding, at 256 bits.
  val spec = KeyGenParameterSpec.Builder(
    alias,
    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
  )
    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
    .setKeySize(256)
  if (forFinger) spec.setUserAuthenticationRequired(true)
  val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE)
  generator.init(spec.build())
  return generator.generateKey()
}

/**
 * The format is base64(iv):base64(sealed). NO_WRAP keeps newlines out, and the Base64 alphabet has
 * no ':', so one colon always separates the parts.
 */
internal fun pack(iv: ByteArray, sealed: ByteArray): String {
  val enc = Base64.NO_WRAP
  return Base64.encodeToString(iv, enc) + ":" + Base64.encodeToString(sealed, enc)
}

/**
 * Anything without exactly one colon gives null; for example, "" splits into [""], which has size
 * 1.
 */
internal fun unpack(text: String): Pair<ByteArray, ByteArray>? {
  val parts = text.split(':')
  if (parts.size != 2) return null
  return Base64.decode(parts[0], Base64.NO_WRAP) to Base64.decode(parts[1], Base64.NO_WRAP)
}
