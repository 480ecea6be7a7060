/*
 * Checks the user through the device's own lock. available and kind describe what the device can
 * offer. verify shows a biometric-only prompt and reports a string verdict to Verdict. ask allows
 * biometrics or the device credential and reports a boolean. When no prompt can be built, ask
 * opens the keyguard's confirm-credential screen instead, whose result comes back through the
 * activity's onActivityResult under REQ_KEYGUARD.
 */
package obneza.shell;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Device-level lock verification: biometric prompt where available,
 * otherwise the keyguard's credential screen.
 */
final class Lock {

  interface Verdict {
    /** Called with "ok" (verified), "fail" (cancelled or failed) or "none"
     *  (no supported lock challenge or nothing enrolled). */
    void is(String verdict);
  }

  /**
   * Request code the calling activity must check in onActivityResult to pick up the keyguard
   * result from ask.
   */
  static final int REQ_KEYGUARD = 31;

  private Lock() {}

  /** True only when the device has an acceptable lock challenge enrolled. */
  static boolean available(Context c) {
    KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
    // From SDK 30 a weak biometric or the device credential counts. Otherwise, or when neither is
    // usable, any secure keyguard is enough.
    if (Build.VERSION.SDK_INT >= 30) {
      BiometricManager bm = (BiometricManager) c.getSystemService(Context.BIOMETRIC_SERVICE);
      if (bm != null && bm.canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_WEAK
          | BiometricManager.Authenticators.DEVICE_CREDENTIAL
      ) == BiometricManager.BIOMETRIC_SUCCESS) return true;
    }
    return km != null && km.isDeviceSecure();
  }

  /** Readable name of the lock challenge the device offers. */
  static String kind(Context c) {
    if (Build.VERSION.SDK_INT >= 30) {
      BiometricManager bm = (BiometricManager) c.getSystemService(Context.BIOMETRIC_SERVICE);
      // Only an enrolled weak biometric gives the biometric name; a device with just a PIN or
      // pattern is reported as screen lock.
      if (bm != null && bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK
      ) == BiometricManager.BIOMETRIC_SUCCESS) return "face or fingerprint";
    }
    return "screen lock";
  }

  /** Query availability and start the most appropriate system challenge. */
  static void verify(final Activity act, String reason, final Verdict v) {
    // BiometricPrompt is only used from SDK 29, so older devices get "none" without any prompt.
    if (Build.VERSION.SDK_INT < 29) {
      v.is("none");
      return;
    }
    BiometricManager bm = (BiometricManager) act.getSystemService(Context.BIOMETRIC_SERVICE);
    int can;
    if (bm == null) can = BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE;
    else if (Build.VERSION.SDK_INT >= 30) {
      // From SDK 30 only weak biometrics are checked; SDK 29 uses the older call without
      // authenticator flags.
      can = bm.canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_WEAK
      );
    } else can = bm.canAuthenticate();
    // Missing hardware, unavailable hardware or nothing enrolled gives "none" before any prompt is
    // shown. Other codes still go on to the prompt.
    if (can == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
      || can == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
      || can == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
      v.is("none");
      return;
    }
    try {
      BiometricPrompt.Builder b = new BiometricPrompt.Builder(act)
        .setTitle(reason)
        .setSubtitle("Confirm it is you with your face or fingerprint");
      if (Build.VERSION.SDK_INT >= 30) {
        // The device credential is not allowed here, so the prompt needs the negative button
        // below.
        b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        b.setConfirmationRequired(false);
      }
      // Pressing Cancel gives "fail" on the main thread.
      b.setNegativeButton("Cancel", act.getMainExecutor(), new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) { v.is("fail"); }
      });
      BiometricPrompt prompt = b.build();
      prompt.authenticate(new CancellationSignal(), act.getMainExecutor(),
        new BiometricPrompt.AuthenticationCallback() {
          @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            v.is("ok");
          }
          @Override public void onAuthenticationError(int code, CharSequence message) {
            if (code == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS
              || code == BiometricPrompt.BIOMETRIC_ERROR_HW_NOT_PRESENT) v.is("none");
            else v.is("fail");
          }
        });
    } catch (Exception e) {
      // A prompt that cannot be built or started is treated as having no usable challenge.
      v.is("none");
    }
  }
  interface Result { void done(boolean success); }
  /** Unlock prompt: biometric or device credential, falling back to the
   *  keyguard's confirm-credential screen (result arrives as REQ_KEYGUARD). */
  static void ask(Activity act, final Result result) {
    // On SDK 29 the credential is allowed through setDeviceCredentialAllowed, and from 30 through
    // the authenticator flags. Either way, every error, cancellation included, gives false.
    if (Build.VERSION.SDK_INT >= 29) {
      try {
        BiometricPrompt.Builder b = new BiometricPrompt.Builder(act)
          .setTitle("Unlock Acme")
          .setSubtitle("Use your face, fingerprint or screen lock");
        if (Build.VERSION.SDK_INT >= 30) {
          b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        } else {
          b.setDeviceCredentialAllowed(true);
        }
        if (Build.VERSION.SDK_INT >= 30) b.setConfirmationRequired(false);
        b.build().authenticate(new CancellationSignal(), act.getMainExecutor(),
          new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
              result.done(true);
            }
            @Override public void onAuthenticationError(int code, CharSequence message) {
              result.done(false);
            }
          });
        // Returning here skips the keyguard fallback. That fallback is reached only below SDK 29
        // or when building or starting the prompt throws.
        return;
      } catch (Exception ignored) {}
    }
    KeyguardManager km = (KeyguardManager) act.getSystemService(Context.KEYGUARD_SERVICE);
    Intent i = km == null ? null
      : km.createConfirmDeviceCredentialIntent("Unlock Acme", "Use your screen lock");
    // Without a keyguard service or a confirm intent there is nothing to confirm with, so false.
    if (i == null) result.done(false);
    else act.startActivityForResult(i, REQ_KEYGUARD);
  }
}
