package com.galrovia.maghaven;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The main screen: a WebView showing the joined server, with the setup and
 * offline screens served from the app's own assets.
 */
public class MainActivity extends Activity {

    static final String LOCAL = "https://app.maghaven.invalid/";
    static final String CHANGE = "com.galrovia.maghaven.CHANGE_SERVER";

    static final int REQ_FILE = 1;
    static final int REQ_MIC = 2;
    static final int REQ_ALERTS = 3;

    /** Reports the page's live background colour and theme to MagHavenApp.theme(). Guarded, so safe to run again. */
    static final String THEME_WATCH =
        "(function(){if(window.__mhTheme)return;window.__mhTheme=1;"
        + "var r=document.documentElement;var tell=function(){try{"
        + "MagHavenApp.theme(getComputedStyle(document.body).backgroundColor,r.getAttribute('data-theme')||'')"
        + "}catch(e){}};"
        + "new MutationObserver(tell).observe(r,{attributes:true,attributeFilter:['data-theme','style','class']});"
        + "try{matchMedia('(prefers-color-scheme: dark)').addEventListener('change',function(){setTimeout(tell,50)})}catch(e){}"
        + "tell();setTimeout(tell,400);})();";

    /** True only while MainActivity is on screen. */
    private static volatile boolean front;

    /**
     * This is true only while this activity is in front and Lib.samePlace accepts the URL against
     * the page and server recorded by seen().
     */
    static boolean looking(String url) {
        return front && Lib.samePlace(url, frontUrl, frontServer);
    }

    private FrameLayout root;
    private WebView web;
    private SharedPreferences prefs;

    private ValueCallback<Uri[]> filePick;
    private PermissionRequest micAsk;

    private View fullView;
    private WebChromeClient.CustomViewCallback fullDone;

    /** The page on screen and the server it was shown under, for looking(). */
    private static volatile String frontUrl = "";
    private static volatile String frontServer;
    private volatile String pageUrl = "";
    private boolean resumed;

    /**
     * Static, so the check happens once per process, even when the activity is recreated after a
     * rotation.
     */
    private static boolean autoChecked;

    /** Set while the page offline.html is shown, so Retry goes where it came from. */
    private String offlineFor = null;

    private String server() { return prefs.getString("server", null); }
    private String version() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("maghaven", MODE_PRIVATE);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF111316);
        // Keep the page inside the system bars until a real colour is known.
        root.setFitsSystemWindows(true);

        web = new WebView(this);
        web.setBackgroundColor(0xFF111316);
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Popups have no chrome to be shown behind, so they cannot be allowed
        // to exist in this window.
        s.setSupportMultipleWindows(false);
        // Nothing here ever wants file:// or content:// pages.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setUserAgentString(s.getUserAgentString() + " MagHavenAndroid/" + version());

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.addJavascriptInterface(new Bridge(), "MagHavenApp");
        web.setWebViewClient(new Pages());
        web.setWebChromeClient(new Chrome());
        web.setDownloadListener((url, ua, cd, mime, len) -> download(url, ua, cd, mime));

        autoCheck();

        // restoreState returns null when the bundle held no WebView state. In that case boot
        // starts from the intent.
        if (saved != null && web.restoreState(saved) != null) return;
        open(getIntent());
    }

    /** Look for an update in the background, quietly, no more than once a run. */
    private void autoCheck() {
        if (autoChecked) return;
        autoChecked = true;
        web.postDelayed(() -> new Thread(() -> {
            try {
                String body = fetch("https://downloads.studio.example/downloads/maghaven/apk.json", version());
                JSONObject o = new JSONObject(body);
                String latest = o.optString("version");
                if (!Lib.feedOk(latest, o.optString("url"),
                        o.optLong("size", -1), o.optString("sha256"))) return;
                if (Lib.compare(latest, version()) <= 0) return;
                if (latest.equals(prefs.getString("skipVersion", ""))) return;
                runOnUiThread(() -> {
                    // Three seconds or more may have passed. If the user has left the screen, no
                    // update screen is pushed over whatever is now in front.
                    if (!front) return;
                    startActivity(new Intent(this, UpdateActivity.class).putExtra("feed", body));
                });
            } catch (Exception ignore) {}
        }).start(), 3000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (CHANGE.equals(intent.getAction())) { open(intent); return; }
        if (!Alerts.OPEN.equals(intent.getAction())) return;
        String path = Lib.alertPath(intent.getStringExtra("path"));
        if (path == null) return;
        if (onServer()) {
            // Same server: move there inside the page, so Back still walks
            // home like any other tap.
            web.evaluateJavascript("history.pushState(null,''," + Lib.jsonString(path)
                    + ");dispatchEvent(new PopStateEvent('popstate'))", null);
        } else {
            // Not on the server right now: open it cold instead.
            open(intent);
        }
    }

    /** Boot: setup if this phone has not joined a server yet. */
    private void open(Intent intent) {
        if (server() == null || CHANGE.equals(intent.getAction())) {
            web.loadUrl(LOCAL + "setup.html");
        } else {
            String path = null;
            if (Alerts.OPEN.equals(intent.getAction())) {
                path = Lib.alertPath(intent.getStringExtra("path"));
            }
            web.loadUrl(server() + (path == null ? "" : path));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }

    @Override
    protected void onResume() { super.onResume(); resumed = true; front = true; }

    /**
     * Cookies are flushed to disk here, so a login survives if the process is killed in the
     * background.
     */
    @Override
    protected void onPause() { super.onPause(); resumed = false; front = false; CookieManager.getInstance().flush(); }

    @Override
    public void onBackPressed() {
        if (fullView != null) { leaveFull(); return; }
        // Never turn Back into a way off the server page. Leaving belongs to
        // the Home gesture, not to Back.
        if (!onLocal() && web.canGoBack()) { web.goBack(); return; }
        // Back leaves the activity alive in the background rather than finishing it.
        moveTaskToBack(true);
    }

    private boolean onLocal() { return pageUrl.startsWith(LOCAL); }
    private boolean onServer() { String s = server(); return s != null && s.equals(Lib.origin(pageUrl)); }
    /**
     * A null URL is stored as "" so that startsWith and origin checks never see null.
     */
    private void seen(String url) { pageUrl = url == null ? "" : url; frontUrl = pageUrl; frontServer = server(); }

    /** Files ship in the APK and are served from an origin that is not the server. */
    static WebResourceResponse asset(Context c, WebResourceRequest request) {
        Uri u = request.getUrl();
        // Returning null lets WebView fetch every other URL from the network as usual.
        if (!u.toString().startsWith(LOCAL)) return null;
        String path = u.getPath();
        // Any path with ".." gets a 404, so a request can never climb out of the assets' "app"
        // folder.
        if (path == null || path.contains("..")) {
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not found",
                    null, new ByteArrayInputStream(new byte[0]));
        }
        try {
            // For example, LOCAL + "setup.html" has the path "/setup.html" and is read from the
            // asset "app/setup.html". A missing asset throws and becomes a 404 below.
            return new WebResourceResponse(Lib.mime(path), "utf-8",
                    c.getAssets().open("app" + path));
        } catch (Exception e) {
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not found",
                    null, new ByteArrayInputStream(new byte[0]));
        }
    }

    private void paintBars(int colour) {
        paintBars(getWindow(), root, colour);
    }

    /** Colours the system bars and the root view, with dark icons on light colours. */
    static void paintBars(Window w, View root, int colour) {
        w.setStatusBarColor(colour);
        w.setNavigationBarColor(colour);
        root.setBackgroundColor(colour);
        // Other flags, such as fullscreen ones, are kept; only the two icon flags change.
        int flags = w.getDecorView().getSystemUiVisibility();
        boolean light = Lib.isLight(colour);
        final int DARK_ICONS = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        w.getDecorView().setSystemUiVisibility(light ? flags | DARK_ICONS : flags & ~DARK_ICONS);
    }

    // ------------------------------------------------------------------
    // The bridge. The local screens use info, connect, retry and
    // changeServer; server pages use the alert calls; any page may report
    // its theme.
    // ------------------------------------------------------------------

    private class Bridge {
        /** A page may report its own colours at any time, local screen included, so
         * the bars follow the in-app theme picker. Only the theme name is ever
         * remembered, and only from a page that is not local; the colours are never stored. */
        @JavascriptInterface
        public void theme(String css, String theme) {
            final Integer colour = Lib.cssColor(css);
            // onLocal() is read now, on the calling thread, so the decision reflects the page that
            // made the call.
            final boolean savable = !onLocal()
                    && ("light".equals(theme) || "dark".equals(theme) || "system".equals(theme));
            runOnUiThread(() -> {
                if (colour != null) paintBars(colour);
                if (savable) prefs.edit().putString("theme", theme).apply();
            });
        }

        @JavascriptInterface
        public String info() {
            if (!onLocal()) return "{}";
            // While offline.html is shown, the screen reports the server that failed rather than
            // only the saved one.
            String had = offlineFor != null ? offlineFor : server();
            return "{\"server\":" + (had == null ? "null" : Lib.jsonString(had))
                   + ",\"version\":" + Lib.jsonString(version())
                   + ",\"theme\":" + Lib.jsonString(prefs.getString("theme", "dark")) + "}";
        }

        @JavascriptInterface
        public void connect(String raw) {
            if (!onLocal()) return;
            new Thread(() -> {
                String url = Lib.normalizeServer(raw);
                String fault = null;
                if (url == null) {
                    // String.valueOf turns a null argument into "null", so the checks below never
                    // see a null.
                    String low = String.valueOf(raw).trim().toLowerCase();
                    fault = low.startsWith("http://")
                            ? "Use the https address."
                            : "That is not a web address. Try something like maghaven.example.com.";
                } else {
                    try {
                        // A MagHaven server's /llms.txt mentions MagHaven.
                        // Anything else is a server, but not this one.
                        if (!fetch(url + "/llms.txt").contains("MagHaven")) {
                            fault = url + " answered, but it is not a MagHaven server.";
                        }
                    } catch (Exception e) {
                        fault = "Couldn't reach " + url + ". Check the address and that you are online.";
                    }
                }
                String result = fault;
                runOnUiThread(() -> {
                    if (result != null) {
                        web.evaluateJavascript("window.__mhConnect&&window.__mhConnect({ok:false,text:"
                                + Lib.jsonString(result) + "})", null);
                        return;
                    }
                    // The server is saved before loading, so a process death after this point
                    // still boots to the new server.
                    prefs.edit().putString("server", url).apply();
                    offlineFor = null;
                    // History is cleared now and again after 1500 ms, because the redirect can put
                    // setup back in history after the first clear.
                    web.clearHistory();
                    web.loadUrl(url);
                    // Setup sits in history behind the redirect; without this,
                    // Back would walk into it.
                    web.postDelayed(() -> web.clearHistory(), 1500);
                });
            }).start();
        }

        @JavascriptInterface
        public void retry() {
            if (!onLocal()) return;
            runOnUiThread(() -> {
                offlineFor = null;
                web.loadUrl(server() != null ? server() : LOCAL + "setup.html");
            });
        }

        @JavascriptInterface
        public void changeServer() {
            if (!onLocal()) return;
            runOnUiThread(() -> web.loadUrl(LOCAL + "setup.html"));
        }

        /** ---- Alerts (FCM) ----
         * Effective state only: can it work at all, and is the user's own
         * switch on AND still allowed by Android right now.
         */
        @JavascriptInterface
        public String alerts() {
            if (!onServer()) return "{}";
            return "{\"can\":" + App.canAlert(MainActivity.this)
                    + ",\"on\":" + (prefs.getBoolean("alerts", false) && alertsAllowed()) + "}";
        }

        @JavascriptInterface
        public void alertsOn() {
            if (!onServer()) return;
            runOnUiThread(() -> startAlerts(true));
        }

        /** Silent re-fetch of the token: never asks for permission, never
         *  deletes anything. Called on server pages only. */
        @JavascriptInterface
        public void alertsToken() {
            if (!onServer()) return;
            runOnUiThread(() -> startAlerts(false));
        }

        @JavascriptInterface
        public void alertsOff() {
            if (!onServer()) return;
            runOnUiThread(() -> {
                // Capture the token BEFORE forgetting it, then tell the page.
                String token = prefs.getString("alertToken", "");
                prefs.edit().putBoolean("alerts", false).remove("alertToken").apply();
                getSystemService(NotificationManager.class).cancelAll();
                try {
                    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                    // Auto-init is switched off first so Firebase does not make a new token on its
                    // own after the delete.
                    messaging.setAutoInitEnabled(false);
                    messaging.deleteToken();
                } catch (Throwable ignore) {}
                tellAlerts(true, token, "");
            });
        }
    }

    /** OS-level state AND Android 13's own per-app switch. */
    private boolean alertsAllowed() {
        // Before API 33 there is no runtime notification permission. Only the app-wide switch
        // decides.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        return getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    private void tellAlerts(boolean ok, String token, String error) {
        web.evaluateJavascript("window.__mhAlerts&&window.__mhAlerts({ok:" + ok
                + ",token:" + Lib.jsonString(token) + ",text:" + Lib.jsonString(error) + "})", null);
    }

    private void alertSettings() {
        // Opens the app's notification settings, the only place left to
        // change it once Android stops asking.
        try {
            startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        } catch (Exception ignore) {}
    }

    /** Shown when Android's own switch for this app's notifications is off. */
    private static final String ALERTS_OFF_IN_ANDROID =
            "Alerts are switched off for MagHaven in Android's settings."
            + " Switch them on there, then turn this on again.";

    /**
     * Turn alerts on or re-fetch the delivery token, and report the outcome
     * to the page. Only the interactive call asks for permission or opens
     * settings.
     */
    private void startAlerts(boolean interactive) {
        if (!App.canAlert(this)) {
            tellAlerts(false, "", "This phone cannot get alerts. They need Google Play services.");
            return;
        }
        // The steps run in order: capability, runtime permission, Android's switch, then token. A
        // granted permission comes back through onRequestPermissionsResult, which calls this
        // again.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // The silent call reports "off" with no text, so a page toggle cannot stay on without
            // permission.
            if (interactive) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_ALERTS);
            else tellAlerts(false, "", "");  // silent: expire any stale toggle; the refresher never begs.
            return;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (!nm.areNotificationsEnabled()) {
            if (interactive) alertSettings();
            // Only the user's own attempt says why; the silent refresher must not
            // put words on the server's toggle.
            tellAlerts(false, "", interactive ? ALERTS_OFF_IN_ANDROID : "");
            return;
        }
        try {
            Alerts.channel(this);
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.setAutoInitEnabled(true);
            // The listener runs on the main thread, so it can call evaluateJavascript directly.
            messaging.getToken().addOnCompleteListener(task -> {
                String token = task.isSuccessful() ? task.getResult() : null;
                if (token == null || token.isEmpty()) {
                    tellAlerts(false, "", "Google did not answer. Check that you are online, then try again.");
                    return;
                }
                // Kept in prefs so it survives process death.
                prefs.edit().putBoolean("alerts", true).putString("alertToken", token).apply();
                tellAlerts(true, token, "");
            });
        } catch (Throwable t) {
            Log.w("MagHaven", "alerts could not be turned on", t);
            tellAlerts(false, "", "Alerts could not be turned on on this phone.");
        }
    }

    private String fetch(String url) throws Exception {
        return fetch(url, version());
    }

    static String fetch(String url, String version) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "MagHaven/" + version + " (Android)");
            // Redirects are not followed, so a 301 or 302 also returns an empty string. In
            // connect() an empty body fails the MagHaven check. In autoCheck() the JSON parse
            // throws and the check ends quietly.
            if (c.getResponseCode() != 200) return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try (InputStream in = c.getInputStream()) {
                // The cap is checked before each read, so a large body stops at 262144 bytes plus
                // at most one more 8192-byte read. That is no more than 270335 bytes, and the rest
                // is never read.
                while (out.size() < 262144) {
                    int n = in.read(buf);
                    if (n <= 0) break;
                    out.write(buf, 0, n);
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    // ------------------------------------------------------------------
    // Pages
    // ------------------------------------------------------------------

    private class Pages extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return asset(MainActivity.this, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Subframes load in place. Only top-level navigation is policed here.
            if (!request.isForMainFrame()) return false;
            String url = request.getUrl().toString();
            if (url.startsWith(LOCAL)) return false;
            if (server() != null && Lib.staysInApp(url, server())) return false;
            // Every other link goes to whoever answers that URL on the phone,
            // by the shared Lib.opensOutside rule. If nobody does, there is
            // nothing to do. Deny either way: this window is not a way out.
            if (Lib.opensOutside(url)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())
                            .addCategory(Intent.CATEGORY_BROWSABLE));
                } catch (Exception ignore) {}
            }
            // Returning true cancels the load, whether or not another app took the URL.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            seen(url);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            seen(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            seen(url);
            view.evaluateJavascript(THEME_WATCH, null);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!request.isForMainFrame()) return;
            // A failing local page is not redirected, or offline.html failing would reload itself
            // forever.
            if (request.getUrl().toString().startsWith(LOCAL)) return;
            offlineFor = server();
            view.loadUrl(LOCAL + "offline.html");
        }

    }

    // ------------------------------------------------------------------
    // Chrome: microphone to the server only, files, fullscreen video.
    // Everything else stays denied or no-op, which is the WebView default.
    // ------------------------------------------------------------------

    private class Chrome extends WebChromeClient {

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            runOnUiThread(() -> {
                String[] asked = request.getResources();
                boolean mic = false;
                // A request passes only if it includes audio capture and comes from the saved
                // server's origin. Even then, only audio is granted.
                for (String r : asked) if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) mic = true;
                if (!mic || server() == null
                        || !server().equals(Lib.origin(request.getOrigin().toString()))) {
                    request.deny();
                    return;
                }
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    // Only one pending request is held at a time. An older one is denied so it
                    // does not hang.
                    if (micAsk != null) micAsk.deny();
                    micAsk = request;
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                }
            });
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            if (micAsk == request) micAsk = null;
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // Every chooser callback must be answered once. A stale one gets null, which WebView
            // treats as a cancel.
            if (filePick != null) filePick.onReceiveValue(null);
            filePick = cb;
            try {
                Intent i = p.createIntent();
                if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                startActivityForResult(i, REQ_FILE);
                return true;
            } catch (Exception e) {
                filePick = null;
                Toast.makeText(MainActivity.this, "Nothing on this phone can pick a file.",
                        Toast.LENGTH_LONG).show();
                // Returning false tells WebView that no chooser is open, so filePick is cleared
                // first.
                return false;
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback cb) {
            // Only one custom view at a time. A second one is refused at once.
            if (fullView != null) { cb.onCustomViewHidden(); return; }
            fullView = view;
            fullDone = cb;
            root.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            web.setVisibility(View.GONE);
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        @Override
        public void onHideCustomView() { leaveFull(); }
    }

    /**
     * Clears both fields before calling back. onCustomViewHidden can make WebView call
     * onHideCustomView, which comes back here and then returns early because fullView is already
     * null.
     */
    private void leaveFull() {
        if (fullView == null) return;
        root.removeView(fullView);
        web.setVisibility(View.VISIBLE);
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        // Clears the fields before the callback so a re-entrant leaveFull() does nothing.
        WebChromeClient.CustomViewCallback cb = fullDone;
        fullView = null;
        fullDone = null;
        if (cb != null) cb.onCustomViewHidden();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code == REQ_ALERTS) {
            boolean allowed = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            if (allowed) {
                startAlerts(true);
            } else {
                // Once Android stops asking, point at the only place left
                // that can change it.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) alertSettings();
                tellAlerts(false, "", "Android did not allow alerts for MagHaven. Turn this on again when you want them.");
            }
            return;
        }
        // micAsk is null if WebView cancelled the request while the dialog was open.
        if (code != REQ_MIC || micAsk == null) return;
        PermissionRequest r = micAsk;
        micAsk = null;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            r.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            r.deny();
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        if (code != REQ_FILE || filePick == null) return;
        Uri[] out = null;
        if (result == RESULT_OK && data != null) {
            // Multiple selections arrive as ClipData, a single one as getData(). A null result
            // means the pick was cancelled.
            if (data.getClipData() != null) {
                int n = data.getClipData().getItemCount();
                out = new Uri[n];
                for (int i = 0; i < n; i++) out[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data.getData() != null) {
                out = new Uri[]{data.getData()};
            }
        }
        filePick.onReceiveValue(out);
        filePick = null;
    }

    // ------------------------------------------------------------------
    // Downloads: files from the joined server are saved to Downloads;
    // anything else is handed to other apps.
    // ------------------------------------------------------------------

    private void download(String url, String ua, String disposition, String mime) {
        try {
            // Only the joined server's origin is saved to Downloads. Anything else is offered to
            // other apps, and only if Lib.opensOutside allows it.
            if (server() == null || !server().equals(Lib.origin(url))) {
                // Not from the server: hand it to any app that can take it.
                if (Lib.opensOutside(url))
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return;
            }
            String name = URLUtil.guessFileName(url, disposition, mime);
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            // DownloadManager fetches outside WebView, so the session cookie is copied across.
            // Without it the server would see an anonymous request.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) r.addRequestHeader("Cookie", cookie);
            r.addRequestHeader("User-Agent", ua);
            if (mime != null && !mime.isEmpty()) r.setMimeType(mime);
            r.setTitle(name);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
            Toast.makeText(this, "Saving " + name + " to Downloads.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "That file could not be saved.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from the layout before it is destroyed.
        if (web != null) { root.removeView(web); web.destroy(); }
        super.onDestroy();
    }

}
