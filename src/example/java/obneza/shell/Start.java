/*
 * The start: does the host's part that Android plays on a phone. Under Robolectric it resolves the
 * manifest's launcher intent, launches that activity (create, start, resume) and prints what the
 * app then shows: the page the WebView loaded and whether the lock cover is up.
 * Run: mvn -B -q test -Dtest=Start
 */
package obneza.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void launch() throws Exception {
    Context c = RuntimeEnvironment.getApplication();
    Intent launcher = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
    Class<? extends Activity> main =
      Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
    Activity a = Robolectric.buildActivity(main, launcher).setup().get();
    ViewGroup root = a.findViewById(android.R.id.content);
    ViewGroup frame = (ViewGroup) root.getChildAt(0);
    System.out.println("launched " + main.getName() + " from " + launcher);
    System.out.println("page loaded: " + shadowOf((WebView) frame.getChildAt(0)).getLastLoadedUrl());
    System.out.println("lock cover: " + (frame.getChildAt(2).getVisibility() == View.VISIBLE ? "up" : "down"));
  }
}
