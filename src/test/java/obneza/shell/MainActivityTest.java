/*
 * Drives MainActivity as the system and the page would: through launch and view intents, WebView
 * client callbacks, the GCApp JavaScript bridge, permission answers, biometric results, and sensor
 * and location shadows. Most tests launch against the build's default address and read back what
 * the WebView loaded or evaluated. Store is the shared state: tests seed it before launch (lock,
 * push token, session) and check what the activity wrote to it. Permission flows are two-step: the
 * activity asks, the test grants through the shadow and answers, and only then does the activity
 * act.
 */
package obneza.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

public class MainActivityTest extends Harness {
  /**
   * The build's default address, which Store.url returns while no test has stored another.
   */
  static final String SITE = BuildConfig.DEFAULT_URL;

  /** The update check has just run, so no test reaches the default site over the network. */
  @Before public void checkedForUpdates() {
    Store.sp(app).edit().putLong("updChecked", System.currentTimeMillis()).apply();
  }

  /**
   * Builds a request for the client callbacks; main says whether it is for the main frame, which
   * decides whether an error shows the offline page.
   */
  static WebResourceRequest req(final String url, final boolean main) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return main; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    };
  }

  static WebChromeClient chrome(MainActivity a) { return shadowOf(web(a)).getWebChromeClient(); }


  /** Answers the app's last permission prompt as the system would after the user chose. */
  static PermissionsRequest answer(MainActivity a, int... results) {
    // Results pair with requestedPermissions by index; tests grant through the shadow first so
    // that later permission checks agree with the answer.
    PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
    a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    return r;
  }

  /**
   * Both finish the current biometric session and idle so the activity's callbacks, posted to the
   * main looper, run before the next assertion.
   */
  static void pass() { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle(); }
  static void fail() { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE, "no"); idle(); }

  LocationManager location() { return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE); }

  @Test public void opensTheStoredSiteWithProgressAndMarker() {
    MainActivity a = launch();
    assertEquals(SITE, loaded(a));
    assertFalse(covered(a));
    // The user agent gains a trailing app marker after the WebView's own string.
    assertTrue(web(a).getSettings().getUserAgentString().endsWith(" BrightfieldApp/1.3.0 GCApp/in.obneza.app"));
    ProgressBar bar = (ProgressBar) frame(a).getChildAt(1);
    // The bar shows at 40 with that progress and hides at 100.
    chrome(a).onProgressChanged(web(a), 40);
    assertEquals(View.VISIBLE, bar.getVisibility());
    assertEquals(40, bar.getProgress());
    chrome(a).onProgressChanged(web(a), 100);
    assertEquals(View.GONE, bar.getVisibility());
  }

  @Test public void inScopeLinksStayInsideOthersOpenOutside() {
    MainActivity a = launch();
    // A link within the site returns false so the WebView loads it itself; a foreign host returns
    // true and is handed on as ACTION_VIEW.
    assertFalse(shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), req(SITE + "jobs", true)));
    assertNull(shadowOf(a).getNextStartedActivity());
    assertTrue(shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), req("https://maps.example/x", true)));
    Intent out = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, out.getAction());
    assertEquals("https://maps.example/x", out.getDataString());
  }

  @Test public void scopeAndTestHostRules() {
    Store.setUrl(app, "https://brightfield.example/app/");
    MainActivity a = launch();
    assertTrue(a.inScope(Uri.parse("https://www.brightfield.example/x")));
    assertTrue(a.inScope(Uri.parse("https://Test.Brightfield.example/x")));
    assertFalse(a.inScope(Uri.parse("http://brightfield.example/x")));
    assertFalse(a.inScope(Uri.parse("https://notbrightfield.example/x")));
    assertFalse(a.inScope(Uri.parse("https://brightfield.example.evil/x")));
    Store.setUrl(app, "http://192.168.1.5:8080/app/");
    assertTrue(a.inScope(Uri.parse("http://192.168.1.5:8080/app/jobs")));
    assertFalse(a.inScope(Uri.parse("https://brightfield.example/x")));
    assertTrue(MainActivity.testHost("172.31.0.2"));
    assertFalse(MainActivity.testHost("172.32.0.2"));
    assertFalse(MainActivity.testHost("8.8.8.8"));
  }

  /**
   * A "url" extra opens that page. A later ACTION_VIEW through newIntent loads an address on the
   * site, while a foreign one leaves the current page.
   */
  @Test public void opensAPageFromAnIntent() {
    MainActivity a = launch(new Intent(app, MainActivity.class).putExtra("url", SITE + "jobs/7"));
    assertEquals(SITE + "jobs/7", loaded(a));
    ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "news")));
    assertEquals(SITE + "news", loaded(a));
    ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/")));
    assertEquals(SITE + "news", loaded(a));
    Intent tap = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "news/1")).addCategory(Intent.CATEGORY_BROWSABLE);
    // Resolves which activity the manifest routes a browsable link to, so the launch goes through
    // the declared intent filter.
    tap.setClassName(app, app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    assertEquals(SITE + "news/1", loaded(launch(tap)));
  }

  @Test public void offlinePageWhenTheMainPageFails() throws Exception {
    MainActivity a = launch();
    // A failed sub-resource loads nothing; only a main-frame failure replaces the page with the
    // offline HTML, whose retry button points at the site.
    shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), req(SITE + "logo.png", false), null);
    assertNull(shadowOf(web(a)).getLastLoadDataWithBaseURL());
    shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), req(SITE, true), null);
    String html = shadowOf(web(a)).getLastLoadDataWithBaseURL().data;
    assertTrue(html.contains("onclick='location.href=" + JSONObject.quote(SITE) + "'"));
    assertTrue(html.contains(">Try again</button>"));
    assertTrue(html.contains("GCApp.openSettings()") && html.contains(">App settings</a>"));
  }

  @Test public void pageLocationRequests() {
    MainActivity a = launch();
    final List<Boolean> answers = new ArrayList<>();
    // Records allow && !retain, so true means granted without being remembered.
    android.webkit.GeolocationPermissions.Callback cb = (origin, allow, retain) -> answers.add(allow && !retain);
    shadowOf(location()).setLocationEnabled(true);
    chrome(a).onGeolocationPermissionsShowPrompt("https://shell.example", cb);
    // Nothing is answered until the permission result arrives.
    assertTrue(answers.isEmpty());
    grant(Manifest.permission.ACCESS_COARSE_LOCATION);
    // Fine denied and coarse granted is still enough for the page to be allowed.
    PermissionsRequest r = answer(a, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, r.requestedPermissions[0]);
    assertEquals(List.of(true), answers);
    assertNull(dialog());
    // With location off, the page is still allowed, and a dialog offers the location settings.
    shadowOf(location()).setLocationEnabled(false);
    chrome(a).onGeolocationPermissionsShowPrompt("https://shell.example", cb);
    assertEquals(List.of(true, true), answers);
    assertEquals("Turn on location", title(dialog()));
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
  }

  /**
   * A PermissionRequest that only records what the activity granted or denied.
   */
  static class CameraAsk extends PermissionRequest {
    final String origin, resource; String[] granted; boolean denied;
    CameraAsk(String origin, String resource) { this.origin = origin; this.resource = resource; }
    public Uri getOrigin() { return Uri.parse(origin); }
    public String[] getResources() { return new String[]{ resource }; }
    public void grant(String[] r) { granted = r; }
    public void deny() { denied = true; }
  }

  /**
   * A foreign origin and an audio request are denied at once. A video request from an origin the
   * app takes as its own waits for the camera permission, then gets video capture only.
   */
  @Test public void pageCameraOnlyForOwnSitesAfterThePrompt() {
    MainActivity a = launch();
    CameraAsk outside = new CameraAsk("https://other.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    CameraAsk audio = new CameraAsk("https://shell.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    CameraAsk own = new CameraAsk("https://shell.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome(a).onPermissionRequest(outside);
    chrome(a).onPermissionRequest(audio);
    assertTrue(outside.denied && audio.denied);
    chrome(a).onPermissionRequest(own);
    assertNull(own.granted);
    grant(Manifest.permission.CAMERA);
    assertEquals(Manifest.permission.CAMERA, answer(a, PackageManager.PERMISSION_GRANTED).requestedPermissions[0]);
    assertArrayEquals(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE }, own.granted);
  }

  /**
   * Chooser parameters for multiple images, with capture switched by the constructor.
   */
  static class Pick extends WebChromeClient.FileChooserParams {
    final boolean capture;
    Pick(boolean capture) { this.capture = capture; }
    public int getMode() { return MODE_OPEN_MULTIPLE; }
    public String[] getAcceptTypes() { return new String[]{ "image/*" }; }
    public boolean isCaptureEnabled() { return capture; }
    public CharSequence getTitle() { return null; }
    public String getFilenameHint() { return null; }
    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
  }

  /** Opens the page's file picker, answers it with this result and returns what the page got. */
  static Object[] pick(MainActivity a, boolean capture, int result, Intent data) {
    // got[0] starts as a marker so an unanswered picker is visible; got[1] receives the intent the
    // activity started for a result.
    final Object[] got = { "unanswered", null };
    ValueCallback<Uri[]> cb = v -> got[0] = v;
    assertTrue(chrome(a).onShowFileChooser(web(a), cb, new Pick(capture)));
    Intent out = shadowOf(a).getNextStartedActivityForResult().intent;
    got[1] = out;
    shadowOf(a).receiveResult(out, result, data);
    return got;
  }

  /**
   * Without capture the activity starts a chooser whose wrapped intent allows multiple picks and
   * offers the camera first, and a single data Uri comes back as a one-item array. With capture it
   * starts the camera directly with an EXTRA_OUTPUT row; OK with no data returns that row, while
   * cancelling gives the page null and deletes the row.
   */
  @Test public void filePickerWithTheCamera() {
    grant(Manifest.permission.CAMERA);
    MainActivity a = launch();
    Uri doc = Uri.parse("content://docs/1"), doc2 = Uri.parse("content://docs/2");
    Object[] one = pick(a, false, Activity.RESULT_OK, new Intent().setData(doc));
    Intent chooser = (Intent) one[1];
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    assertArrayEquals(new Uri[]{ doc }, (Uri[]) one[0]);

    Intent many = new Intent();
    // Several picks arrive as ClipData and reach the page in the same order.
    many.setClipData(new ClipData("picked", new String[]{ "image/*" }, new ClipData.Item(doc)));
    many.getClipData().addItem(new ClipData.Item(doc2));
    assertArrayEquals(new Uri[]{ doc, doc2 }, (Uri[]) pick(a, false, Activity.RESULT_OK, many)[0]);

    Object[] photo = pick(a, true, Activity.RESULT_OK, null);
    Uri row = ((Intent) photo[1]).getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) photo[1]).getAction());
    assertArrayEquals(new Uri[]{ row }, (Uri[]) photo[0]);

    Object[] cancelled = pick(a, true, Activity.RESULT_CANCELED, null);
    assertNull(cancelled[0]);
    Uri unkept = ((Intent) cancelled[1]).getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    ShadowContentResolver resolver = shadowOf(a.getContentResolver());
    assertEquals(List.of(unkept), resolver.getDeletedUris());
  }

  @Test public void downloadsFromOwnSitesCarryCookiesAndUserAgent() {
    MainActivity a = launch();
    CookieManager.getInstance().setCookie(SITE, "sid=42");
    DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
    // A download from a foreign host is ignored; one from the site is queued with the page's
    // cookie and the WebView's user agent as headers.
    shadowOf(web(a)).getDownloadListener().onDownloadStart("https://other.example/x.pdf", "UA/1", null, "application/pdf", 9);
    assertEquals(0, shadowOf(dm).getRequestCount());
    shadowOf(web(a)).getDownloadListener().onDownloadStart(SITE + "report.pdf", "UA/1", null, "application/pdf", 9);
    assertEquals(1, shadowOf(dm).getRequestCount());
    DownloadManager.Request r = null;
    // The request id is not handed back to the test, so ids are scanned from 0.
    for (long id = 0; r == null && id < 1000; id++) r = shadowOf(dm).getRequest(id);
    List<Pair<String, String>> headers = shadowOf(r).getRequestHeaders();
    assertTrue(headers.contains(Pair.create("Cookie", "sid=42")));
    assertTrue(headers.contains(Pair.create("User-Agent", "UA/1")));
  }

  @Test public void backGoesThroughHistoryThenToTheBackground() {
    MainActivity a = launch();
    shadowOf(web(a)).setCanGoBack(true);
    // Back goes through the WebView history first, then moves the task to the background without
    // finishing the activity.
    a.onBackPressed();
    assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
    assertFalse(shadowOf(a).isTaskMovedToBack());
    shadowOf(web(a)).setCanGoBack(false);
    a.onBackPressed();
    assertTrue(shadowOf(a).isTaskMovedToBack());
    assertFalse(a.isFinishing());
  }

  /** Moves the moment the app went to the background back by ms, as if it had been away that long. */
  static void away(MainActivity a, long ms) throws Exception {
    // pausedAt is private, so reflection lowers it to fake the time away.
    java.lang.reflect.Field f = MainActivity.class.getDeclaredField("pausedAt");
    f.setAccessible(true);
    f.setLong(a, f.getLong(a) - ms);
  }

  /**
   * With the lock on, a cold start is covered until biometrics pass. After 30 s away it stays
   * uncovered; after 61 s it is covered again. A failed prompt or a cancelled device-credential
   * result keeps the cover, and an OK from REQ_KEYGUARD lifts it.
   */
  @Test public void appLockCoversColdStartsAndLongAbsences() throws Exception {
    Store.setLock(app, true);
    MainActivity a = launch();
    assertTrue(covered(a));
    pass();
    assertFalse(covered(a));
    ctl.pause();
    away(a, 30_000);
    ctl.resume();
    assertFalse(covered(a));
    ctl.pause();
    away(a, 61_000);
    ctl.resume();
    assertTrue(covered(a));
    fail();
    assertTrue(covered(a));
    a.onActivityResult(Lock.REQ_KEYGUARD, Activity.RESULT_CANCELED, null);
    assertTrue(covered(a));
    a.onActivityResult(Lock.REQ_KEYGUARD, Activity.RESULT_OK, null);
    assertFalse(covered(a));
  }

  /**
   * The settings list has four items: the lock toggle, the app's notification settings, its
   * details page and the address dialog. Turning the lock on needs a passed prompt, so after a
   * failure lockOn stays false. changeServer opens the same four-item list.
   */
  @Test public void settingsDialog() throws Exception {
    MainActivity a = launch();
    js(a, "openSettings");
    ShadowAlertDialog d = shadowOf(dialog());
    assertEquals("Brightfield 1.3.0", String.valueOf(d.getTitle()));
    assertEquals("Unlock with face or fingerprint: OFF", d.getItems()[0]);
    d.clickOnItem(0);
    fail();
    assertFalse(Store.lockOn(app));
    js(a, "openSettings");
    shadowOf(dialog()).clickOnItem(0);
    pass();
    assertTrue(Store.lockOn(app));
    js(a, "openSettings");
    shadowOf(dialog()).clickOnItem(1);
    Intent notif = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notif.getAction());
    assertEquals("in.obneza.app", notif.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    js(a, "openSettings");
    shadowOf(dialog()).clickOnItem(2);
    assertEquals("package:in.obneza.app", shadowOf(a).getNextStartedActivity().getDataString());
    js(a, "changeServer");
    assertEquals(4, shadowOf(dialog()).getItems().length);
    shadowOf(dialog()).clickOnItem(3);
    assertEquals("Website address", title(dialog()));
  }

  AlertDialog addressDialog(MainActivity a) throws Exception {
    js(a, "openSettings");
    shadowOf(dialog()).clickOnItem(3);
    return dialog();
  }

  /**
   * The entry is trimmed, its path and query dropped, http kept for a local address with a port,
   * and /app/ appended. The result is stored, loaded and survives a new launch, and the session
   * token is cleared. The neutral button stores the fixed https address asserted here. setSite
   * from the page accepts a subdomain, stores its /app/ root and loads the path it was given.
   */
  @Test public void websiteAddress() throws Exception {
    MainActivity a = launch();
    Store.setSession(app, "t1", "https://shell.example/track", 60);
    AlertDialog d = addressDialog(a);
    ((EditText) shadowOf(d).getView()).setText(" 127.0.0.1:8123/jobs?x=1 ");
    click(d, AlertDialog.BUTTON_POSITIVE);
    assertEquals("http://127.0.0.1:8123/app/", Store.url(app));
    assertEquals("http://127.0.0.1:8123/app/", loaded(a));
    assertEquals("", Store.token(app));
    assertEquals("http://127.0.0.1:8123/app/", loaded(launch()));
    click(addressDialog(a), AlertDialog.BUTTON_NEUTRAL);
    assertEquals("https://brightfield.example/app/", Store.url(app));
    assertEquals("https://brightfield.example/app/", loaded(a));
    js(a, "setSite", "test.brightfield.example/app/jobs/7");
    assertEquals("https://test.brightfield.example/app/", js(a, "site"));
    assertEquals("https://test.brightfield.example/app/jobs/7", loaded(a));
  }

  /**
   * As device owner the address dialog is replaced by one titled "Company phone", so the site
   * cannot be changed.
   */
  @Test public void websiteAddressIsFixedOnCompanyPhones() throws Exception {
    shadowOf(Guard.dpm(app)).setDeviceOwner(Guard.admin(app));
    Store.setUrl(app, "http://127.0.0.1:1/app/");
    assertEquals("Company phone", title(addressDialog(launch())));
  }

  /**
   * fixAddress adds https and /app/ to a bare host and raises http to https for a public host, but
   * keeps http and the port for a local address. setSite ignores a foreign host and keeps the
   * session; an accepted change clears the token. On the site, a page outside /app/ loads as
   * given, while an http /app/jobs loads the https /app/ root.
   */
  @Test public void addressRules() throws Exception {
    assertEquals("https://brightfield.example/app/", MainActivity.fixAddress(" brightfield.example/x?y=1 "));
    assertEquals("https://brightfield.example/app/", MainActivity.fixAddress("http://brightfield.example/"));
    assertEquals("http://10.0.0.2:8080/app/", MainActivity.fixAddress("10.0.0.2:8080"));
    MainActivity a = launch();
    Store.setSession(app, "t1", "https://shell.example/track", 60);
    js(a, "setSite", "https://evil.example/app/");
    assertEquals(SITE, Store.url(app));
    assertEquals("t1", Store.token(app));
    js(a, "setSite", "brightfield.example/app/");
    assertEquals("https://brightfield.example/app/", loaded(a));
    assertEquals("", Store.token(app));
    js(a, "setSite", "brightfield.example/?tab=2");
    assertEquals("https://brightfield.example/?tab=2", loaded(a));
    js(a, "setSite", "http://brightfield.example/app/jobs");
    assertEquals("https://brightfield.example/app/", loaded(a));
  }

  /**
   * The session stores its token, and the interval is 300 when absent. Tracking starts only once
   * fine location is answered granted, after which notifications are asked for and the background
   * dialog shows. A second session with an interval of 60 starts the service again without
   * reopening that dialog or asking again, so the last request stays the camera's. Changing site
   * stops the service.
   */
  @Test public void punchInSessionStartsTracking() throws Exception {
    MainActivity a = launch();
    js(a, "session", "{\"token\":\"t1\",\"url\":\"http://127.0.0.1:1/api/track.php\",\"track\":true}");
    assertEquals("t1", Store.token(app));
    assertEquals(300, Store.interval(app));
    assertNull(shadowOf(app).getNextStartedService());
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    answer(a, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
    assertEquals(TrackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals("Allow Brightfield to run in the background", title(dialog()));
    dialog().dismiss();
    chrome(a).onPermissionRequest(new CameraAsk("https://shell.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    js(a, "session", "{\"token\":\"t2\",\"url\":\"http://127.0.0.1:1/api/track.php\",\"interval\":60,\"track\":true}");
    assertEquals(60, Store.interval(app));
    assertNotNull(shadowOf(app).getNextStartedService());
    assertFalse(dialog().isShowing());
    assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    js(a, "setSite", "brightfield.example");
    assertEquals(TrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void printsThePage() throws Exception {
    MainActivity a = launch();
    js(a, "print");
    assertFalse(ShadowLog.getLogsForTag("PrintManager").isEmpty());
  }

  /** A rotation-vector event for the phone lying flat, pointing at this heading in degrees. */
  static android.hardware.SensorEvent pointing(Sensor s, double deg) {
    // A flat phone turned about the vertical axis gives the quaternion (0, 0, sin θ/2, cos θ/2)
    // with θ = −deg; for 90°, z ≈ −0.707 and w ≈ 0.707.
    double half = Math.toRadians(-deg) / 2;
    return SensorEventBuilder.newBuilder().setSensor(s)
      .setValues(new float[]{ 0, 0, (float) Math.sin(half), (float) Math.cos(half) }).build();
  }

  /**
   * compass is −1 before any reading. A 90° reading returns 90 and dispatches a gcheading event to
   * the page, and −0.3° rounds to 0. Pausing unregisters the listener, resuming registers one
   * again, and stopCompass removes it.
   */
  @Test public void compassFollowsThePageAndTheLifecycle() throws Exception {
    SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    shadowOf(sm).addSensor(rotation);
    MainActivity a = launch();
    assertEquals(true, js(a, "hasCompass"));
    assertEquals(-1, js(a, "compass"));
    js(a, "startCompass");
    shadowOf(sm).sendSensorEventToListeners(pointing(rotation, 90));
    assertEquals(90, js(a, "compass"));
    assertTrue(lastJs(a).contains("CustomEvent('gcheading',{detail:{deg:90,accuracy:0}})"));
    shadowOf(sm).sendSensorEventToListeners(pointing(rotation, -0.3));
    assertEquals(0, js(a, "compass"));
    ctl.pause();
    assertTrue(shadowOf(sm).getListeners().isEmpty());
    ctl.resume();
    assertEquals(1, shadowOf(sm).getListeners().size());
    js(a, "stopCompass");
    assertTrue(shadowOf(sm).getListeners().isEmpty());
  }

  static Location at(String provider, long time, float acc) {
    Location l = new Location(provider);
    // Latitude is taken from the time so each fix is distinct; the time itself gives the fix its
    // age.
    l.setLatitude(time / 1000.0); l.setLongitude(2); l.setAccuracy(acc); l.setTime(time);
    return l;
  }

  /**
   * locationOn follows the location switch, fix is "{}" while there is none, and fixNow asks GPS
   * for updates. A GPS fix from 9000 ms ago reports age 9, accuracy 30, provider gps and mock
   * false.
   */
  @Test public void locationForThePage() throws Exception {
    MainActivity a = launch();
    shadowOf(location()).setLocationEnabled(false);
    assertEquals(false, js(a, "locationOn"));
    shadowOf(location()).setLocationEnabled(true);
    assertEquals(true, js(a, "locationOn"));
    js(a, "locationSettings");
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    assertEquals("{}", js(a, "fix"));
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    js(a, "fixNow");
    assertFalse(shadowOf(location()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    long now = System.currentTimeMillis();
    shadowOf(location()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, now - 9000, 30));
    JSONObject fix = new JSONObject((String) js(a, "fix"));
    assertEquals(30, fix.getInt("acc"));
    assertEquals(9, fix.getInt("age"));
    assertEquals("gps", fix.getString("provider"));
    assertFalse(fix.getBoolean("mock"));
  }

  /**
   * GPS at t with accuracy 30 loses to network at t + 15 000 ms with accuracy 10, but beats
   * network with accuracy 40 at that time. Passive at t + 15 001 ms wins even with accuracy 90.
   */
  @Test public void fixIsTheFreshestThenTheMostAccurate() throws Exception {
    grant(Manifest.permission.ACCESS_COARSE_LOCATION);
    MainActivity a = launch();
    long t = System.currentTimeMillis() - 60_000;
    shadowOf(location()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, t, 30));
    shadowOf(location()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, t + 15_000, 10));
    assertEquals("network", new JSONObject((String) js(a, "fix")).getString("provider"));
    shadowOf(location()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, t + 15_000, 40));
    assertEquals("gps", new JSONObject((String) js(a, "fix")).getString("provider"));
    shadowOf(location()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, at(LocationManager.PASSIVE_PROVIDER, t + 15_001, 90));
    assertEquals("passive", new JSONObject((String) js(a, "fix")).getString("provider"));
  }

  /**
   * Without biometrics the callback gets "none" at once. A pass gives "ok"; an error or a user
   * cancel gives "fail". The call runs only if window has that name, and a null title is accepted.
   */
  @Test public void identityCheckForThePage() throws Exception {
    MainActivity a = launch();
    ShadowBiometricManager bm = Shadow.extract(app.getSystemService(Context.BIOMETRIC_SERVICE));
    bm.setCanAuthenticate(false);
    js(a, "verify", "Sign the report", "signed");
    assertEquals("window.signed&&window.signed(\"none\")", lastJs(a));
    bm.setCanAuthenticate(true);
    js(a, "verify", "Sign the report", "signed");
    pass();
    assertEquals("window.signed&&window.signed(\"ok\")", lastJs(a));
    js(a, "verify", null, "$again");
    fail();
    assertEquals("window.$again&&window.$again(\"fail\")", lastJs(a));
    js(a, "verify", "t", "back");
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "back");
    idle();
    assertEquals("window.back&&window.back(\"fail\")", lastJs(a));
  }

  @Test public void verifyTakesOnlyAPlainCallbackName() throws Exception {
    MainActivity a = launch();
    String longest = "$" + "a".repeat(40);
    // A call, a dotted name, a leading digit, an empty string, null and 42 characters are all
    // refused, and nothing is evaluated; 41 characters, $ plus 40 letters, is accepted.
    for (String bad : new String[]{ "alert(1)", "a.b", "1a", "", null, longest + "b" })
      js(a, "verify", "t", bad);
    assertNull(lastJs(a));
    js(a, "verify", "t", longest);
    pass();
    assertEquals("window." + longest + "&&window." + longest + "(\"ok\")", lastJs(a));
  }

  @Test public void factsForThePage() throws Exception {
    Store.setPushToken(app, "p1");
    MainActivity a = launch();
    assertEquals("1.3.0", js(a, "version"));
    assertEquals("app", js(a, "app"));
    assertEquals(SITE, js(a, "site"));
    assertEquals("p1", js(a, "pushToken"));
    assertEquals(false, js(a, "lockOn"));
    Store.setLock(app, true);
    // lockOn reads Store on each call, so a change made after launch shows at once.
    assertEquals(true, js(a, "lockOn"));
  }

  @Test public void pushTokenReachesThePage() throws Exception {
    MainActivity a = launch();
    // An empty token is not passed on. A real one is stored, and window.gcPushToken is called once
    // the main looper runs what was posted to it.
    Push.token(app, "");
    assertNull(lastJs(a));
    Push.token(app, "fcm:1");
    idle();
    assertEquals("fcm:1", js(a, "pushToken"));
    assertEquals("window.gcPushToken&&window.gcPushToken(\"fcm:1\")", lastJs(a));
    assertFalse(Push.built());
  }

  @Test public void alertsChannel() {
    launch();
    android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel exists once the app has launched; TrackService posts its ongoing notification on
    // this same channel id.
    android.app.NotificationChannel ch = nm.getNotificationChannel("obneza_alerts");
    assertEquals("Brightfield alerts", ch.getName());
    assertEquals(android.app.NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
  }
}
