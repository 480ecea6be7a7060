/*
 * Tracks the device's compass heading from the rotation-vector sensor and passes it to an Out
 * callback. start() registers for sensor events and stop() unregisters; each event turns the
 * rotation vector into an azimuth in degrees. The latest heading is stored on every event so
 * last() stays current, but Out is called at most once per 250 ms. The accuracy passed along is
 * whatever onAccuracyChanged last recorded, so it starts at 0.
 */
package obneza.shell;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Device compass. Reads the rotation-vector sensor (SENSOR_DELAY_UI), normalises
 * to a 0-359 heading, and throttles the result to ~4/s before handing it to {@link Out}.
 */
final class Compass implements SensorEventListener {
  interface Out { /** @param deg 0-359, 0 = north @param acc SensorManager accuracy 0-3 */ void heading(int deg, int acc); }

  private final SensorManager sm;
  private final Out out;
  private boolean on = false;
  private long last = 0;
  /**
   * Written on the sensor callback and read through last(), so marked volatile; -1 means no event
   * has arrived since construction.
   */
  private volatile int deg = -1, acc = 0;
  private final float[] rot = new float[9], ori = new float[3];

  Compass(Context c, Out out) {
    sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
    this.out = out;
  }

  boolean has() { return sm != null && sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null; }
  /** Last heading (0-359) or -1. */
  int last() { return deg; }

  void start() {
    // The on flag makes repeated start calls register only once, and a device without the sensor
    // is silently left off.
    if (on || !has()) return;
    on = true;
    sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
  }

  void stop() {
    if (!on) return;
    on = false;
    try { sm.unregisterListener(this); } catch (Exception ignored) {}
  }

  boolean running() { return on; }

  @Override public void onSensorChanged(SensorEvent e) {
    SensorManager.getRotationMatrixFromVector(rot, e.values);
    SensorManager.getOrientation(rot, ori);                // azimuth in ori[0], radians
    // Azimuth runs from -180 to 180 degrees, so adding 360 before the modulo folds negatives
    // forward: -90 becomes 270, while 45 stays 45. Rounding before the modulo keeps -0.3 at 0, not 360.
    int d = (int) (Math.round(Math.toDegrees(ori[0]) + 360) % 360);
    deg = d;
    long t = System.currentTimeMillis();
    // The throttle uses wall-clock time; an event inside the window still updates deg and is only
    // withheld from Out.
    if (t - last < 250) return;
    last = t;
    out.heading(d, acc);
  }

  @Override public void onAccuracyChanged(Sensor s, int accuracy) { acc = accuracy; }
}
