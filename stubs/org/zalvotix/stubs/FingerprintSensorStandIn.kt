/*
 * Stand-in for the device's fingerprint sensor and biometric prompt, which Robolectric (the app's
 * host here) shows without the crypto object that a real prompt unlocks. This Robolectric shadow
 * of BiometricPrompt keeps what the app asked with; touch() answers as an accepted print would,
 * handing the same cipher back, and refuse() as a cancelled prompt.
 */
package org.zalvotix.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(BiometricPrompt::class)
class FingerprintSensorStandIn {
  @Implementation
  fun authenticate(crypto: BiometricPrompt.CryptoObject, cancel: CancellationSignal, executor: Executor,
                   callback: BiometricPrompt.AuthenticationCallback) {
    asked = Asked(crypto, executor, callback)
  }

  class Asked(val crypto: BiometricPrompt.CryptoObject, val executor: Executor, val callback: BiometricPrompt.AuthenticationCallback)

  companion object {
    @Volatile var asked: Asked? = null

    fun touch() {
      val now = asked ?: throw IllegalStateException("no prompt is showing"); asked = null
      val result = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
        ClassParameter.from(BiometricPrompt.CryptoObject::class.java, now.crypto),
        ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
      now.executor.execute { now.callback.onAuthenticationSucceeded(result) }
    }

    fun refuse() {
      val now = asked ?: throw IllegalStateException("no prompt is showing"); asked = null
      now.executor.execute { now.callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled") }
    }
  }
}
