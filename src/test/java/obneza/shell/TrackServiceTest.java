/*
 * Checks the location-tracking service end to end. A session set from the page starts the service
 * as a foreground location service that asks for GPS at the session interval. Each fix is posted
 * to the session URL with token, coordinates, accuracy, time and mock flag, and changing the site
 * stops the service. A stored session with an empty token makes the service end at once without
 * asking for locations.
 */
package obneza.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

public class TrackServiceTest extends Harness {
  LocationManager lm() { return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE); }

  static Location fix(double lat) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat); l.setLongitude(7.5); l.setAccuracy(12.4f); l.setTime(1_700_000_000_000L);
    // Stamps the fix with the current elapsed-realtime clock, so a fix built after advanceBy
    // carries the later time.
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return l;
  }

  @Test public void sendsEachFixToTheSessionUrlWhilePunchedIn() throws Exception {
    // Points the session at the tracking path the test site serves by default.
    String track = site().replace("/app/", "/api/track.php");
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    MainActivity a = launch();
    js(a, "session", "{\"token\":\"t1\",\"url\":\"" + track + "\",\"interval\":60,\"track\":true}");
    // Robolectric records started services without running them, so the captured intent is
    // replayed through a service controller.
    Intent started = shadowOf(app).getNextStartedService();
    TrackService s = Robolectric.buildService(TrackService.class, started).create().startCommand(0, 1).get();
    assertEquals("obneza_alerts", shadowOf(s).getLastForegroundNotification().getChannelId());
    // The session's interval of 60 seconds becomes a request every 60,000 ms.
    assertEquals(60_000, shadowOf(lm()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
      app.getPackageManager().getServiceInfo(new ComponentName(app, TrackService.class), 0).getForegroundServiceType());
    shadowOf(lm()).simulateLocation(fix(48.1));
    idle();
    // The post leaves on another thread, so the test polls until the site holds one fix.
    await(() -> site.fixes.size() == 1);
    JSONObject f = site.fixes.get(0);
    assertEquals("t1", f.getString("token"));
    assertEquals(48.1, f.getDouble("lat"), 1e-9);
    assertEquals(7.5, f.getDouble("lng"), 1e-9);
    // The accuracy of 12.4 is read back as the whole number 12.
    assertEquals(12, f.getInt("acc"));
    assertEquals(1_700_000_000_000L, f.getLong("t"));
    assertFalse(f.getBoolean("mock"));
    // Switching the app to another site must stop tracking.
    js(a, "setSite", "127.0.0.1:" + site.port());
    assertEquals(TrackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Moves past the 60-second interval so a second fix would be due.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
    shadowOf(lm()).simulateLocation(fix(48.2));
    idle();
    assertTrue(shadowOf(s).isStoppedBySelf());
    // Gives any late post time to arrive before proving that only the first fix reached the site.
    Thread.sleep(300);
    assertEquals(1, site.fixes.size());
  }

  @Test public void endsAtOnceWithoutASession() {
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    // Stores a session whose token is empty.
    Store.setSession(app, "", "http://127.0.0.1:1/api/track.php", 60);
    TrackService s = Robolectric.buildService(TrackService.class).create().startCommand(0, 1).get();
    assertTrue(shadowOf(s).isStoppedBySelf());
    assertTrue(shadowOf(lm()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
  }
}
