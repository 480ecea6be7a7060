/*
 * Activity the system opens during device provisioning. A provisioning-mode query is answered with
 * fully managed device. Any other action is treated as the end of provisioning: it stores the
 * enrolment values from the admin extras, applies the device-owner policies, stamps the heartbeat
 * and runs a tick. It finishes right away in both cases, so it never shows any UI.
 */
package obneza.shell;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Provisioning entry point, separate from {@code MainActivity}. Answers the
 * provisioning-mode query with "fully managed device"; on any other action it
 * stores the admin extras and applies the device-owner policies.
 */
public class ProvisionActivity extends Activity {
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    Intent i = getIntent();
    // A null intent gives an empty action and a null extras bundle, and so takes the completion
    // branch.
    String action = i == null ? "" : String.valueOf(i.getAction());
    if (DevicePolicyManager.ACTION_GET_PROVISIONING_MODE.equals(action)) {
      // Android asks which mode the install wants -- answer "fully managed device".
      Intent out = new Intent();
      out.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
        DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
      setResult(RESULT_OK, out);
    } else {
      // Provisioning finished: take the org values from the admin extras and
      // apply the hardening.
      PersistableBundle extras = i == null ? null :
        i.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
      // Same order as in GcAdmin: values stored first, so the report at the end of tick carries
      // them.
      Guard.provisioned(this, extras);
      Guard.apply(this);
      Guard.alive(this);
      Guard.tick(this);
      setResult(RESULT_OK);
    }
    // Called on both branches so the result set above goes back to the provisioning flow.
    finish();
  }
}
