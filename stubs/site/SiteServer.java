/*
 * Stand-in for the company site's server, which cannot be had here. It answers the three calls the
 * app makes, on 127.0.0.1 at a given port, from the settings it is started with:
 *   GET  /api/app.php?app=KEY   the newest build (KEY.code, KEY.name, KEY.url, KEY.play)
 *   POST /portal/device.php     device reports: enrols with the enrolment code (enrol) and issues a
 *                               device token, or knows a device by a token it issued; answers with
 *                               the allow-list (apps, comma separated); keeps and prints the rows
 *   POST the tracking path      (track, default /api/track.php) keeps and prints each fix
 * Start: mvn -B -q test-compile exec:java -Dexec.args="8080 stubs/site.properties"
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteServer {
  /** Enrolled devices by the device token issued to them: their last info and all their rows. */
  public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
  /** Every tracking fix received, oldest first. */
  public final List<JSONObject> fixes = new CopyOnWriteArrayList<>();
  private final Properties cfg;
  private final HttpServer http;

  public SiteServer(int port, Properties cfg) throws IOException {
    this.cfg = cfg;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    route("/api/app.php", this::app);
    route("/portal/device.php", this::device);
    route(cfg.getProperty("track", "/api/track.php"), this::track);
    http.start();
  }

  private interface Route { void serve(HttpExchange x) throws Exception; }

  /** A request that cannot be read (not JSON, say) is answered 400. */
  private void route(String path, Route r) {
    http.createContext(path, x -> { try { r.serve(x); } catch (Exception e) { send(x, 400, "{}"); } });
  }

  public int port() { return http.getAddress().getPort(); }
  public void stop() { http.stop(0); }

  private void app(HttpExchange x) throws Exception {
    String q = x.getRequestURI().getRawQuery(), key = "";
    if (q != null) for (String kv : q.split("&"))
      if (kv.startsWith("app=")) key = URLDecoder.decode(kv.substring(4), StandardCharsets.UTF_8);
    if (cfg.getProperty(key + ".code") == null) { send(x, 404, "{}"); return; }
    send(x, 200, new JSONObject()
      .put("code", Integer.parseInt(cfg.getProperty(key + ".code")))
      .put("name", cfg.getProperty(key + ".name", ""))
      .put("url", cfg.getProperty(key + ".url", ""))
      .put("stores", new JSONObject().put("play", cfg.getProperty(key + ".play", ""))).toString());
  }

  private void device(HttpExchange x) throws Exception {
    JSONObject in = new JSONObject(body(x));
    String tok = in.optString("dtoken"), enrol = cfg.getProperty("enrol", "");
    if (!devices.containsKey(tok)) {
      if (enrol.isEmpty() || !enrol.equals(in.optString("enrol"))) { send(x, 200, "{\"ok\":false}"); return; }
      tok = UUID.randomUUID().toString();
      devices.put(tok, new JSONObject().put("rows", new JSONArray()));
    }
    JSONObject d = devices.get(tok);
    d.put("info", in.optJSONObject("info")).put("token", in.optString("token"));
    JSONArray evs = in.optJSONArray("events");
    for (int i = 0; evs != null && i < evs.length(); i++) d.getJSONArray("rows").put(evs.get(i));
    System.out.println("device " + tok + ": " + in);
    JSONArray apps = new JSONArray();
    for (String p : cfg.getProperty("apps", "").split(",")) if (!p.trim().isEmpty()) apps.put(p.trim());
    send(x, 200, new JSONObject().put("ok", true).put("dtoken", tok).put("apps", apps).toString());
  }

  private void track(HttpExchange x) throws Exception {
    JSONObject fix = new JSONObject(body(x));
    fixes.add(fix);
    System.out.println("fix: " + fix);
    send(x, 200, "{\"ok\":true}");
  }

  private static String body(HttpExchange x) throws IOException {
    return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private static void send(HttpExchange x, int status, String json) throws IOException {
    byte[] b = json.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(status, b.length);
    try (OutputStream os = x.getResponseBody()) { os.write(b); }
  }

  /** Arguments: port [settings file]. */
  public static void main(String[] a) throws IOException {
    Properties p = new Properties();
    if (a.length > 1) try (FileReader r = new FileReader(a[1])) { p.load(r); }
    SiteServer s = new SiteServer(Integer.parseInt(a[0]), p);
    System.out.println("site stand-in on http://127.0.0.1:" + s.port() + "/");
  }
}
