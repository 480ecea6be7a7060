/*
 * Device-admin receiver that hands work to Guard. Enabling the admin applies the device-owner
 * policies. Completing profile provisioning also stores the enrolment values, stamps the
 * heartbeat, runs a tick and opens the main screen. A request to disable the admin logs a tamper
 * row, and the returned text is shown to the user.
 */
package obneza.shell;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

/** The device admin receiver: provisioning, protection, deactivation warnings. */
public class GcAdmin extends DeviceAdminReceiver {

  @Override public void onEnabled(Context c, Intent i) { Guard.apply(c); }

  /** Provisioning handoff -- the org identity rides the admin extras bundle. */
  @Override public void onProfileProvisioningComplete(Context c, Intent i) {
    // The extras may be absent; provisioned ignores a null bundle.
    PersistableBundle extras = i.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
    // Stored before tick so the report it sends already carries the enrolment code and server URL.
    Guard.provisioned(c, extras);
    Guard.apply(c);
    Guard.alive(c);
    Guard.tick(c);
    Intent main = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Starting an activity from a receiver can be refused, and a refusal is ignored so
    // provisioning still finishes.
    try { c.startActivity(main); } catch (Exception ignored) {}
  }

  /** Called when the user tries to turn the admin off -- shows this message and
   *  leaves a tamper row. */
  @Override public CharSequence onDisableRequested(Context c, Intent i) {
    // event also triggers a report right away, since only boot rows wait.
    Guard.event(c, "tamper", "tried to remove Acme as phone manager");
    return "This is a Acme company phone. Ask the office.";
  }
}
