/*
 * Hosts the company site in a WebView and adds native services around it: location and tracking,
 * compass readings, downloads, a file and camera picker, an app lock and a JavaScript bridge.
 * onCreate stacks the page, a progress bar and a lock cover, configures the WebView and wires its
 * clients, then loads a page from the intent, the saved state or the stored site. inScope is the
 * single gate that decides which URLs load inside, download, receive the camera or come from
 * intents and update links; everything else opens in other apps or is ignored. Permission prompts
 * and pickers keep their pending callbacks in fields and are answered later in
 * onRequestPermissionsResult or onActivityResult, matched by request code. The nested Bridge is
 * exposed to the page as GCApp; it posts UI work to the main thread and sends asynchronous answers
 * back through evaluateJavascript.
 */
package obneza.shell;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/** The whole shell: a WebView around the company site with native extras —
 *  background tracking, compass, file downloads, an app lock and a JS bridge. */
public class MainActivity extends Activity {

  /**
   * Each code pairs a requestPermissions or startActivityForResult call with its branch in
   * onRequestPermissionsResult or onActivityResult. The codes must stay distinct from each other
   * and from the request code onActivityResult checks for the lock prompt, or one result would be
   * taken for another.
   */
  private static final int REQ_LOCATION = 11, REQ_CAMERA = 12, REQ_NOTIF = 13,
      REQ_FILE = 21;

  // The live activity, so the push service can hand a token over.
  static WeakReference<MainActivity> current = new WeakReference<>(null);

  /**
   * The one page view. evaluateJavascript and loadUrl are called on it only from the UI thread,
   * which is why Bridge methods and sensor callbacks post through runOnUiThread first.
   */
  private WebView web;
  /**
   * Visible while a load is below 100 percent and hidden when it reaches 100.
   */
  private ProgressBar bar;
  /**
   * Created in onCreate; its readings are forwarded to the page as gcheading events. onPause stops
   * it, and onResume restarts it only if it was running.
   */
  private Compass compass;
  /**
   * A page's camera request held while the system CAMERA prompt is open. Only one is held; it is
   * granted or denied in onRequestPermissionsResult and then cleared.
   */
  private PermissionRequest camRequest;
  /**
   * A MediaStore row created before the camera opens. It is returned as the picked file when the
   * camera result carries no data, deleted when the picker is cancelled, and reset after every
   * picker result.
   */
  private Uri cameraUri;
  /**
   * The WebView's pending file-picker answer. It must be answered once, with null meaning
   * cancelled, before another picker can be served, so every path through onShowFileChooser and
   * onActivityResult either answers it or leaves it waiting.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Saved with geoOrigin while the system location prompt is open, and answered in
   * onRequestPermissionsResult with the user's choice.
   */
  private GeolocationPermissions.Callback geoCallback;
  private String geoOrigin;
  /**
   * Set from the page's session call; it lets a location grant that arrives later resume
   * startTracking. setSite clears it so a newly chosen server starts without tracking.
   */
  private boolean wantTracking = false;

  // The app lock. The locked screen is drawn above the page so nothing of the
  // page shows while the lock is on, then the shell asks the phone's own prompt.
  private View lockView;
  /**
   * locked is true while the cover is shown. askingLock stops a second unlock prompt from stacking
   * when onResume and the Unlock button both ask.
   */
  private boolean locked = false, askingLock = false;
  /**
   * Zero until the first pause, so the timeout check in onResume never relocks on a cold start;
   * the lockNow call in onCreate covers that case instead.
   */
  private long pausedAt = 0;

  // Hardware-back handling: Android 13+ uses an OnBackInvokedCallback, older
  // Android uses onBackPressed; both go through goBack().
  private Object backCallback;

  /**
   * The order of steps matters: the layout exists before the lock can show, the notification
   * channel is created before Push.init, and the lock is applied before the first page load.
   */
  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Refreshed again in onResume, so the reference always points at the activity most recently
    // shown.
    current = new WeakReference<>(this);   // so the push service can hand a token over

    // On a company-owned phone, apply the device policy.
    try { if (Guard.owner(this)) { Guard.apply(this); Guard.tick(this); } }
    catch (Exception ignored) {}

    // A FrameLayout draws children in the order they are added: the page at the bottom, the
    // progress bar above it, and the lock cover over everything.
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.parseColor("#0E2A47"));
    web = new WebView(this);
    web.setBackgroundColor(Color.WHITE);
    // Thin determinate progress bar at the top.
    bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);
    root.addView(web, new FrameLayout.LayoutParams(-1, -1));
    // Full width and 8 pixels tall, pinned to the top-left of the frame.
    root.addView(bar, new FrameLayout.LayoutParams(-1, 8));
    lockView = buildLockView();
    // Added last so that, once visible, it hides both the page and the bar. It starts GONE, as set
    // in buildLockView.
    root.addView(lockView, new FrameLayout.LayoutParams(-1, -1));
    setContentView(root);
    // Called after setContentView so the insets listener sits on the view that actually receives
    // the window insets.
    edgeToEdge(root);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setGeolocationEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setAllowFileAccess(false);          // we never read local files
    s.setAllowContentAccess(false);       // nor other apps' content
    // Every request from the page carries this marker and the package name in its User-Agent.
    // Downloads reuse the same string, because onDownloadStart receives it as ua.
    s.setUserAgentString(s.getUserAgentString()
        + " BrightfieldApp/" + BuildConfig.VERSION_NAME + " GCApp/" + getPackageName());
    // Downloads read these cookies back from the CookieManager so the download manager's own
    // request carries the page's session.
    CookieManager.getInstance().setAcceptCookie(true);
    // The page reaches the Bridge as window.GCApp. The offline page also calls GCApp.openSettings
    // through this name.
    web.addJavascriptInterface(new Bridge(), "GCApp");

    // Readings are posted to the UI thread before evaluateJavascript runs. Each one becomes a
    // window event named gcheading whose detail carries deg and accuracy as plain integers.
    compass = new Compass(this, new Compass.Out() {
      public void heading(final int deg, final int acc) {
        runOnUiThread(new Runnable() { public void run() {
          web.evaluateJavascript("window.dispatchEvent(new CustomEvent('gcheading',{"
              + "detail:{deg:" + deg + ",accuracy:" + acc + "}}))", null);
        }});
      }
    });

    web.setWebViewClient(new WebViewClient() {
      // Stay in the app for the company sites; anything else (WhatsApp, maps,
      // any outside link) opens in its own app, never inside this window.
      public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        // Returning false lets the WebView load the in-scope URL itself.
        if (inScope(u)) return false;
        // Out-of-scope links go to whatever app handles ACTION_VIEW. If no app handles it, the tap
        // does nothing, and returning true keeps the WebView from loading it anyway.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
        catch (ActivityNotFoundException ignored) {}
        return true;
      }
      // On a network failure of the main page, show a friendly offline page with
      // a retry button instead of the default error page.
      public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Errors on images or scripts are ignored; only a failed main document replaces the view
        // with the offline page.
        if (req.isForMainFrame()) showOffline();
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      public void onProgressChanged(WebView v, int p) {
        bar.setProgress(p);
        // Hiding the bar at exactly 100 means a finished load leaves no strip over the page.
        bar.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
      }
      // Location prompt proxy: grant at once if the app already holds the
      // permission, otherwise ask the system first.
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
        // The third argument false means the WebView does not remember the grant, so the next page
        // that asks comes through this method again. checkGpsOn runs only when access is granted.
        if (hasLocation()) { cb.invoke(origin, true, false); checkGpsOn(); }
        else {
          // Kept until the system answers; onRequestPermissionsResult invokes the callback with
          // the result for this origin.
          geoOrigin = origin; geoCallback = cb;
          requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_LOCATION);
        }
      }
      // Camera (site barcode scanner): the page asks for the VIDEO_CAPTURE
      // resource; we grant it to our own sites only, after the system prompt.
      public void onPermissionRequest(final PermissionRequest req) {
        runOnUiThread(new Runnable() { public void run() {
          boolean cam = false;
          // The request is granted only if it includes video capture and comes from an in-scope
          // origin. For example, an audio-only request, or one from an outside site, is denied at
          // once.
          for (String r : req.getResources())
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) cam = true;
          if (!cam || !inScope(req.getOrigin())) { req.deny(); return; }
          // Only video capture is granted, even if the page asked for more resources in the same
          // request.
          if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            req.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
          else {
            // Answered in onRequestPermissionsResult once the CAMERA prompt returns.
            camRequest = req;
            requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_CAMERA);
          }
        }});
      }
      // File picker for any file; the camera is offered too for image pickers.
      public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // A picker that is still open but unanswered is cancelled with null before the new
        // callback replaces it.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = cb;
        Intent content = p.createIntent();
        // Multiple selection comes back as ClipData, which onActivityResult reads first.
        if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
          content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Offer the camera for image pickers. Ask for the CAMERA permission first
        // if it is missing; with it, hand the camera a MediaStore uri so the photo
        // comes back as a file for the form.
        Intent takePhoto = null;
        boolean imageWanted = false;
        for (String t : p.getAcceptTypes())
          if (t == null || t.isEmpty() || t.startsWith("image") || t.equals("*/*")) imageWanted = true;
        if (imageWanted) {
          // The permission request does not hold up this picker: it opens without the camera
          // option. The answer reaches onRequestPermissionsResult with no camRequest waiting, so
          // there only the permission itself is recorded, and a later picker can offer the camera.
          if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_CAMERA);
          else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
              ContentValues cv = new ContentValues();
              // A timestamped name keeps each capture in a separate gallery entry.
              cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "gc_" + System.currentTimeMillis() + ".jpg");
              cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
              cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Brightfield");
              // The row exists before any photo is taken. If the user cancels, onActivityResult
              // deletes it.
              cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
              // With EXTRA_OUTPUT the camera writes into cameraUri and usually returns no data,
              // which is why onActivityResult falls back to cameraUri.
              takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            } catch (Exception e) { cameraUri = null; }
          }
        }
        // When capture is enabled and a camera intent exists, the camera opens directly. Otherwise
        // the file chooser opens, with the camera added as an extra entry when one was built.
        // Example: capture false and the camera ready leads to a chooser listing both; capture
        // true leads straight to the camera.
        if (takePhoto == null || !p.isCaptureEnabled()) {
          Intent chooser = Intent.createChooser(content, "Choose a file or take a photo");
          if (takePhoto != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ takePhoto });
          takePhoto = null; content = chooser;
        }
        Intent out = takePhoto != null ? takePhoto : content;
        // If no app can take the intent, the callback is answered null and cleared, so the next
        // picker starts clean.
        try { startActivityForResult(out, REQ_FILE); return true; }
        catch (ActivityNotFoundException e) { fileCallback = null; cb.onReceiveValue(null); return false; }
      }
    });

    // Downloads: files from the site land in Downloads with a notification.
    web.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String ua, String cd, String mime, long size) {
        Uri u = Uri.parse(url);
        // Downloads from outside the app's scope are dropped silently, with no message.
        if (!inScope(u)) return;
        try {
          // The name is derived from the URL, the Content-Disposition header and the MIME type
          // together.
          String name = URLUtil.guessFileName(url, cd, mime);
          DownloadManager.Request r = new DownloadManager.Request(u);
          // The download manager makes its own request, so the page's cookies and User-Agent are
          // copied onto it to fetch the file under the same session.
          String cookie = CookieManager.getInstance().getCookie(url);
          if (cookie != null) r.addRequestHeader("Cookie", cookie);
          r.addRequestHeader("User-Agent", ua);
          r.setMimeType(mime); r.setTitle(name); r.setDescription("Brightfield");
          r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          // From Android Q the file lands in a subfolder of the public Downloads directory.
          // Earlier versions use the app's own external files directory.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Brightfield/" + name);
          else
            r.setDestinationInExternalFilesDir(MainActivity.this, Environment.DIRECTORY_DOWNLOADS, name);
          ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
          Toast.makeText(MainActivity.this, "Downloading " + name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
          Toast.makeText(MainActivity.this, "Could not download the file", Toast.LENGTH_SHORT).show();
        }
      }
    });

    // Runs before Push.init at the end of onCreate, so the channel already exists when push
    // starts.
    channels();
    backHandling();

    // The lock protects the whole app, so a locked app shows the locked
    // screen from the very first frame — before the page ever loads.
    if (Store.lockOn(this) && Lock.available(this)) lockNow();

    // Restore the page if the activity was recreated (rotation, theme).
    if (b != null) web.restoreState(b);
    else if (!openFromIntent(getIntent())) web.loadUrl(Store.url(this));

    // Check for an app update; its link opens in the app if it is in scope.
    UpdateCheck.run(this, Store.url(this), new UpdateCheck.Opener() {
      // An update link that is in scope loads inside the page; any other link goes to an outside
      // app, and a failure there is ignored.
      public void open(String url) {
        Uri u = Uri.parse(url);
        if (inScope(u)) web.loadUrl(url);
        else try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
      }
    });

    // Start push now that the notification channel exists.
    Push.init(this);
  }

  /**
   * From Android R the content draws under the system bars; earlier versions only color the bars
   * instead. In both cases the root is padded by the insets so no child sits under a bar.
   */
  private void edgeToEdge(final View root) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
    else {
      getWindow().setStatusBarColor(Color.parseColor("#0E2A47"));
      getWindow().setNavigationBarColor(Color.parseColor("#0E2A47"));
    }
    root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // Including ime means the padding grows when the keyboard opens, which keeps form fields
          // above it.
          Insets i = insets.getInsets(WindowInsets.Type.systemBars()
              | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
          v.setPadding(i.left, i.top, i.right, i.bottom);
        } else v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // The insets are returned as received, so child views still see them.
        return insets;
      }
    });
  }

  /**
   * From API 33 back presses arrive through the registered callback; below that they arrive
   * through onBackPressed. Both paths lead to goBack. The callback is kept so onDestroy can
   * unregister it.
   */
  private void backHandling() {
    if (Build.VERSION.SDK_INT >= 33) {
      android.window.OnBackInvokedCallback cb = new android.window.OnBackInvokedCallback() {
        public void onBackInvoked() { goBack(); }
      };
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb);
      backCallback = cb;
    }
  }

  /**
   * The page history is used first. At its root the task moves to the background instead of
   * finishing, so the activity and the loaded page survive.
   */
  private void goBack() {
    if (web.canGoBack()) web.goBack();
    else moveTaskToBack(true);
  }

  @Override public void onBackPressed() { goBack(); }

  /**
   * setIntent makes getIntent return this newest intent, and its page loads only if openFromIntent
   * accepts it.
   */
  @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); openFromIntent(i); }

  /** A notification or a link can open the app on a specific page. */
  private boolean openFromIntent(Intent i) {
    // A null intent, or one with no usable in-scope URL, returns false, so onCreate falls back to
    // the stored site.
    if (i == null) return false;
    // A url extra, as a notification would carry, takes priority over the intent's data.
    String u = i.getStringExtra("url");
    // The intent's data is used only for ACTION_VIEW and only when there is no url extra.
    if ((u == null || u.isEmpty()) && i.getData() != null && Intent.ACTION_VIEW.equals(i.getAction()))
      u = i.getData().toString();
    if (u != null && !u.isEmpty() && inScope(Uri.parse(u))) { web.loadUrl(u); return true; }
    return false;
  }

  /** Inside the app: the configured site's host (with or without www), or any
   *  company domain while the configured site is one too. Anything else opens
   *  outside. Plain http only for local or private test hosts. */
  boolean inScope(Uri u) {
    // A URL with no host is never in scope.
    if (u == null || u.getHost() == null) return false;
    // The configured host is read from Store on every call, so a change of site takes effect on
    // the very next check.
    String host = u.getHost(), myHost = Uri.parse(Store.url(this)).getHost();
    if (myHost == null) return false;
    boolean known = host.equalsIgnoreCase(myHost)
        || host.equalsIgnoreCase("www." + myHost)
        || ("www." + host).equalsIgnoreCase(myHost)
        || (gcSite(host) && gcSite(myHost));
    // A public site is always https; plain http only for a test address.
    boolean plainOk = "https".equals(u.getScheme())
        || ("http".equals(u.getScheme()) && testHost(host));
    return known && plainOk;
  }

  /**
   * Matching ignores case. The host must be exactly the company domain or end with a dot followed
   * by it, so a host that only shares the domain's final letters, without the dot, does not match.
   */
  static boolean gcSite(String h) {
    if (h == null) return false;
    h = h.toLowerCase();
    return h.equals("brightfield.example") || h.endsWith(".brightfield.example");
  }

  // A local or private network address. Only these may run over plain http.
  static boolean testHost(String h) {
    return h != null && (h.equals("localhost") || h.startsWith("127.")
      || h.startsWith("10.") || h.startsWith("192.168.")
      || h.matches("^172\\.(1[6-9]|2[0-9]|3[01])\\..*"));
  }

  // ── The app lock ─────────────────────────────────────────────────────────────
  private View buildLockView() {
    // Built hidden; lockNow shows it and a successful unlock hides it again.
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(LinearLayout.VERTICAL);
    l.setGravity(Gravity.CENTER);
    l.setBackgroundColor(Color.parseColor("#0E2A47"));
    l.setPadding(60, 60, 60, 60);
    // The clickable root takes every touch, so no tap passes through to the page underneath.
    l.setClickable(true);   // swallow touches so nothing of the page shows through
    TextView t = new TextView(this);
    t.setText("Brightfield is locked");
    t.setTextColor(Color.WHITE); t.setTextSize(22); t.setGravity(Gravity.CENTER);
    TextView s = new TextView(this);
    s.setText("Use your face, fingerprint or screen lock to open it.");
    s.setTextColor(Color.parseColor("#C8D3DE")); s.setTextSize(15);
    s.setGravity(Gravity.CENTER); s.setPadding(0, 18, 0, 36);
    Button go = new Button(this);
    go.setText("Unlock");
    // The button lets the user retry after a failed or dismissed prompt.
    go.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { askUnlock(); } });
    l.addView(t); l.addView(s); l.addView(go);
    l.setVisibility(View.GONE);
    return l;
  }

  /**
   * Only shows the cover. The prompt comes from onResume or from the Unlock button.
   */
  private void lockNow() { locked = true; lockView.setVisibility(View.VISIBLE); }

  private void askUnlock() {
    // Returns at once if a prompt is already open.
    if (askingLock) return; askingLock = true;
    Lock.ask(this, new Lock.Result() { public void done(boolean ok) {
      // Cleared whatever the result. On failure the cover stays, and the button can ask again.
      askingLock = false;
      if (ok) { locked = false; lockView.setVisibility(View.GONE); }
    }});
  }

  /**
   * The lock returns only after more than 60000 ms in the background. Example: a resume 61000 ms
   * after the pause locks again, while one 30000 ms after does not.
   */
  @Override protected void onResume() {
    super.onResume();
    current = new WeakReference<>(this);
    // Lock again after a minute away, if the setting is on.
    if (Store.lockOn(this) && Lock.available(this)
        && pausedAt > 0 && System.currentTimeMillis() - pausedAt > 60000) lockNow();
    // Covers both the cold start locked in onCreate and the relock just above, so the prompt
    // appears without a tap.
    if (locked) askUnlock();
    // The flag is cleared before start, so the compass restarts only once per pause.
    if (compassWanted) { compassWanted = false; compass.start(); }
  }

  @Override protected void onPause() {
    super.onPause();
    // Read by onResume to measure how long the app was away.
    pausedAt = System.currentTimeMillis();
    // The flush writes cookies to storage, so a process killed in the background keeps the
    // session.
    CookieManager.getInstance().flush();   // the session token must survive a kill
    // Stop reading the compass sensor while the app is in the background — it
    // costs battery. Remember to start it again on resume.
    boolean running = compass.running(); compass.stop(); if (running) compassWanted = true;
  }
  /**
   * Set in onPause only when the compass was running, and consumed by the next onResume.
   */
  private boolean compassWanted = false;

  /**
   * Together with restoreState in onCreate, this keeps the page history across recreation.
   */
  @Override protected void onSaveInstanceState(Bundle b) { super.onSaveInstanceState(b); web.saveState(b); }

  // ── Permissions & location ───────────────────────────────────────────────────
  private boolean hasLocation() {
    // Either level counts, so coarse-only access is enough for the geolocation grant and for
    // tracking.
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
      || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** If the phone's location is switched off, ask the user to turn it on. */
  private void checkGpsOn() {
    // From API 28 the phone's overall location switch is checked; earlier versions check only the
    // GPS provider.
    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    boolean on = lm != null && (Build.VERSION.SDK_INT >= 28
      ? lm.isLocationEnabled() : lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
    // No dialog is shown when location is on or when the activity is finishing.
    if (on || isFinishing()) return;
    new AlertDialog.Builder(this)
        .setTitle("Turn on location")
        .setMessage("Your phone's location is off. Turn it on so we can find your roof or your site exactly.")
        .setPositiveButton("Turn on", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) { openLocationSettings(); }})
        .setNegativeButton("Not now", null)
        .show();
  }

  private void openLocationSettings() {
    try { startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); }
    catch (Exception ignored) {}
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == Lock.REQ_KEYGUARD) {
      // askingLock is cleared whatever the result, so the Unlock button can ask again.
      askingLock = false;
      if (res == RESULT_OK) { locked = false; lockView.setVisibility(View.GONE); }
      return;
    }
    // Results for other requests, or with no picker waiting, are ignored.
    if (req != REQ_FILE || fileCallback == null) return;
    Uri[] result = null;
    // A successful result reads ClipData first, then the single data URI, and finally falls back
    // to cameraUri when the camera wrote its photo without returning data.
    if (res == RESULT_OK) {
      if (data != null && (data.getData() != null || data.getClipData() != null)) {
        if (data.getClipData() != null) {
          java.util.List<Uri> l = new java.util.ArrayList<>();
          for (int i = 0; i < data.getClipData().getItemCount(); i++) l.add(data.getClipData().getItemAt(i).getUri());
          result = l.toArray(new Uri[0]);
        } else result = new Uri[]{ data.getData() };
      } else if (cameraUri != null) result = new Uri[]{ cameraUri };
    } else if (cameraUri != null) {
      // An unkept photo from a cancelled picker must not linger in the gallery.
      try { getContentResolver().delete(cameraUri, null, null); } catch (Exception ignored) {}
    }
    // A null result tells the page the picker was cancelled.
    fileCallback.onReceiveValue(result);
    // Both are cleared, so a stale camera row never leaks into the next picker.
    fileCallback = null; cameraUri = null;
  }

  /**
   * Any single grant counts as granted. For example, denying fine location but allowing coarse
   * still sets granted.
   */
  @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
    boolean granted = false;
    for (int r : res) if (r == PackageManager.PERMISSION_GRANTED) granted = true;
    if (req == REQ_LOCATION) {
      // The waiting page gets its answer once, and the GPS prompt follows only a grant.
      if (geoCallback != null) { geoCallback.invoke(geoOrigin, granted, false); geoCallback = null;
        if (granted) checkGpsOn(); }
      // Resumes the tracking start that was waiting for location permission.
      if (granted && wantTracking) startTracking();
    } else if (req == REQ_CAMERA && camRequest != null) {
      // Grants only video capture, matching what onPermissionRequest checked.
      if (granted) camRequest.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
      else camRequest.deny();
      camRequest = null;
    }
  }

  /** Android 13 asks for notifications; without it the tracking notification
   *  is invisible. Asked at most once. */
  private void askNotificationsOnce() {
    // Below API 33 notifications need no runtime permission.
    if (Build.VERSION.SDK_INT < 33) return;
    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
    if (Store.sp(this).getBoolean("askedNotif", false)) return;
    // The flag is stored before the prompt, so a denial or a dismissed prompt is never asked
    // again.
    Store.sp(this).edit().putBoolean("askedNotif", true).apply();
    requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
  }

  /** Tracking needs location permission first; without it, ask and come back
   *  from the permission result. With it, ask for notifications, start the
   *  service, and ask once for exemption from battery optimisation. */
  private void startTracking() {
    // Without location access the request is made and the method returns;
    // onRequestPermissionsResult calls back here once the user grants it and wantTracking is still
    // set.
    if (!hasLocation()) {
      requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_COARSE_LOCATION }, REQ_LOCATION);
      return;
    }
    // The service starts whether or not notifications are allowed.
    askNotificationsOnce();     // never gates the service on its own answer
    try { TrackService.start(this); } catch (Exception ignored) {}  // service off: punch-in must not crash
    // Asked after the service has started, so the dialog never delays tracking.
    askBatteryOnce();
  }

  @SuppressLint("BatteryLife")
  private void askBatteryOnce() {
    // The flag is stored only when the dialog is actually shown. An app that is already exempt
    // skips the dialog without setting the flag.
    if (Store.sp(this).getBoolean("askedBattery", false)) return;
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (pm != null && pm.isIgnoringBatteryOptimizations(getPackageName())) return;
    Store.sp(this).edit().putBoolean("askedBattery", true).apply();
    new AlertDialog.Builder(this)
        .setTitle("Allow Brightfield to run in the background")
        .setMessage("While you are punched in, the app records your location every few minutes for attendance and travel. Tap Allow on the next screen so the phone does not stop it to save battery.")
        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) {
            // Opens the direct request screen for this package. If no app handles it, the general
            // optimisation list opens instead, and a failure there is ignored.
            try { startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()))); }
            catch (Exception e) { try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); } catch (Exception ignored) {} }
          }})
        .setNegativeButton("Later", null)
        .show();
  }

  // ── Channels & tokens ────────────────────────────────────────────────────────
  private void channels() {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel is created once; a later launch finds it already present and returns.
    if (nm == null || nm.getNotificationChannel("obneza_alerts") != null) return;
    nm.createNotificationChannel(new NotificationChannel("obneza_alerts",
        getString(R.string.channel_alerts), NotificationManager.IMPORTANCE_HIGH));
  }

  /** The push service hands the token to the shell only; the page decides what to send. */
  void deliverPushToken(final String tok) {
    // The token is quoted as a JavaScript string, and the function runs only if the page has
    // defined window.gcPushToken.
    runOnUiThread(new Runnable() { public void run() {
      web.evaluateJavascript("window.gcPushToken&&window.gcPushToken("
          + JSONObject.quote(tok) + ")", null);
    }});
  }

  // ── Friendly offline page ────────────────────────────────────────────────────
  private void showOffline() {
    // The retry button's target is the stored site URL, quoted as a JavaScript string inside the
    // onclick attribute.
    String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"
      + "</head><body style='font-family:sans-serif;padding:28px;color:#0E2A47'>"
      + "<h2>Cannot reach Brightfield</h2>"
      + "<p>Check that mobile data or Wi-Fi is on, then try again.</p>"
      + "<p><button onclick='location.href=" + JSONObject.quote(Store.url(this))
      + "' style='padding:14px 20px;border:0;border-radius:10px;background:#1D8054;"
      + "color:#fff;font-size:16px;font-weight:700'>Try again</button></p>"
      + "<p style='margin-top:30px'><a href='#' onclick='GCApp.openSettings();return false' "
      + "style='color:#0E2A47'>App settings</a></p></body></html>";
    // The page's App settings link calls GCApp.openSettings through the bridge.
    web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
  }

  // ── Settings & server override ───────────────────────────────────────────────
  void openSettings() {
    // Row labels and actions are kept in two parallel lists; the tapped row's index selects its
    // Runnable, so every names.add must be paired with exactly one acts.add, in the same order.
    java.util.List<String> names = new java.util.ArrayList<>();
    final java.util.List<Runnable> acts = new java.util.ArrayList<>();
    // Read once, so the label and the row's action agree for this dialog.
    final boolean canLock = Lock.available(this);
    names.add(canLock
      ? "Unlock with " + Lock.kind(this) + ": " + (Store.lockOn(this) ? "ON" : "OFF")
      : "Unlock with face / fingerprint: set a screen lock on the phone first");
    acts.add(new Runnable() { public void run() {
      // Pressing the row is the consent: ask the phone to confirm it is YOU
      // right now, and flip the setting only after a real pass. Without any
      // screen lock there is nothing to confirm with, so send them to set one.
      if (!canLock) { try { startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)); } catch (Exception ignored) {} return; }
      // The new value is fixed before the prompt opens and applied only after a pass.
      final boolean to = !Store.lockOn(MainActivity.this);
      Lock.ask(MainActivity.this, new Lock.Result() { public void done(boolean ok) {
        // A failed or cancelled prompt leaves the setting unchanged.
        if (ok) { Store.setLock(MainActivity.this, to);
          Toast.makeText(MainActivity.this, to ? "The app now asks for your face, fingerprint or screen lock" : "App lock is off", Toast.LENGTH_SHORT).show(); }
      }});
    }});
    names.add("Notifications");
    acts.add(new Runnable() { public void run() {
      try { startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())); } catch (Exception ignored) {}
    }});
    names.add("Location");
    acts.add(new Runnable() { public void run() {
      try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {}
    }});
    if ("admin".equals(BuildConfig.APP_KEY)) {   // admin build only: the IT desk link
      final String it = Store.itDesk(this);
      if (!it.isEmpty()) {
        names.add("Open the IT desk");
        acts.add(new Runnable() { public void run() { web.loadUrl(it); } });
      }
      names.add(it.isEmpty() ? "Save the IT desk link" : "Change the IT desk link");
      acts.add(new Runnable() { public void run() { askItDesk(); } });
    }
    names.add("Website address (testing)");
    acts.add(new Runnable() { public void run() { askServer(); } });
    new AlertDialog.Builder(this)
        .setTitle(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME)
        .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
          // which is the row index, the same index the action was added at.
          public void onClick(DialogInterface d, int which) { acts.get(which).run(); }})
        .setNegativeButton("Close", null).show();
  }

  /** Save or change the IT desk link. An empty entry clears it; otherwise the
   *  link must be inside the app's scope. */
  private void askItDesk() {
    final EditText in = new EditText(this);
    in.setText(Store.itDesk(this)); in.setSingleLine(true);
    new AlertDialog.Builder(this)
        .setTitle("IT desk link")
        .setMessage("Paste the IT desk's own link once (IT Manager only). It stays on this phone.")
        .setView(in)
        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) {
            // Empty input clears the saved link, an out-of-scope link is refused with a toast, and
            // a saved link loads at once.
            String v = in.getText().toString().trim();
            if (v.isEmpty()) { Store.setItDesk(MainActivity.this, ""); return; }
            if (!inScope(Uri.parse(v))) { Toast.makeText(MainActivity.this,
                "That link is not on the Brightfield website", Toast.LENGTH_LONG).show(); return; }
            Store.setItDesk(MainActivity.this, v); web.loadUrl(v);
          }})
        .setNegativeButton("Cancel", null).show();
  }

  /** Turn whatever was typed into the app's address on that host: https unless
   *  it is a test host, and the build's default path. */
  static String fixAddress(String s0) {
    String s = s0.trim();
    if (!s.startsWith("http://") && !s.startsWith("https://")) {
      // The host is found by parsing the input with a scheme in front, since input typed without
      // one yields no host.
      String whole = Uri.parse("http://" + s).getHost();
      s = (testHost(whole) ? "http://" : "https://") + s;
    }
    Uri u = Uri.parse(s.startsWith("http://") && !testHost(Uri.parse(s).getHost())
        ? "https://" + s.substring(7) : s);
    String path = "admin".equals(BuildConfig.APP_KEY) ? "/admin/" : "/app/";
    // Any path or query that was typed is dropped; only scheme, authority and the default path
    // remain.
    return u.getScheme() + "://" + u.getEncodedAuthority() + path;
  }

  /** Apply a server chosen from the page: a company address, or a private
   *  test address. Applied to Store up front, so the redirect check in
   *  shouldOverrideUrlLoading sees it. */
  void setSite(String typed) {
    // Null, blank and bare-whitespace input is ignored without a message.
    if (typed == null) return;
    String s = typed.trim();
    if (s.isEmpty()) return;
    // Input typed without a scheme is read as https.
    if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://" + s;
    Uri u = Uri.parse(s);
    String host = u.getHost();
    // Only a company host or a test host is accepted; anything else shows a toast and changes
    // nothing.
    if (host == null || !(gcSite(host) || testHost(host))) {
      Toast.makeText(this, "That address is not a Brightfield website", Toast.LENGTH_LONG).show();
      return;
    }
    // A path or query after the address is kept; a bare host gets the default
    // service address.
    String fixed = fixAddress(s);
    Store.setUrl(this, fixed);
    // The session is cleared and tracking stopped before the first load from the new server, so
    // that load starts with no session from the old one.
    Store.clearSession(this);   // this token belonged to the old server
    wantTracking = false;       // the old server must not drive location
    try { TrackService.stop(this); } catch (Exception ignored) {}
    String path = u.getEncodedPath();
    // Example: /app/ or a bare / counts as no path and loads fixed, while /app/jobs/7 or any query
    // string loads the typed address.
    boolean meaningful = path != null && path.length() > 1
      && !path.equals("/app/") && !path.equals("/admin/");
    String target = (meaningful || u.getEncodedQuery() != null) ? s : fixed;
    // A typed target that is not in scope under the new site falls back to the normalised address.
    if (!inScope(Uri.parse(target))) target = fixed;
    web.loadUrl(target);
  }

  /**
   * Company-owned phones only get an explanation; other phones can type a host, which is
   * normalised by fixAddress, saved with the session cleared, and loaded.
   */
  private void askServer() {
    // Company phones have one site, fixed.
    if (Guard.owner(this)) {
      new AlertDialog.Builder(this).setTitle("Company phone")
        .setMessage("The website address is fixed on Brightfield company phones.")
        .setPositiveButton("OK", null).show();
      return;
    }
    final EditText in = new EditText(this);
    in.setText(Uri.parse(Store.url(this)).getHost()); in.setSingleLine(true);
    new AlertDialog.Builder(this)
        .setTitle("Website address")
        .setMessage("Only for testing. brightfield.example is the real one; test.brightfield.example is the test site.")
        .setView(in)
        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) {
            String v = in.getText().toString().trim();
            // Saving an empty field keeps the current address.
            if (v.isEmpty()) return;
            String s = fixAddress(v);
            Store.setUrl(MainActivity.this, s); Store.clearSession(MainActivity.this);
            web.loadUrl(s);
          }})
        .setNeutralButton("Back to brightfield.example", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) {
            // Resets to the default site and loads it straight away with a fresh session.
            Store.setUrl(MainActivity.this, "https://brightfield.example/app/");
            Store.clearSession(MainActivity.this);
            web.loadUrl("https://brightfield.example/app/");
          }})
        .setNegativeButton("Cancel", null).show();
  }

  /**
   * The JavaScript interface is removed before destroy, and the back callback is unregistered only
   * where it was registered.
   */
  @Override protected void onDestroy() {
    compass.stop();
    if (Build.VERSION.SDK_INT >= 33 && backCallback != null)
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((android.window.OnBackInvokedCallback) backCallback);
    if (web != null) { web.removeJavascriptInterface("GCApp"); web.destroy(); }
    super.onDestroy();
  }

  // ── The bridge the web page calls; asynchronous answers go back to the page
  // via evaluateJavascript ──────────────────────────────────────────────────────
  private class Bridge {
    @JavascriptInterface public String version() { return BuildConfig.VERSION_NAME; }
    // Which build this is.
    @JavascriptInterface public String app() { return BuildConfig.APP_KEY; }

    /**
     * Malformed JSON is ignored entirely. Missing fields default to empty strings, an interval of
     * 300 and no tracking, and the session is stored before tracking is considered.
     */
    @JavascriptInterface public void session(String json) {
      try {
        JSONObject j = new JSONObject(json);
        Store.setSession(MainActivity.this, j.optString("token"), j.optString("url"), j.optInt("interval", 300));
        final boolean track = j.optBoolean("track", false);
        // Bridge methods are called off the UI thread, so the flag and startTracking, which may
        // show prompts and dialogs, are posted to it.
        runOnUiThread(new Runnable() { public void run() {
          wantTracking = track;
          if (track) startTracking();
        }});
      } catch (Exception ignored) {}
    }

    @JavascriptInterface public void print() {
      runOnUiThread(new Runnable() { public void run() {
        try {
          PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
          // The print job prints the page as currently shown; a failure to start it is ignored.
          pm.print("Brightfield", web.createPrintDocumentAdapter("Brightfield"), null);
        } catch (Exception ignored) {}
      }});
    }

    @JavascriptInterface public void openSettings() {
      runOnUiThread(new Runnable() { public void run() { MainActivity.this.openSettings(); } });
    }
    @JavascriptInterface public void setSite(final String url) {
      runOnUiThread(new Runnable() { public void run() { MainActivity.this.setSite(url); } });
    }
    @JavascriptInterface public String site() { return Store.url(MainActivity.this); }
    /**
     * Inside Bridge this resolves to Bridge.openSettings, which posts the dialog to the UI thread.
     */
    @JavascriptInterface public void changeServer() { openSettings(); }
    @JavascriptInterface public String pushToken() { return Store.pushToken(MainActivity.this); }

    @JavascriptInterface public boolean hasCompass() { return compass.has(); }
    @JavascriptInterface public void startCompass() {
      runOnUiThread(new Runnable() { public void run() { compass.start(); } });
    }
    @JavascriptInterface public void stopCompass() {
      runOnUiThread(new Runnable() { public void run() { compass.stop(); } });
    }
    /**
     * Returns the compass's last reading without posting; the compass object is shared with the UI
     * thread.
     */
    @JavascriptInterface public int compass() { return compass.last(); }

    /** Whether the phone's location services are switched on at all. */
    @JavascriptInterface public boolean locationOn() {
      LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      // Uses the same check as checkGpsOn: the overall switch from API 28, the GPS provider before
      // that.
      return lm != null && (Build.VERSION.SDK_INT >= 28
        ? lm.isLocationEnabled() : lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /** Open the phone's location settings. */
    @JavascriptInterface public void locationSettings() {
      runOnUiThread(new Runnable() { public void run() { openLocationSettings(); } });
    }

    /** Kick the GPS and network providers for a fresh reading right now. */
    @JavascriptInterface public void fixNow() {
      // The readings themselves are discarded by the empty listener. The request only prompts the
      // providers to update, so a later call to fix() can find a fresher last known location.
      runOnUiThread(new Runnable() { public void run() {
        try {
          if (!hasLocation()) return;
          LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
          if (lm == null) return;
          android.location.LocationListener one = new android.location.LocationListener() {
            public void onLocationChanged(Location l) {}
            public void onProviderEnabled(String p) {}
            public void onProviderDisabled(String p) {}
            public void onStatusChanged(String p, int s, Bundle b) {}
          };
          for (String p : new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            // A null looper delivers on the calling thread, which is the UI thread here. Each
            // provider is tried separately, so a missing one does not stop the other.
            try { lm.requestSingleUpdate(p, one, null); } catch (Exception ignored) {}
          }
        } catch (Exception ignored) {}
      }});
    }

    /** The phone's last known fix plus how old it is, as JSON; "{}" if none. */
    @JavascriptInterface public String fix() {
      try {
        if (!hasLocation()) return "{}";
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return "{}";
        // A fix more than 15000 ms newer always wins. Within 15000 ms of each other the smaller
        // accuracy radius wins. Example: best at t with 30 m; a fix at t+20000 replaces it
        // whatever its accuracy, and one at t+5000 with 10 m also replaces it.
        Location best = null;   // most recent, then most accurate
        for (String p : new String[]{ "fused", LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
          Location l;
          try { l = lm.getLastKnownLocation(p); } catch (Exception e) { continue; }  // a failure on one provider must not cancel the rest
          if (l != null && (best == null
              || l.getTime() > best.getTime() + 15000
              || (Math.abs(l.getTime() - best.getTime()) <= 15000 && l.getAccuracy() < best.getAccuracy())))
            best = l;
        }
        if (best == null) return "{}";
        // From API 31 isMock is used; earlier versions use isFromMockProvider.
        boolean mock = Build.VERSION.SDK_INT >= 31 ? best.isMock() : best.isFromMockProvider();
        // Accuracy is rounded to whole metres and age is in seconds. The age is clamped at 0 so a
        // fix time ahead of the phone's clock never reports a negative age.
        return new JSONObject().put("lat", best.getLatitude()).put("lng", best.getLongitude())
          .put("acc", Math.round(best.getAccuracy()))
          .put("age", Math.max(0, (System.currentTimeMillis() - best.getTime()) / 1000))
          .put("mock", mock).put("provider", String.valueOf(best.getProvider())).toString();
      } catch (Exception e) { return "{}"; }
    }

    /** Ask the phone to confirm it is YOU right now. The answer comes back by
     *  calling the global function the page named. */
    @JavascriptInterface public void verify(final String title, final String cb) {
      // The callback name must look like a plain identifier of 1 to 41 characters; anything else
      // returns without prompting.
      if (cb == null || !cb.matches("[A-Za-z_$][A-Za-z0-9_$]{0,40}")) return;   // page-controlled text must not become page-controlled code
      runOnUiThread(new Runnable() { public void run() {
        // A missing or empty title gets the default text, and a longer one is cut to 40
        // characters.
        Lock.verify(MainActivity.this,
            title != null && !title.isEmpty() ? title.substring(0, Math.min(40, title.length())) : "Confirm it is you",
            new Lock.Verdict() { public void is(final String v) {
              runOnUiThread(new Runnable() { public void run() {
                // The verdict is quoted as a string, and the named function is called only if the
                // page defines it.
                web.evaluateJavascript("window." + cb + "&&window." + cb + "(" + JSONObject.quote(v) + ")", null);
              }});
            }});
      }});
    }

    /** Whether the app lock setting is on. */
    @JavascriptInterface public boolean lockOn() { return Store.lockOn(MainActivity.this); }
  }
}
