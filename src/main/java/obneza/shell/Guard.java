/*
 * Enforces device-owner policy and reports device state to a server. apply sets restrictions,
 * permission grants and the revalidation alarm, then suspends apps through apps; every lockdown
 * step returns early unless this app is device owner. tick runs on each alarm and after boot: it
 * stamps the heartbeat, checks the SIMs, re-runs apps, records loss of device ownership and
 * reports. Audit rows go through event into the devq queue in Store. report sends at most 100 of
 * them together with device info on a single background thread and drops them only after the
 * server answers ok. A server answer may also carry a new device token and app allow-list, which
 * trigger another apps pass. Persistent state is kept in Store's preferences under enrol, url,
 * dtoken, apps, off, alive, sim and wasOwner.
 */
package obneza.shell;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device-owner enforcement: user restrictions, uninstall lock, location/time
 * enforcement, permission pinning, app suspension, SIM tracking and the
 * off-time detector. The lockdowns only apply while this app is Device Owner.
 * Rows it writes join the pending-event queue and ride the next device report.
 */
final class Guard {
  private Guard() {}

  /**
   * Action of the alarm broadcast; GuardReceiver sends every action it does not handle itself,
   * this one included, to tick.
   */
  static final String TICK = "obneza.shell.GUARD_TICK";
  /**
   * One thread runs reports one after another, so a report always finishes its peek, send and drop
   * before the next one reads the queue.
   */
  private static final ExecutorService NET = Executors.newSingleThreadExecutor();

  static ComponentName admin(Context c) { return new ComponentName(c, GcAdmin.class); }
  static DevicePolicyManager dpm(Context c) { return (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE); }
  /**
   * Any failure, such as a missing policy service, counts as not being device owner.
   */
  static boolean owner(Context c) { try { return dpm(c).isDeviceOwnerApp(c.getPackageName()); } catch (Exception e) { return false; } }

  /* ---------- provisioning ---------- */

  /** Stores the enrolment code and server URL carried in the provisioning
   *  admin extras bundle. Only https URLs are accepted. */
  static void provisioned(Context c, PersistableBundle extras) {
    if (extras == null) return;
    String enrol = extras.getString("gc_enrol", "");
    String url = extras.getString("gc_url", "");
    SharedPreferences.Editor ed = Store.sp(c).edit();
    if (!enrol.isEmpty()) ed.putString("enrol", enrol);
    if (url.startsWith("https://")) ed.putString("url", url);
    ed.apply();
  }

  /* ---------- lockdowns ---------- */

  /** Idempotent: safe to call from boot, enrolment, and every revalidation. */
  static void apply(Context c) {
    // Policies are set again on every call, so repeated calls after boot or on revalidation leave
    // the same end state.
    if (!owner(c)) return;
    DevicePolicyManager d = dpm(c);
    ComponentName A = admin(c);

    // Tamper-proofing: factory reset, safe boot, debugging, sideloading,
    // extra users, clock fiddling, external media and USB transfer.
    String[] restrictions = {
      UserManager.DISALLOW_FACTORY_RESET,
      UserManager.DISALLOW_SAFE_BOOT,
      UserManager.DISALLOW_DEBUGGING_FEATURES,
      UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
      UserManager.DISALLOW_ADD_USER,
      UserManager.DISALLOW_REMOVE_USER,
      UserManager.DISALLOW_CONFIG_DATE_TIME,
      UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
      UserManager.DISALLOW_USB_FILE_TRANSFER,
    };
    // Each restriction has its own try, so one the platform refuses does not stop the rest.
    for (String r : restrictions) { try { d.addUserRestriction(A, r); } catch (Exception ignored) {} }
    if (Build.VERSION.SDK_INT >= 28) {
      try {
        d.addUserRestriction(A, UserManager.DISALLOW_CONFIG_LOCATION);
        d.addUserRestriction(A, UserManager.DISALLOW_AIRPLANE_MODE);
      } catch (Exception ignored) {}
    }
    if (Build.VERSION.SDK_INT >= 29) {
      try { d.addUserRestriction(A, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY); } catch (Exception ignored) {}
    }
    // Our own admin cannot be uninstalled.
    try { d.setUninstallBlocked(A, c.getPackageName(), true); } catch (Exception ignored) {}

    // Own package out of user control, location on, automatic time. Each call
    // is guarded on its own so a refused one doesn't stop the rest.
    if (Build.VERSION.SDK_INT >= 30) {
      try {
        List<String> own = new ArrayList<>();
        own.add(c.getPackageName());
        d.setUserControlDisabledPackages(A, own);
      } catch (Exception ignored) {}
      try { d.setLocationEnabled(A, true); } catch (Exception ignored) {}
      try { d.setAutoTimeEnabled(A, true); d.setAutoTimeZoneEnabled(A, true); } catch (Exception ignored) {}
    } else {
      try { d.setAutoTimeRequired(A, true); } catch (Exception ignored) {}
    }

    // Permissions: grant what the tracking and guard features need, silently;
    // everything else keeps prompting.
    String[] grants = { android.Manifest.permission.ACCESS_FINE_LOCATION,
      android.Manifest.permission.ACCESS_COARSE_LOCATION,
      android.Manifest.permission.CAMERA,
      android.Manifest.permission.POST_NOTIFICATIONS,
      android.Manifest.permission.READ_PHONE_STATE };
    // A grant state set on a single permission holds under the prompt policy that follows, which
    // applies only to permissions without such a state.
    for (String p : grants) { try { d.setPermissionGrantState(A, c.getPackageName(), p, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED); } catch (Exception ignored) {} }
    try { d.setPermissionPolicy(A, DevicePolicyManager.PERMISSION_POLICY_PROMPT); } catch (Exception ignored) {}

    // Running apply therefore also re-runs app suspension and re-arms the revalidation alarm.
    apps(c);
    schedule(c);
  }

  /* ---------- application lockdown ---------- */

  /** Suspend every user app not on the server's allow-list (our own package and
   *  system apps always pass), and lift suspension from apps that were blocked
   *  before but are allowed now. */
  static void apps(Context c) {
    if (!owner(c)) return;
    Set<String> allow = new HashSet<>();
    allow.add(c.getPackageName());
    try {
      // A missing key or malformed JSON leaves only the own package in the set, which the size
      // check below then treats as no list.
      JSONArray a = new JSONArray(Store.sp(c).getString("apps", "[]"));
      for (int i = 0; i < a.length(); i++) allow.add(a.getString(i));
    } catch (Exception ignored) {}
    // Own package plus at least two distinct other names is needed. A list of "a" and "b" gives
    // size 3 and proceeds. A list holding only this package and "a" gives size 2 and returns
    // without changes.
    if (allow.size() < 3) return;   // no/empty list synced yet -- never suspend the world
    PackageManager pm = c.getPackageManager();
    List<String> off = new ArrayList<>(), on = new ArrayList<>();
    // A snapshot of the packages this method suspended last time, used to find what to unsuspend
    // and what is newly blocked.
    Set<String> was = new HashSet<>(Store.sp(c).getStringSet("off", new HashSet<String>()));
    for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
      boolean sys = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
        || (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
      // System apps and updated system apps are skipped altogether: they are never suspended and
      // never unsuspended here.
      if (sys) continue;
      if (!allow.contains(ai.packageName)) off.add(ai.packageName);
      else if (was.contains(ai.packageName)) on.add(ai.packageName);
    }
    try {
      if (!off.isEmpty()) dpm(c).setPackagesSuspended(admin(c), off.toArray(new String[0]), true);
      if (!on.isEmpty()) dpm(c).setPackagesSuspended(admin(c), on.toArray(new String[0]), false);
    } catch (Exception ignored) {}
    // Tell the office only when a package is *newly* blocked this pass.
    for (String p : off) if (!was.contains(p)) event(c, "app_blocked", label(pm, p));
    // The whole off list replaces the old one, so a package that was uninstalled drops out of the
    // set.
    Store.sp(c).edit().putStringSet("off", new HashSet<>(off)).apply();
  }

  private static String label(PackageManager pm, String pkg) {
    // Gives a name such as "Maps (com.example.maps)", or the bare package name when the label
    // cannot be read.
    try { return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)) + " (" + pkg + ")"; }
    catch (Exception e) { return pkg; }
  }

  /* ---------- periodic revalidation ---------- */

  static void schedule(Context c) {
    // The same request code and FLAG_UPDATE_CURRENT make each call update one alarm rather than
    // add another. The first tick comes about a minute after scheduling, then roughly every 15
    // minutes on elapsed time, waking the device.
    try {
      AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
      PendingIntent pi = PendingIntent.getBroadcast(c, 41,
        new Intent(c, GuardReceiver.class).setAction(TICK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + 60_000, 15 * 60_000, pi);
    } catch (Exception ignored) {}
  }

  /** Heartbeat stamp for the off-time detector. */
  static void alive(Context c) {
    // Written on every tick and boot; booted reads it to find the last moment the device was known
    // to be running.
    Store.sp(c).edit().putLong("alive", System.currentTimeMillis()).apply();
  }

  /** The off-time detector. Liveness is inferred from a heartbeat stamp (every
   *  revalidation + every boot): when the device booted more than two minutes
   *  after the last stamp, it was dark from that stamp until the boot time. */
  static void booted(Context c) {
    // Zero means no stamp has been written yet, so a first boot never reports an off period.
    long prev = Store.sp(c).getLong("alive", 0);
    long nowWall = System.currentTimeMillis();
    long nowReal = SystemClock.elapsedRealtime();
    long skew = nowWall - nowReal;   // wall-clock time of this boot
    // Example: last stamp 1,000,000 ms, wall clock now 5,000,000 ms, elapsed since boot 200,000
    // ms, so the boot time is 4,800,000 ms. The gap of 3,800,000 ms is over the 120,000 ms limit,
    // giving an off row from 1,000,000 to 4,800,000.
    if (prev > 0 && skew - prev > 120_000L) {
      try {
        JSONObject x = new JSONObject();
        x.put("from", prev); x.put("to", skew);
        event(c, "off", x.toString());
      } catch (Exception ignored) {}
    }
    // The boot row does not report on its own; the tick below sends it. The stamp is refreshed
    // only after the off check, because it overwrites the value that check reads.
    event(c, "boot", "");
    alive(c);
    apply(c);
    tick(c);
  }

  static void tick(Context c) {
    alive(c);
    sim(c);
    apps(c);
    // wasOwner holds the previous pass's result, so owner_lost is logged once at the change from
    // owner to non-owner and not again on later ticks.
    if (Store.sp(c).getBoolean("wasOwner", false) && !owner(c))
      event(c, "owner_lost", "");
    Store.sp(c).edit().putBoolean("wasOwner", owner(c)).apply();
    report(c);
  }

  /* ---------- sim tracking ---------- */

  /** Log a "sim" row when the inserted SIMs differ from last seen. */
  static void sim(Context c) {
    String state;
    try {
      SubscriptionManager sm = (SubscriptionManager) c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
      @SuppressWarnings("deprecation")
      List<SubscriptionInfo> subs = sm == null ? null : sm.getActiveSubscriptionInfoList();
      StringBuilder cur = new StringBuilder();
      int n = subs == null ? 0 : subs.size();
      if (subs != null) for (SubscriptionInfo s : subs) {
        if (cur.length() > 0) cur.append(", ");
        cur.append(s.getCarrierName());
      }
      // State is the SIM count and the carrier names joined with ", ", such as "2|CarrierA,
      // CarrierB", or "0|" when there are none.
      state = n + "|" + cur;
    } catch (SecurityException ignored) {
      // READ_PHONE_STATE not granted yet -- try again on the next tick.
      return;
    } catch (Exception ignored) {
      return;
    }
    String prev = Store.sp(c).getString("sim", "");
    // An empty stored value means the first reading, which is only saved. A change from
    // "1|CarrierA" to "2|CarrierA, CarrierB" is logged as "was 1 SIM: CarrierA, now 2 SIM:
    // CarrierB, CarrierA".
    if (!prev.isEmpty() && !prev.equals(state))
      event(c, "sim", "was " + prev.replace("|", " SIM: ") + ", now " + state.replace("|", " SIM: "));
    Store.sp(c).edit().putString("sim", state).apply();
  }

  /* ---------- events + one-change-one-report ---------- */

  /** Queue one tamper/audit row and report immediately (boot rows wait). */
  static void event(Context c, String kind, String info) {
    try {
      JSONObject e = new JSONObject();
      e.put("t", System.currentTimeMillis());
      e.put("ev", kind);
      e.put("x", info);
      // Each row has a timestamp, a kind and free text, and is appended to the devq queue with a
      // limit argument of 500.
      Store.addTo(c, "devq", e, 500);
    } catch (Exception ignored) {}
    // Boot rows wait because booted calls tick, and tick reports, right after logging them.
    if (!"boot".equals(kind)) report(c);
  }

  /**
   * Percentage charge, or -1 when the battery service cannot be read.
   */
  private static int battery(Context c) {
    try {
      BatteryManager bm = (BatteryManager) c.getSystemService(Context.BATTERY_SERVICE);
      return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    } catch (Exception e) { return -1; }
  }

  /** Battery temperature in °C (one decimal), read from the sticky battery
   *  broadcast -- no permission needed. -1 when unreadable. */
  static double temperature(Context c) {
    try {
      Intent b = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      if (b == null) return -1;
      // The extra is in tenths of a degree, so 312 gives 31.2. A missing extra defaults to -10,
      // which also comes out as -1.
      return b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10) / 10.0;
    } catch (Exception e) { return -1; }
  }

  /** Sends body as a JSON POST to url; the caller reads the answer from the returned connection. */
  static HttpURLConnection post(String url, JSONObject body) throws Exception {
    HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
    h.setConnectTimeout(15000);
    h.setReadTimeout(20000);
    h.setRequestMethod("POST");
    h.setDoOutput(true);
    h.setRequestProperty("Content-Type", "application/json");
    try (OutputStream os = h.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
    return h;
  }

  /** Send pending rows + device state to portal/device.php next to the app
   *  path. Only for device-owner builds or devices already holding a device token. */
  static void report(final Context c) {
    final Context app = c.getApplicationContext();
    // A device with neither ownership nor a device token has no identity the server would accept,
    // so nothing is sent.
    if (!owner(app) && Store.sp(app).getString("dtoken", "").isEmpty()) return;
    NET.execute(new Runnable() { public void run() {
      try {
        String url = Store.url(app);
        int i = url.indexOf("/app/");
        String origin = i > 0 ? url.substring(0, i + 1) : (url.endsWith("/") ? url : url + "/");
        JSONArray evs = Store.peek(app, "devq");
        JSONArray send = new JSONArray();
        // Only the 100 oldest rows are sent; the rest wait for later reports.
        for (int k = 0; k < Math.min(evs.length(), 100); k++) send.put(evs.get(k));

        JSONObject info = new JSONObject();
        info.put("aid", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
        info.put("model", Build.MODEL);
        info.put("maker", Build.MANUFACTURER);
        info.put("sdk", Build.VERSION.SDK_INT);
        info.put("owner", owner(app) ? 1 : 0);
        info.put("bat", battery(app));
        info.put("tmp", temperature(app));
        info.put("ver", BuildConfig.VERSION_NAME);
        try {
          BatteryManager bm = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
          info.put("chg", bm.isCharging() ? 1 : 0);
        } catch (Exception ignored) {}
        // 1 when airplane mode is on, 0 otherwise.
        int air = Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        info.put("air", air);
        // Last seen SIM state: count and carrier names.
        String sim = Store.sp(app).getString("sim", "");
        if (!sim.isEmpty()) {
          // The limit of 2 splits on the first bar only, so "2|CarrierA, CarrierB" gives count 2
          // and the carrier text in one piece.
          String[] p = sim.split("\\|", 2);
          JSONObject s = new JSONObject();
          s.put("n", Integer.parseInt(p[0]));
          s.put("carrier", p.length > 1 ? p[1] : "");
          info.put("sim", s);
        }

        JSONObject body = new JSONObject();
        body.put("info", info);
        body.put("events", send);
        String tok = Store.sp(app).getString("dtoken", "");
        String enrol = Store.sp(app).getString("enrol", "");
        // Once a device token exists it replaces the enrolment code as the identity. The session
        // token is added only when Store holds one.
        if (!tok.isEmpty()) body.put("dtoken", tok); else body.put("enrol", enrol);
        if (!Store.token(app).isEmpty()) body.put("token", Store.token(app));

        HttpURLConnection h = post(origin + "portal/device.php", body);
        // On a non-200 status the rows stay queued and are sent again with the next report.
        if (h.getResponseCode() != 200) { h.disconnect(); return; }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = h.getInputStream()) { byte[] b = new byte[4096]; int n; while ((n = in.read(b)) > 0) bos.write(b, 0, n); }
        JSONObject r = new JSONObject(bos.toString("UTF-8"));
        if (r.optBoolean("ok")) {
          SharedPreferences.Editor ed = Store.sp(app).edit();
          // The server may send a new device token; otherwise the token used for this request is
          // kept.
          ed.putString("dtoken", r.optString("dtoken", tok));
          JSONArray allow = r.optJSONArray("apps");
          if (allow != null) ed.putString("apps", allow.toString());
          ed.apply();
          // Only as many rows as were sent are dropped, so rows queued while the request was
          // running stay for the next report.
          Store.drop(app, "devq", send.length());
          // apps runs on the main thread once the new allow-list has been written.
          if (allow != null) new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() { apps(app); } });
        }
      } catch (Exception ignored) {}
    } });
  }
}
