/*
 * Asks the site's host for the latest build's info, at most once per 20 hours, and shows a dialog
 * offering an update when the reported code is newer and an https link is found. The fetch runs on
 * a background thread, the dialog is posted back to the UI thread, and the "Update" button hands
 * the link to the caller's Opener. The last-check time is kept in Store's preferences under
 * "updChecked".
 */
package obneza.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * In-app "update available" prompt. Checks the website update endpoint not more than once every
 * 20 hours and, if a newer build exists with an https link (the Play link, otherwise the download
 * URL), offers an "Update" button. A failed check is silent.
 */
final class UpdateCheck {
    interface Opener { void open(String url); }

    private UpdateCheck() {}

    /**
     * Returns at once because the network work runs on a new thread, so it can be called from the
     * UI thread.
     */
    static void run(final Activity activity, final String siteUrl, final Opener opener) {
        long now = System.currentTimeMillis();
        long last = Store.sp(activity).getLong("updChecked", 0);
        // 20 hours is 72,000,000 ms. With no stored value, last is 0, so the first call always
        // checks.
        if (now - last < 20L * 60 * 60 * 1000) return;
        new Thread(new Runnable() { public void run() {
            try {
                Uri u = Uri.parse(siteUrl);
                URL url = new URL(u.getScheme() + "://" + u.getAuthority() + "/api/app.php?app=" + BuildConfig.APP_KEY);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);
                // A non-200 response returns before the timestamp is saved, so the next call tries
                // again.
                if (con.getResponseCode() != 200) { con.disconnect(); return; }
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096]; int n;
                try (InputStream in = con.getInputStream()) {
                    while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                } finally { con.disconnect(); }
                JSONObject info = new JSONObject(buf.toString("UTF-8"));
                // The time is saved only after the body parses as JSON. Any earlier failure leaves
                // the old time and ends in the silent catch.
                Store.sp(activity).edit().putLong("updChecked", now).apply();
                int code = info.optInt("code", 0);
                String name = info.optString("name", "");
                JSONObject stores = info.optJSONObject("stores");
                String link = stores != null ? stores.optString("play", "") : "";
                // Falls back to "url" when the Play link is missing or not https.
                if (!("app".equals(BuildConfig.APP_KEY) && link.startsWith("https://"))) link = info.optString("url", "");
                if (code > BuildConfig.VERSION_CODE && link.startsWith("https://")) {
                    final String shown = name, target = link;
                    activity.runOnUiThread(new Runnable() { public void run() {
                        // Skips the dialog when the activity is already closing by the time the
                        // result arrives.
                        if (activity.isFinishing()) return;
                        new AlertDialog.Builder(activity)
                            .setTitle("Update available")
                            .setMessage("A new version (" + shown + ") of the app is ready. It keeps your sign-in and settings.")
                            .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) { opener.open(target); }
                            })
                            .setNegativeButton("Later", null)
                            .show();
                    }});
                }
            } catch (Exception e) { /* silent */ }
        }}).start();
    }
}
