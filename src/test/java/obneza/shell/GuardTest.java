/*
 * Drives Guard's device-management work through the broadcasts, admin callbacks and provisioning
 * intents Android would deliver, then checks policies, app suspension and the event rows it
 * queues. Every test starts a local SiteServer through Harness.site, and its address becomes the
 * app's site, so Guard.report posts there. The "devq" queue in Store holds the rows these tests
 * read and watch drain. Device-owner status is switched on the DevicePolicyManager shadow, and
 * several behaviours differ with and without it. Reports run on the app's own threads, so those
 * tests poll with Harness.await rather than asserting at once.
 */
package obneza.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.os.UserManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

public class GuardTest extends Harness {
  DevicePolicyManager dpm;

  /** Reports go to a site stand-in that knows no device, so queued rows stay put. */
  @Before public void setUp() throws Exception {
    dpm = Guard.dpm(app);
    site();
  }

  /**
   * Passing null clears the owner, so later Guard calls see a device that is not managed.
   */
  void owner(boolean on) { shadowOf(dpm).setDeviceOwner(on ? Guard.admin(app) : null); }
  JSONArray rows() { return Store.peek(app, "devq"); }
  /**
   * Negative indexes count from the end: with 500 rows, row(-1) reads index 499.
   */
  JSONObject row(int i) throws Exception { return rows().getJSONObject(i < 0 ? rows().length() + i : i); }
  /**
   * Calls the receiver directly on the test thread, so rows it queues without a network step can
   * be read on the next line.
   */
  void receive(String action) { new GuardReceiver().onReceive(app, new Intent(action)); }
  /**
   * The device token the site issues after accepting a report; it stays empty until that happens.
   */
  String dtoken() { return Store.sp(app).getString("dtoken", ""); }

  /**
   * Builds the admin extras bundle that the provisioning intents carry, under the gc_enrol and
   * gc_url keys Guard reads.
   */
  static PersistableBundle extras(String enrol, String url) {
    PersistableBundle b = new PersistableBundle();
    b.putString("gc_enrol", enrol);
    b.putString("gc_url", url);
    return b;
  }

  /**
   * Covers both provisioning steps: GET_PROVISIONING_MODE must answer fully managed and finish,
   * then ADMIN_POLICY_COMPLIANCE with extras stores the enrol code. The extras give an http
   * address, yet the stored site stays the one site() wrote, while the https address in the next
   * test is stored.
   */
  @Test public void provisioningAnswersTheModeThenEnrolsAndReports() throws Exception {
    Activity mode = Robolectric.buildActivity(ProvisionActivity.class,
      new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)).create().get();
    assertEquals(Activity.RESULT_OK, shadowOf(mode).getResultCode());
    assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
      shadowOf(mode).getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
    assertTrue(mode.isFinishing());
    // Restarts the site so that it accepts enrol code E1, and stores its address as the app's
    // site.
    String url = site("enrol", "E1");
    owner(true);
    Activity done = Robolectric.buildActivity(ProvisionActivity.class,
      new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE).putExtra(
        DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras("E1", "http://127.0.0.1:1/app/"))).create().get();
    assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
    assertEquals("E1", Store.sp(app).getString("enrol", ""));
    assertEquals(url, Store.url(app));
    assertTrue(dpm.isUninstallBlocked(Guard.admin(app), app.getPackageName()));
    // Enrolment reports in the background, so the test waits until the site's token has been
    // stored.
    await(() -> !dtoken().isEmpty());
    // The site keeps the info each device sent; owner 1 shows the report was made as device owner.
    assertEquals(1, site.devices.get(dtoken()).getJSONObject("info").getInt("owner"));
  }

  @Test public void adminProvisioningCompleteStoresTheHttpsSiteAndOpensTheApp() {
    owner(true);
    // Calls the admin callback directly, as the system does once provisioning ends.
    new GcAdmin().onProfileProvisioningComplete(app, new Intent().putExtra(
      DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras("E2", "https://127.0.0.1:1/app/")));
    assertEquals("E2", Store.sp(app).getString("enrol", ""));
    assertEquals("https://127.0.0.1:1/app/", Store.url(app));
    Intent main = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    // The activity is started from a non-activity context, which Android allows only with
    // FLAG_ACTIVITY_NEW_TASK.
    assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test public void lockdownPoliciesOnlyAsDeviceOwner() {
    UserManager um = (UserManager) app.getSystemService(Context.USER_SERVICE);
    // Before ownership, apply must leave the restriction unset; afterwards onEnabled sets all
    // five.
    Guard.apply(app);
    assertFalse(um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
    owner(true);
    new GcAdmin().onEnabled(app, new Intent());
    for (String r : new String[]{ UserManager.DISALLOW_FACTORY_RESET, UserManager.DISALLOW_SAFE_BOOT,
        UserManager.DISALLOW_USB_FILE_TRANSFER, UserManager.DISALLOW_CONFIG_LOCATION,
        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY })
      assertTrue(r, um.hasUserRestriction(r));
    assertTrue(dpm.isUninstallBlocked(Guard.admin(app), app.getPackageName()));
    assertTrue(dpm.getAutoTimeEnabled(Guard.admin(app)));
    assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
      dpm.getPermissionGrantState(Guard.admin(app), app.getPackageName(), Manifest.permission.ACCESS_FINE_LOCATION));
    assertEquals(DevicePolicyManager.PERMISSION_POLICY_PROMPT, dpm.getPermissionPolicy(Guard.admin(app)));
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    // The repeating alarm fires every 15 × 60 000 = 900 000 ms and carries the Guard.TICK action.
    assertEquals(15 * 60_000, alarm.getIntervalMs());
    assertEquals(Guard.TICK, shadowOf(alarm.operation).getSavedIntent().getAction());
  }

  /**
   * Registers a package with the PackageManager shadow; FLAG_SYSTEM marks a system app, which the
   * suspension test expects to be left alone.
   */
  void install(String pkg, String label, int flags) {
    PackageInfo p = new PackageInfo();
    p.packageName = pkg;
    p.applicationInfo = new ApplicationInfo();
    p.applicationInfo.packageName = pkg;
    p.applicationInfo.flags = flags;
    p.applicationInfo.nonLocalizedLabel = label;
    shadowOf(app.getPackageManager()).installPackage(p);
  }

  /**
   * Writes the allow list as a JSON array under "apps", the same form Guard stores after a tick.
   */
  void allow(String... pkgs) { Store.sp(app).edit().putString("apps", new JSONArray(java.util.List.of(pkgs)).toString()).apply(); }
  boolean suspended(String pkg) throws Exception { return dpm.isPackageSuspended(Guard.admin(app), pkg); }

  /**
   * Game is neither allowed nor a system app, so only it is suspended. Mail is allowed but not
   * installed, which does no harm. The second apps() adds no row, so the block is logged once, and
   * adding Game to the list lifts its suspension.
   */
  @Test public void suspendsAppsOffTheAllowList() throws Exception {
    owner(true);
    install("com.example.maps", "Maps", 0);
    install("com.example.game", "Game", 0);
    install("com.example.dialer", "Phone", ApplicationInfo.FLAG_SYSTEM);
    allow("com.example.maps", "com.example.mail");
    Guard.apps(app);
    assertTrue(suspended("com.example.game"));
    assertFalse(suspended("com.example.maps") || suspended("com.example.dialer"));
    assertEquals("app_blocked", row(0).getString("ev"));
    assertEquals("Game (com.example.game)", row(0).getString("x"));
    Guard.apps(app);
    assertEquals(1, rows().length());
    allow("com.example.maps", "com.example.game");
    Guard.apps(app);
    assertFalse(suspended("com.example.game"));
  }

  /**
   * Neither list names two distinct allowed packages besides the app's own, and the game stays
   * unsuspended.
   */
  @Test public void noSuspensionWithoutTwoOtherAllowedNames() throws Exception {
    owner(true);
    install("com.example.game", "Game", 0);
    allow("com.example.maps", app.getPackageName());
    Guard.apps(app);
    allow("com.example.maps", "com.example.maps");
    Guard.apps(app);
    assertFalse(suspended("com.example.game"));
  }

  /**
   * The site answers a tick with a device token and a comma-separated allow list, which is stored
   * as a JSON array. The report carries the session token s1 and the queued rows. After ownership
   * is lost, a new event still drains the queue under the same token, with no fresh enrolment.
   */
  @Test public void tickReportsAndTakesTheDeviceTokenAndAllowList() throws Exception {
    site("enrol", "E1", "apps", "com.example.maps,com.example.mail");
    Store.sp(app).edit().putString("enrol", "E1").apply();
    Store.setSession(app, "s1", "", 300);
    Guard.event(app, "tamper", "first");
    owner(true);
    receive(Guard.TICK);
    // Waits for both the stored token and the emptied queue, since the report and the drop happen
    // on another thread.
    await(() -> !dtoken().isEmpty() && rows().length() == 0);
    JSONObject device = site.devices.get(dtoken());
    assertEquals("tamper", device.getJSONArray("rows").getJSONObject(0).getString("ev"));
    assertEquals("s1", device.getString("token"));
    JSONObject info = device.getJSONObject("info");
    // Version and SDK are the app's version name and the SDK level the test runs on.
    assertEquals("1.3.0", info.getString("ver"));
    assertEquals(35, info.getInt("sdk"));
    assertEquals("[\"com.example.maps\",\"com.example.mail\"]", Store.sp(app).getString("apps", ""));
    String issued = dtoken();
    owner(false);
    Guard.event(app, "tamper", "second");
    await(() -> rows().length() == 0);
    assertEquals(issued, dtoken());
    assertEquals(2, site.devices.get(issued).getJSONArray("rows").length());
  }

  /**
   * With 150 rows, the first report sends rows 0 to 99 and drops only those, leaving 50 headed by
   * "100". The second sends the rest, so the site holds 150 rows and the last, index 149, is
   * "149".
   */
  @Test public void reportSendsAtMost100RowsAndDropsOnlyThose() throws Exception {
    site("enrol", "E1");
    Store.sp(app).edit().putString("enrol", "E1").apply();
    for (int i = 0; i < 150; i++) Guard.event(app, "n", "" + i);
    owner(true);
    Guard.report(app);
    await(() -> rows().length() == 50);
    assertEquals("100", row(0).getString("x"));
    assertEquals(100, site.devices.get(dtoken()).getJSONArray("rows").length());
    Guard.report(app);
    await(() -> rows().length() == 0);
    assertEquals("149", site.devices.get(dtoken()).getJSONArray("rows").getJSONObject(149).getString("x"));
  }

  /**
   * The setUp site knows no enrol code, so the report is refused. The row stays and no token is
   * issued. There is no change to wait for, so the test sleeps instead of calling await.
   */
  @Test public void refusedReportKeepsTheRows() throws Exception {
    owner(true);
    Guard.event(app, "tamper", "x");
    Thread.sleep(500);
    assertEquals(1, rows().length());
    assertEquals("", dtoken());
  }

  /**
   * Store.addTo keeps the newest 500. After 505 adds the rows are 5 to 504, because each add past
   * 500 cuts from index length − 500.
   */
  @Test public void queueKeepsTheNewest500Rows() throws Exception {
    for (int i = 0; i < 505; i++) Guard.event(app, "n", "" + i);
    assertEquals(500, rows().length());
    assertEquals("5", row(0).getString("x"));
    assertEquals("504", row(-1).getString("x"));
  }

  @Test public void bootLongAfterTheLastHeartbeatLogsOffTime() throws Exception {
    // Wall-clock time of this boot: now minus the time since boot.
    long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    // A heartbeat 100 s before boot logs only "boot". One 600 s before boot also logs "off"
    // spanning from that heartbeat to about boot time (within 1 s), and that row comes before
    // "boot".
    Store.sp(app).edit().putLong("alive", boot - 100_000).apply();
    receive(Intent.ACTION_BOOT_COMPLETED);
    assertEquals(1, rows().length());
    assertEquals("boot", row(0).getString("ev"));
    Store.sp(app).edit().putLong("alive", boot - 600_000).apply();
    receive(Intent.ACTION_BOOT_COMPLETED);
    assertEquals("off", row(1).getString("ev"));
    JSONObject off = new JSONObject(row(1).getString("x"));
    assertEquals(boot - 600_000, off.getLong("from"));
    assertEquals(boot, off.getLong("to"), 1000);
    assertEquals("boot", row(2).getString("ev"));
  }

  static SubscriptionInfo sim(int id, String carrier) {
    return SubscriptionInfoBuilder.newBuilder().setId(id).setCarrierName(carrier).buildSubscriptionInfo();
  }

  /**
   * The first tick only records the SIM set, since there is nothing to compare it with. Each later
   * change logs the old and new count with carrier names, and an empty set ends in "0 SIM: ".
   */
  @Test public void simChangesAreLogged() throws Exception {
    SubscriptionManager sm = (SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    shadowOf(sm).setActiveSubscriptionInfos(sim(1, "CarrierA"));
    receive(Guard.TICK);
    assertEquals(0, rows().length());
    shadowOf(sm).setActiveSubscriptionInfos(sim(1, "CarrierA"), sim(2, "CarrierB"));
    receive(Guard.TICK);
    shadowOf(sm).setActiveSubscriptionInfos();
    receive(Guard.TICK);
    assertEquals("sim", row(0).getString("ev"));
    assertEquals("was 1 SIM: CarrierA, now 2 SIM: CarrierA, CarrierB", row(0).getString("x"));
    assertEquals("was 2 SIM: CarrierA, CarrierB, now 0 SIM: ", row(1).getString("x"));
  }

  /**
   * Clock broadcasts are ignored on a device that is not managed. As owner, both log ev "time",
   * with x "clock" or "time zone".
   */
  @Test public void clockChangesAreLoggedWhileDeviceOwner() throws Exception {
    receive(Intent.ACTION_TIME_CHANGED);
    assertEquals(0, rows().length());
    owner(true);
    receive(Intent.ACTION_TIME_CHANGED);
    receive(Intent.ACTION_TIMEZONE_CHANGED);
    assertEquals("time", row(0).getString("ev"));
    assertEquals("clock", row(0).getString("x"));
    assertEquals("time zone", row(1).getString("x"));
  }

  /**
   * onDisableRequested returns the text the system shows and logs tamper. A tick while owner logs
   * nothing. The first tick after ownership is lost logs owner_lost and the next does not repeat
   * it, so two rows remain.
   */
  @Test public void tamperAndLossOfOwnership() throws Exception {
    owner(true);
    assertEquals("This is a Acme company phone. Ask the office.", new GcAdmin().onDisableRequested(app, new Intent()));
    assertEquals("tamper", row(0).getString("ev"));
    receive(Guard.TICK);
    owner(false);
    receive(Guard.TICK);
    receive(Guard.TICK);
    assertEquals(2, rows().length());
    assertEquals("owner_lost", row(1).getString("ev"));
  }
}
