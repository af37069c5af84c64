/*
 * Hosts the web client in a full-screen WebView and links it to native call, notification and push
 * state. onCreate registers a listener with CallState and may store a server origin taken from the
 * launch intent. It then configures the WebView, exposes NativeBridge to page scripts as EGNative,
 * loads the root of the stored origin, requests missing runtime permissions and schedules
 * PollingRunnable. Each onResume cancels the tracked notifications and runs loadSidFromCookies,
 * which copies the session cookie into WebPrefs and starts keep-alive and push registration when
 * the sid changes. Back presses try a custom view, then WebView history, then a page script.
 * onDestroy undoes the registration and destroys the WebView.
 */
package ru.quameren.elephantgram.web;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import checks.ArgChecks;

import text.GroupValues;
import text.SidPattern;
import text.StringUtils;

import regex.RegexMatch;

import notification.NotificationManagerWrapper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;

import app.messaging.ConversationSyncTask;

import app.messaging.BackCallbackRegistrar;
import app.messaging.BackInvokedHandler;
import app.messaging.CallScreenListener;
import app.messaging.CallState;
import app.messaging.HtmlPageLoader;
import app.messaging.JsResultCallback;
import messaging.BridgeHost;
import app.messaging.NotificationHelper;
import app.messaging.PollingRunnable;
import app.messaging.WebAppChromeClient;
import app.messaging.WebAppViewClient;
import app.messaging.WebPrefs;
import app.messaging.ServiceProvider;
import push.PushSupport;

public final class WebAppActivity extends Activity implements BridgeHost {

    /**
     * Shared by all instances; group 1 of a match holds the session id value.
     */
    public static final SidPattern cookiePattern = new SidPattern();
    public HtmlPageLoader helper;
    /**
     * Set to true in onDestroy.
     */
    public boolean destroyed;
    /**
     * Posted with a 2000 ms delay in onCreate and removed in onDestroy.
     */
    public final PollingRunnable delayedTask = new PollingRunnable(this);
    public final CallScreenListener eventListener = new CallScreenListener(this);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public FrameLayout rootLayout;
    public WebView webView;
    /**
     * Non-null while a full-screen custom view is shown; handleBack hides it before any other back
     * handling.
     */
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * The WebView's pending file chooser callback, consumed once by onActivityResult for request
     * code 502.
     */
    public ValueCallback filePathCallback;
    public WebAppChromeClient chromeClient;

    /**
     * The sid this instance last acted on. It is reset to null when a different sid is stored, so
     * the start-up block below runs again for the new sid.
     */
    public String currentSid;

    // Reads the session id from the site's cookies and stores it for the background service
    public final void loadSidFromCookies() {
        ServiceProvider provider = WebPrefs.provider;
        String server = provider.getWebPrefs(this).getServerOrigin();
        String cookies = null;
        try {
            // Any exception leaves cookies null, and the method then does nothing.
            cookies = CookieManager.getInstance().getCookie(server);
        } catch (Exception e) {
        }
        if (cookies != null) {
            Matcher matcher = cookiePattern.pattern.matcher(cookies);
            ArgChecks.checkNotNullValue(matcher, "matcher(...)");
            RegexMatch match;
            // The search starts at index 0 of the whole cookie header; with no match nothing is
            // stored.
            if (!matcher.find(0)) {
                match = null;
            } else {
                match = new RegexMatch(matcher, cookies);
            }
            if (match != null) {
                String sid;
                try {
                    // The group values are built on first use and cached on the match.
                    if (match.groupValues == null) {
                        match.groupValues = new GroupValues(match);
                    }
                    GroupValues groups = match.groupValues;
                    ArgChecks.checkNotNull(groups);
                    // The cookie value is URL-decoded, so "a%3Db" becomes "a=b". A malformed
                    // escape makes decode throw, and the raw group text is used instead.
                    sid = URLDecoder.decode(groups.get(1), "UTF-8");
                } catch (Exception e) {
                    if (match.groupValues == null) {
                        match.groupValues = new GroupValues(match);
                    }
                    GroupValues groups = match.groupValues;
                    ArgChecks.checkNotNull(groups);
                    sid = groups.get(1);
                }
                ArgChecks.checkNotNull(sid);
                if (!StringUtils.isBlank(sid)) {
                    WebPrefs webPrefs = provider.getWebPrefs(this);
                    SharedPreferences prefs = webPrefs.prefs;
                    // For a new sid the stored user id is reset to 0, and currentSid is cleared so
                    // the block below restarts the services. For example, switching from sid "x"
                    // to "y" stores "y", sets my_user_id to 0 and then starts the sync task.
                    if (!sid.equals(webPrefs.getRawSid())) {
                        prefs.edit().putString("raw_sid", sid).apply();
                        prefs.edit().putInt("my_user_id", 0).apply();
                        currentSid = null;
                    }
                    // The service flag is turned on for every non-blank sid, even an unchanged
                    // one.
                    prefs.edit().putBoolean("service_enabled", true).apply();
                    // When the same cookie is seen on repeated resumes, keep-alive is not
                    // restarted and the push token is not registered again.
                    if (!ArgChecks.areEqual(currentSid, sid)) {
                        currentSid = sid;
                        PushSupport.startKeepAlive(this);
                        // Runs ConversationSyncTask on its own thread only while no positive user
                        // id is stored.
                        if (provider.getWebPrefs(this).prefs.getInt("my_user_id", 0) <= 0) {
                            new Thread(new ConversationSyncTask(this, sid, 0)).start();
                        }
                        PushSupport.registerPushToken(this);
                    }
                }
            }
        }
    }

    public final void handleBack() {
        // The order matters: close a custom view first, then step back in WebView history, and
        // only then ask the page.
        if (customView != null) {
            WebAppChromeClient w = chromeClient;
            if (w == null) {
                ArgChecks.throwUninitialized("chrome");
                throw null;
            }
            w.onHideCustomView();
            return;
        }
        if (webView == null) {
            ArgChecks.throwUninitialized("web");
            throw null;
        }
        if (webView.canGoBack()) {
            WebView w2 = webView;
            if (w2 == null) {
                ArgChecks.throwUninitialized("web");
                throw null;
            }
            w2.goBack();
            return;
        }
        if (webView == null) {
            ArgChecks.throwUninitialized("web");
            throw null;
        }
        // Lets the page close an open chat or overlay before leaving the activity
        webView.evaluateJavascript("\n(function(){\n  if (document.getElementById('call-overlay')) return true;\n  var sidebar = document.getElementById('sidebar');\n  if (sidebar && sidebar.classList.contains('hidden')) {\n    var back = document.getElementById('back-btn');\n    if (back) { back.click(); return true; }\n  }\n  return false;\n})()\n", new JsResultCallback(this));
    }

    public final boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // The callback field is cleared before use, so each chooser result is delivered once. On
        // cancel or empty data, null is passed, because the WebView needs onReceiveValue to be
        // called before it will accept another chooser request.
        if (requestCode == 502) {
            ValueCallback cb = filePathCallback;
            filePathCallback = null;
            if (cb != null) {
                Uri[] uris = null;
                if (resultCode == RESULT_OK && data != null) {
                    uris = android.webkit.WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                }
                cb.onReceiveValue(uris);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackPressed() {
        handleBack();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        ServiceProvider provider = WebPrefs.provider;
        super.onCreate(savedInstanceState);
        // Marks a call screen as present with state "none". The contains check keeps the listener
        // from being added twice.
        CallState.active = true;
        CallState.state = "none";
        CallScreenListener listener = eventListener;
        ArgChecks.checkNotNullParameter(listener, "listener");
        if (!CallState.listeners.contains(listener)) {
            CallState.listeners.add(listener);
        }
        android.content.Intent intent = getIntent();
        if (intent != null) {
            String server = intent.getStringExtra("server");
            if (server != null && !StringUtils.isBlank(server)) {
                String clean = StringUtils.trim(server).toString();
                WebPrefs webPrefs2 = provider.getWebPrefs(this);
                String cleaned = StringUtils.trimEnd(clean, '/');
                if (cleaned.length() == 0) {
                    cleaned = "https://messenger.example";
                }
                webPrefs2.prefs.edit().putString("server_origin", cleaned).apply();
            }
        }
        helper = new HtmlPageLoader(this);
        webView = new WebView(this);
        rootLayout = new FrameLayout(this);
        // Same color as the WebView background set below.
        rootLayout.setBackgroundColor(-15854047);
        rootLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        if (webView == null) {
            ArgChecks.throwUninitialized("web");
            throw null;
        }
        android.webkit.WebSettings s = webView.getSettings();
        ArgChecks.checkNotNullValue(s, "getSettings(...)");
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadsImagesAutomatically(true);
        // Content URIs stay readable while file-system access is off.
        s.setAllowContentAccess(true);
        s.setAllowFileAccess(false);
        // Compatibility mode lets the secure page load some insecure subresources.
        s.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
        // Media can play without a user gesture.
        s.setMediaPlaybackRequiresUserGesture(false);
        // A client token is appended to the default user agent rather than replacing it.
        s.setUserAgentString(s.getUserAgentString() + " " + "ElephantGram/1.7");
        if (webView == null) {
            ArgChecks.throwUninitialized("web");
            throw null;
        }
        webView.setBackgroundColor(-15854047);
        if (webView == null) {
            ArgChecks.throwUninitialized("web");
            throw null;
        }
        webView.setVerticalScrollBarEnabled(false);
        if (webView == null) {
            ArgChecks.throwUninitialized("web");
            throw null;
        }
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        if (webView == null) {
            ArgChecks.throwUninitialized("web");
            throw null;
        }
        webView.setWebViewClient(new WebAppViewClient(this));
        WebAppChromeClient chrome = new WebAppChromeClient(this);
        chromeClient = chrome;
        if (webView == null) {
            ArgChecks.throwUninitialized("web");
            throw null;
        }
        webView.setWebChromeClient(chrome);
        if (webView == null) {
            ArgChecks.throwUninitialized("web");
            throw null;
        }
        // Page scripts reach this bridge as the EGNative object.
        webView.addJavascriptInterface(new NativeBridge(this, this), "EGNative");
        android.content.Intent initIntent = getIntent();
        if (initIntent != null) {
            // A positive conversation id builds an openConversation payload. The extra is then
            // removed so a later read of the same intent does not repeat it.
            int openId = initIntent.getIntExtra("open_conversation", 0);
            if (openId > 0) {
                CallState.buildPayload("openConversation", 0, openId);
                initIntent.removeExtra("open_conversation");
            }
            // Any open_call extra is dropped without being acted on here.
            initIntent.removeExtra("open_call");
        }
        if (webView == null) {
            ArgChecks.throwUninitialized("web");
            throw null;
        }
        // The origin is read after the intent extra may have been stored above, so a new server
        // takes effect on this first load.
        webView.loadUrl(provider.getWebPrefs(this).getServerOrigin() + "/");
        ArrayList<String> permList = new ArrayList<>();
        // POST_NOTIFICATIONS is a runtime permission only on API 33 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasPermission("android.permission.POST_NOTIFICATIONS")) {
            permList.add("android.permission.POST_NOTIFICATIONS");
        }
        if (!hasPermission("android.permission.RECORD_AUDIO")) {
            permList.add("android.permission.RECORD_AUDIO");
        }
        if (!hasPermission("android.permission.CAMERA")) {
            permList.add("android.permission.CAMERA");
        }
        if (!permList.isEmpty()) {
            // Request code 501 is checked in onRequestPermissionsResult.
            requestPermissions(permList.toArray(new String[0]), 501);
        }
        // Ensure it's launched after 2000ms delay
        this.handler.postDelayed(this.delayedTask, 2000L);
    }

    @Override
    public final void onDestroy() {
        destroyed = true;
        // Removes the pending poll so it cannot run after the activity is gone.
        handler.removeCallbacks(delayedTask);
        CallScreenListener listener = eventListener;
        ArgChecks.checkNotNullParameter(listener, "listener");
        CallState.listeners.remove(listener);
        CallState.active = false;
        // The "none" state is dispatched after the listener is removed, so this activity's own
        // listener does not receive it.
        CallState.dispatchState("none", null);
        try {
            // Exceptions are ignored, for example when onCreate failed before the layout or
            // WebView was assigned.
            rootLayout.removeView(webView);
            webView.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. The extras are then handled
        // the same way as in onCreate.
        setIntent(intent);
        if (intent == null) return;
        int openId = intent.getIntExtra("open_conversation", 0);
        if (openId > 0) {
            CallState.buildPayload("openConversation", 0, openId);
            intent.removeExtra("open_conversation");
        }
        intent.removeExtra("open_call");
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cleared while paused and set again in onResume.
        CallState.ringing = false;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ArgChecks.checkNotNullParameter(permissions, "permissions");
        ArgChecks.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 501) {
            if (hasPermission("android.permission.RECORD_AUDIO")) {
                // Reloads whenever the microphone permission is held after the dialog, even if
                // only another permission was asked for.
                webView.reload();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        CallState.ringing = true;
        if (webView == null) {
            ArgChecks.throwUninitialized("web");
            throw null;
        }
        webView.onResume();
        if (webView == null) {
            ArgChecks.throwUninitialized("web");
            throw null;
        }
        webView.resumeTimers();
        
        java.util.concurrent.ConcurrentHashMap.KeySetView activeNotifs = NotificationHelper.activeNotificationIds;
        // Each tracked id is cancelled with a null tag. The set is cleared even if cancelling
        // stopped partway with an exception.
        if (!activeNotifs.isEmpty()) {
            try {
                NotificationManagerWrapper notifierCompat = new NotificationManagerWrapper(this);
                java.util.Iterator it = activeNotifs.iterator();
                ArgChecks.checkNotNullValue(it, "iterator(...)");
                while (it.hasNext()) {
                    Object next = it.next();
                    ArgChecks.checkNotNull(next);
                    int id = ((Number) next).intValue();
                    notifierCompat.manager.cancel((String) null, id);
                }
            } catch (Exception e) {
            }
            activeNotifs.clear();
        }
        
        // Checked on every resume, so a login completed in the page is picked up the next time the
        // activity comes to the front.
        loadSidFromCookies();
        // On API 33 and later a back-invoked callback is registered through BackCallbackRegistrar.
        // A failure is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                android.window.OnBackInvokedDispatcher dispatcher = getOnBackInvokedDispatcher();
                BackInvokedHandler handler = new BackInvokedHandler(this);
                BackCallbackRegistrar.registerBackCallback(dispatcher, handler);
            } catch (Exception e) {
                Log.w("EGWeb", "registerBackCallback", e);
            }
        }
    }
}
