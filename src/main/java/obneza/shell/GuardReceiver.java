/*
 * Routes system broadcasts to Guard. Boot and replacement of this package run the boot path with
 * its off-time check. Clock or time-zone changes are logged only while device owner, and any other
 * action is handled as a revalidation tick.
 */
package obneza.shell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the revalidation tick, boot, package replacement, and the
 *  clock/time-zone events that feed tamper + off-time detection. */
public class GuardReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent i) {
    // A null intent or null action also ends in the tick branch.
    String a = i == null ? "" : String.valueOf(i.getAction());
    if (Intent.ACTION_BOOT_COMPLETED.equals(a) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
      Guard.booted(c);
    } else if (Intent.ACTION_TIME_CHANGED.equals(a) || Intent.ACTION_TIMEZONE_CHANGED.equals(a)) {
      // The clock-set action does not end in ZONE_CHANGED, so this suffix test tells a time-zone
      // change apart from a clock change.
      if (Guard.owner(c)) Guard.event(c, "time", a.endsWith("ZONE_CHANGED") ? "time zone" : "clock");
    } else {
      Guard.tick(c);   // revalidate + report
    }
  }
}
