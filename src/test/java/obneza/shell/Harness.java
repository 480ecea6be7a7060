/*
 * Base for the Robolectric tests: holds the Application, the controller of the last launched
 * MainActivity and an optional local SiteServer, and gives helpers that reach the activity's
 * views, its WebView bridge, dialogs and the main looper. The view helpers expect the content's
 * first child to be a frame with the WebView at index 0, the progress bar at 1 and the lock cover
 * at 2. Tests that start background work poll with await, which also idles the main looper so that
 * results posted back from worker threads run.
 */
package obneza.shell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import site.SiteServer;

/** Starts the app as Android does and reaches it the way the page and the system do. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
  final Application app = RuntimeEnvironment.getApplication();
  ActivityController<MainActivity> ctl;
  SiteServer site;

  /**
   * Runs after every test so no server outlives the test that started it.
   */
  @After public void stopSite() { if (site != null) site.stop(); }

  /** Starts the site stand-in with these settings and stores it as the site (a test host). */
  String site(String... settings) throws Exception {
    stopSite();
    Properties p = new Properties();
    // Settings are read as key, value pairs: site("enrol", "E1") sets enrol=E1, and an odd count
    // throws on the last key.
    for (int i = 0; i < settings.length; i += 2) p.setProperty(settings[i], settings[i + 1]);
    // The server is asked for port 0, and the URL is built from whatever port() then reports.
    site = new SiteServer(0, p);
    String url = "http://127.0.0.1:" + site.port() + "/app/";
    Store.setUrl(app, url);
    return url;
  }

  MainActivity launch() { return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())); }
  /**
   * setup() takes the activity through create, start and resume. The controller is kept in ctl so
   * tests can pause, resume or send newIntent.
   */
  MainActivity launch(Intent i) { ctl = Robolectric.buildActivity(MainActivity.class, i).setup(); return ctl.get(); }

  static ViewGroup frame(MainActivity a) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
  static WebView web(MainActivity a) { return (WebView) frame(a).getChildAt(0); }
  static boolean covered(MainActivity a) { return frame(a).getChildAt(2).getVisibility() == View.VISIBLE; }
  static String loaded(MainActivity a) { return shadowOf(web(a)).getLastLoadedUrl(); }
  static String lastJs(MainActivity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

  /** Calls the page's window.GCApp, as the page would. */
  static Object js(MainActivity a, String name, Object... args) throws Exception {
    // Looks up the object registered under the page's name GCApp and invokes the first declared
    // method with that name, so overloads are not told apart; setAccessible lets reflection call
    // it whatever the class's visibility.
    Object bridge = shadowOf(web(a)).getJavascriptInterface("GCApp");
    for (Method m : bridge.getClass().getDeclaredMethods())
      if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(bridge, args); }
    throw new NoSuchMethodException(name);
  }

  void grant(String... perms) { shadowOf(app).grantPermissions(perms); }
  static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
  static String title(AlertDialog d) { return String.valueOf(shadowOf(d).getTitle()); }
  static void click(AlertDialog d, int button) { d.getButton(button).performClick(); idle(); }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Waits up to ten seconds for work on the app's own threads, running what they post. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // Each of the 400 rounds sleeps 25 ms and then idles the main looper. If the condition is
    // still false after the last round, the assertion fails.
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) { Thread.sleep(25); idle(); }
    assertTrue(done.getAsBoolean());
  }
}
