/*
 * Stores a vault's password sealed with AES/GCM under a keystore key named per vault, keeping the
 * packed result in private shared preferences under the vault id, and opens it only after a
 * biometric prompt unlocks the cipher. remember builds an encrypting cipher, ask shows the prompt,
 * and on success the IV and sealed bytes are packed and stored; unlock reverses this with the
 * stored IV. forget clears both the stored entry and the key; it runs before each remember and
 * after failures, so a half-made entry does not linger. Results reach callers only through the
 * then callbacks, either at once when setup fails or later from the prompt.
 */
package org.zalvotix.libreencrypt.android

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.zalvotix.libreencrypt.ui.Fingerprint

/**
 * Keeps a vault's password so a fingerprint can open it next time instead of the password. The
 * password is sealed with a key kept in the phone's keystore, and the cipher for it is only handed
 * back after the fingerprint prompt succeeds.
 *
 * This is the Android half of the `Fingerprint` port the screens use. Every step that asks for a
 * print is wrapped so a failure gives a null or false answer, never a crash.
 */
class AndroidFingerprint(
    private val context: Context,
    private val activity: () -> Activity?,
) : Fingerprint {

    /**
     * Keyed by vault id; remembers reports true whenever an entry exists here, whether or not its
     * key still does.
     */
    private val kept: SharedPreferences =
        context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE)

    /**
     * One keystore entry per vault id, so forgetting one vault leaves the other vaults' keys
     * alone.
     */
    private fun alias(id: String) = "libreencrypt-finger-$id"

    /**
     * From API 29 any biometric BiometricManager accepts counts; older versions need an enrolled
     * fingerprint. A missing service compares null against the expected value and so gives false,
     * as does any exception.
     */
    override fun available(): Boolean = try {
        if (Build.VERSION.SDK_INT >= 29)
            context.getSystemService(BiometricManager::class.java)
                ?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        else context.getSystemService(FingerprintManager::class.java)
            ?.hasEnrolledFingerprints() == true
    } catch (_: Exception) { false }

    override fun remembers(vaultId: String) = kept.contains(vaultId)

    override fun forget(vaultId: String) {
        kept.edit().remove(vaultId).apply()
        // Key deletion errors are swallowed so the preference removal above still stands on its
        // own.
        try { keyStore().deleteEntry(alias(vaultId)) } catch (_: Throwable) {}
    }

    override fun remember(vaultId: String, password: String, then: (Boolean) -> Unit) {
        val inside = try {
            // Clearing first means an old entry and key never sit beside the new key.
            forget(vaultId)
            val cipher = Cipher.getInstance(TRANSFORM)
            // No IV is passed, so the cipher picks one; it is read back from unlocked.iv and
            // stored beside the sealed bytes.
            cipher.init(Cipher.ENCRYPT_MODE, makeKey(alias(vaultId), true))
            cipher
        } catch (_: Exception) { then(false); return }
        ask(inside, "Keep this vault's password", "Not now") { unlocked ->
            var ok = false
            // A null cipher means the person declined or the prompt failed.
            if (unlocked != null) try {
                kept.edit()
                    .putString(vaultId, pack(unlocked.iv, unlocked.doFinal(password.toByteArray())))
                    .apply()
                ok = true
            } catch (_: Throwable) {}
            // Any failure also drops the freshly made key, so remembers stays false for this
            // vault.
            if (!ok) forget(vaultId)
            then(ok)
        }
    }

    override fun unlock(vaultId: String, then: (String?) -> Unit) {
        // No stored entry, or one unpack can't split, answers null without prompting.
        val (iv, sealed) = unpack(kept.getString(vaultId, null) ?: "") ?: run { then(null); return }
        val inside = try {
            // A missing key makes this cast throw; the catch then forgets the vault so its
            // fingerprint option disappears.
            val key = keyStore().getKey(alias(vaultId), null) as SecretKey
            // The 128-bit tag length must match the one used when sealing, or doFinal fails.
            Cipher.getInstance(TRANSFORM)
                .apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv)) }
        } catch (_: Exception) { forget(vaultId); then(null); return }
        // A failed decrypt answers null, the same as a cancelled prompt.
        ask(inside, "Unlock your vault", "Use password") { unlocked ->
            then(if (unlocked == null) null
                 else try { unlocked.doFinal(sealed).toString(Charsets.UTF_8) } catch (_: Throwable) { null })
        }
    }

    /** Asks for a print and hands back the unlocked cipher, or null if the person said no or it failed. */
    private fun ask(inside: Cipher, title: String, other: String, then: (Cipher?) -> Unit) {
        // Without a visible activity there is nothing to show the prompt on, so the answer is null
        // at once.
        val host = activity() ?: run { then(null); return }
        host.runOnUiThread {
            var answered = false
            // The answered flag lets then run at most once, even if several of the callbacks below
            // reach answer.
            fun answer(out: Cipher?) { if (!answered) { answered = true; then(out) } }
            try {
                val prompt = BiometricPrompt.Builder(host)
                    .setTitle(title)
                    .setNegativeButton(other, host.mainExecutor) { _, _ -> answer(null) }
                    .build()
                prompt.authenticate(
                    BiometricPrompt.CryptoObject(inside), CancellationSignal(), host.mainExecutor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        // The cipher in the result is the one passed in, now usable for a single
                        // doFinal.
                        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                            answer(result.cryptoObject?.cipher)
                        override fun onAuthenticationError(code: Int, text: CharSequence?) = answer(null)
                    },
                )
            } catch (_: Throwable) { answer(null) }
        }
    }
}
