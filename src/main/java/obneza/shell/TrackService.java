/*
 * Background location tracking while the page's punch-in session is held. start runs it as a
 * location foreground service with an ongoing notification on the obneza_alerts channel; it asks
 * the GPS and network providers for updates about once per session interval and POSTs each fix as
 * JSON, with the session token, to the session url on its own thread. Without a session token or
 * url (cleared by a change of site) it sends nothing and ends itself.
 */
package obneza.shell;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Sends the phone's location to the session url every interval while punched in. */
public class TrackService extends Service implements LocationListener {
  private static final ExecutorService NET = Executors.newSingleThreadExecutor();
  private LocationManager lm;

  static void start(Context c) { c.startForegroundService(new Intent(c, TrackService.class)); }
  static void stop(Context c) { c.stopService(new Intent(c, TrackService.class)); }

  @Override public IBinder onBind(Intent i) { return null; }

  @Override public int onStartCommand(Intent i, int flags, int id) {
    // A service started in the foreground must call startForeground, even when it ends at once.
    startForeground(7, new Notification.Builder(this, "obneza_alerts")
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle("Brightfield")
      .setContentText("Recording your location while you are punched in")
      .setOngoing(true).build());
    if (!session()) return START_NOT_STICKY;
    lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    lm.removeUpdates(this);
    long every = Store.interval(this) * 1000L;
    for (String p : new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
      // A missing provider or a refused permission must not stop the other provider.
      try { lm.requestLocationUpdates(p, every, 0, this, Looper.getMainLooper()); } catch (Exception ignored) {}
    }
    return START_STICKY;
  }

  /** True while a session is held; otherwise the service ends itself. */
  private boolean session() {
    if (!Store.token(this).isEmpty() && !Store.sessionUrl(this).isEmpty()) return true;
    stopSelf();
    return false;
  }

  @Override public void onLocationChanged(Location l) {
    if (!session()) return;
    final String to = Store.sessionUrl(this);
    final JSONObject body = new JSONObject();
    try {
      body.put("token", Store.token(this)).put("lat", l.getLatitude()).put("lng", l.getLongitude())
        .put("acc", Math.round(l.getAccuracy())).put("t", l.getTime())
        .put("mock", Build.VERSION.SDK_INT >= 31 ? l.isMock() : l.isFromMockProvider());
    } catch (Exception e) { return; }
    NET.execute(new Runnable() { public void run() {
      try {
        HttpURLConnection h = Guard.post(to, body);
        h.getResponseCode();
        h.disconnect();
      } catch (Exception ignored) {}   // a failed send is dropped, like the app's other network calls
    } });
  }

  @Override public void onDestroy() {
    if (lm != null) lm.removeUpdates(this);
    super.onDestroy();
  }
}
