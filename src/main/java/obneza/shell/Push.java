/*
 * Reaches the optional push code only by reflection, so builds without that class still compile
 * and run. init starts it, built tells whether the class exists, and token stores a new token and
 * passes it to the running activity.
 */
package obneza.shell;

import android.content.Context;

/**
 * FCM facade. FCM is optional: its code lives under {@code obneza.shell.push}
 * and this facade reaches it by reflection, so a build without it simply has
 * no push registration.
 */
final class Push {
  private Push() {}

  /** Starts FCM so the token gets generated. No-op when FCM is not linked in. */
  static void init(Context c) {
    try {
      // Throwable also covers a missing class or method and errors thrown inside init, so starting
      // push can never fail the caller.
      Class.forName("obneza.shell.push.FcmPush")
        .getMethod("init", Context.class)
        .invoke(null, c.getApplicationContext());
    } catch (Throwable ignored) { /* FCM not linked in this build */ }
  }

  /** True when this build carries the FCM sources at all. */
  static boolean built() {
    try { Class.forName("obneza.shell.push.FcmPush"); return true; }
    catch (Throwable t) { return false; }
  }

  /** A refreshed token is stored and handed to the running activity, if any. */
  static void token(Context c, String token) {
    // Null or empty tokens are dropped before anything is stored.
    if (token == null || token.isEmpty()) return;
    Store.setPushToken(c, token);
    MainActivity a = MainActivity.current.get();
    // Delivery is skipped when no activity is held in MainActivity.current or it is finishing; the
    // stored token stays in Store either way.
    if (a != null && !a.isFinishing()) a.deliverPushToken(token);
  }
}
