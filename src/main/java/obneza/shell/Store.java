/*
 * The app's settings and queues, in one SharedPreferences file. Other classes keep their own keys
 * in the same file (Guard: enrol, url, dtoken, apps, off, alive, sim, wasOwner; UpdateCheck:
 * updChecked; MainActivity: askedNotif, askedBattery). The site address lives under url, where
 * Guard.provisioned writes a provisioned site. The queue methods are synchronized, so rows added
 * from one thread survive a drop made from another.
 */
package obneza.shell;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Settings, the page's session and the persistent JSON row queues. */
final class Store {
  private Store() {}

  static SharedPreferences sp(Context c) {
    return c.getApplicationContext().getSharedPreferences("shell", Context.MODE_PRIVATE);
  }

  /** The site address; the build's default until one is stored. */
  static String url(Context c) { return sp(c).getString("url", BuildConfig.DEFAULT_URL); }
  static void setUrl(Context c, String url) { sp(c).edit().putString("url", url).apply(); }

  /** The page's session: its token, where tracking sends fixes, and the interval in seconds. */
  static void setSession(Context c, String token, String url, int interval) {
    sp(c).edit().putString("sessionToken", token).putString("sessionUrl", url)
      .putInt("sessionInterval", interval).apply();
  }
  static String token(Context c) { return sp(c).getString("sessionToken", ""); }
  static String sessionUrl(Context c) { return sp(c).getString("sessionUrl", ""); }
  static int interval(Context c) { return sp(c).getInt("sessionInterval", 300); }
  static void clearSession(Context c) {
    sp(c).edit().remove("sessionToken").remove("sessionUrl").remove("sessionInterval").apply();
  }

  static String pushToken(Context c) { return sp(c).getString("pushToken", ""); }
  static void setPushToken(Context c, String token) { sp(c).edit().putString("pushToken", token).apply(); }

  /** The app lock, off until the user turns it on. */
  static boolean lockOn(Context c) { return sp(c).getBoolean("lockOn", false); }
  static void setLock(Context c, boolean on) { sp(c).edit().putBoolean("lockOn", on).apply(); }

  static String itDesk(Context c) { return sp(c).getString("itDesk", ""); }
  static void setItDesk(Context c, String url) { sp(c).edit().putString("itDesk", url).apply(); }

  /** Appends a row to the queue under key, keeping only the newest limit rows. */
  static synchronized void addTo(Context c, String key, JSONObject row, int limit) {
    JSONArray q = peek(c, key), kept = new JSONArray();
    q.put(row);
    for (int i = Math.max(0, q.length() - limit); i < q.length(); i++) kept.put(q.opt(i));
    sp(c).edit().putString(key, kept.toString()).apply();
  }

  /** The queue's rows, oldest first; empty when there are none. */
  static synchronized JSONArray peek(Context c, String key) {
    try { return new JSONArray(sp(c).getString(key, "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  /** Removes the n oldest rows. */
  static synchronized void drop(Context c, String key, int n) {
    JSONArray q = peek(c, key), kept = new JSONArray();
    for (int i = n; i < q.length(); i++) kept.put(q.opt(i));
    sp(c).edit().putString(key, kept.toString()).apply();
  }
}
