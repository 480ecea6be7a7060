/*
 * Checks the update check made at launch, which keys off the "updChecked" time in shared
 * preferences. A newer build code with an https link yields an "Update available" dialog whose
 * positive button opens the store link. A check is skipped if the last one was under 20 hours ago.
 */
package obneza.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateCheckTest extends Harness {
  /**
   * Returns 0 when no check has been stored yet.
   */
  long checked() { return Store.sp(app).getLong("updChecked", 0); }

  long checkedHoursAgo(long hours) {
    // For 19 hours this is now minus 68,400,000 ms.
    long t = System.currentTimeMillis() - hours * 3_600_000L;
    Store.sp(app).edit().putLong("updChecked", t).apply();
    return t;
  }

  /** Launches the app and waits until its update check has been answered, or was skipped. */
  void launchAndCheck(boolean asks) throws Exception {
    ShadowAlertDialog.reset();
    long before = checked();
    launch();
    // A changed check time shows that the server was asked and answered.
    if (asks) await(() -> checked() != before);
    // Waits, then drains the main looper so any dialog from the answer is shown before the test
    // looks.
    Thread.sleep(300);
    idle();
    // A skipped check must leave the stored time as it was.
    if (!asks) assertEquals(before, checked());
  }

  @Test public void offersANewerBuildAtMostOnceIn20Hours() throws Exception {
    site("app.code", "131", "app.name", "1.3.1", "app.url", "https://brightfield.example/dl/131.apk",
      "app.play", "https://store.example/in.obneza.app");
    launchAndCheck(true);
    assertEquals("Update available", title(dialog()));
    assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).contains("(1.3.1)"));
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    Intent out = shadowOf(ctl.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://store.example/in.obneza.app", out.getDataString());
    // At 19 hours the check is skipped; at 21 hours it runs again.
    checkedHoursAgo(19);
    launchAndCheck(false);
    assertNull(dialog());
    checkedHoursAgo(21);
    launchAndCheck(true);
    assertNotNull(dialog());
  }

  @Test public void noOfferForThisBuildOrWithoutAnHttpsLink() throws Exception {
    site("app.code", "130", "app.play", "https://store.example/in.obneza.app");
    launchAndCheck(true);
    assertNull(dialog());
    // Neither link is https, so no offer is made.
    site("app.code", "131", "app.url", "http://brightfield.example/dl/131.apk", "app.play", "market://x");
    checkedHoursAgo(21);
    launchAndCheck(true);
    assertNull(dialog());
  }
}
