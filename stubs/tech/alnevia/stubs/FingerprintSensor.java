package tech.alnevia.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the device's fingerprint sensor behind the system's BiometricPrompt. Robolectric's own shadow drops
 * the CryptoObject from a successful result; this one hands back the CryptoObject the prompt was given when a finger
 * is accepted, and an error code when the prompt is cancelled.
 */
@Implements(BiometricPrompt.class)
public class FingerprintSensor {
  private static CryptoObject crypto;
  private static Executor executor;
  private static AuthenticationCallback callback;

  @Implementation
  protected void authenticate(CryptoObject crypto, CancellationSignal cancel, Executor executor,
      AuthenticationCallback callback) {
    FingerprintSensor.crypto = crypto;
    FingerprintSensor.executor = executor;
    FingerprintSensor.callback = callback;
  }

  @Resetter
  public static void reset() {
    callback = null;
  }

  /** Whether a prompt is waiting for a finger. */
  public static boolean waiting() {
    return callback != null;
  }

  /** An enrolled finger: the prompt succeeds and authorises its CryptoObject. */
  public static void touch() {
    AuthenticationCallback answer = callback;
    AuthenticationResult result = new AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
    callback = null;
    executor.execute(() -> answer.onAuthenticationSucceeded(result));
  }

  /** The user closes the prompt without a finger. */
  public static void cancel() {
    AuthenticationCallback answer = callback;
    callback = null;
    executor.execute(() -> answer.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado"));
  }
}
