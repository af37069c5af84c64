/*
 * Tests WebAppActivity on its own under Robolectric, with no server behind it. launch() hands it
 * an origin padded with spaces and extra slashes. The tests then check the stored origin, the page
 * load, the JS bridge and the first permission request. They also check the order in which back is
 * handled, full-screen media, the file chooser and the granting of capture devices. Finally they
 * check which URLs the WebViewClient serves from bundled files, which it leaves to the network and
 * which it opens outside the app.
 */
package ru.quameren.elephantgram.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.io.StreamUtils;
import app.messaging.WebPrefs;
import testing.AppState;

@RunWith(RobolectricTestRunner.class)
public class WebAppActivityTest {

    @After
    public void tearDown() {
        AppState.reset();
    }

    private static WebAppActivity launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebAppActivity.class)
                .putExtra("server", "  http://127.0.0.1:8080// ");
        return Robolectric.buildActivity(WebAppActivity.class, intent).setup().get();
    }

    @Test
    public void launchStoresOriginLoadsPageAndAsksPermissions() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The channels exist before any activity is launched, so they are created when the
        // application starts.
        assertEquals(3, nm.getNotificationChannels().size());
        // CAMERA is granted beforehand, so the launch request, code 501, asks only for
        // notifications and audio.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebAppActivity activity = launch();
        assertEquals("http://127.0.0.1:8080", WebPrefs.provider.getWebPrefs(activity).getServerOrigin());
        // The trimmed origin is loaded with a single trailing slash.
        assertEquals("http://127.0.0.1:8080/", shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("EGNative"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(501, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(asked.requestedPermissions));
    }

    @Test
    public void backHidesCustomViewThenGoesBackThenAsksThePage() {
        WebAppActivity activity = launch();
        // An array so that the lambda can record the callback being run.
        boolean[] hidden = new boolean[1];
        activity.chromeClient.onShowCustomView(new View(activity), () -> hidden[0] = true);
        // With a custom view showing, back only hides it and runs its callback.
        activity.handleBack();
        assertTrue(hidden[0]);
        assertNull(activity.customView);

        shadowOf(activity.webView).setCanGoBack(true);
        // Without a custom view, back goes through WebView history when there is any.
        activity.handleBack();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.handleBack();
        ValueCallback<String> page = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        // With no history, the page is asked via JavaScript: "true" means the page handled back,
        // and "false" finishes the activity.
        page.onReceiveValue("true");
        assertFalse(activity.isFinishing());
        page.onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageMediaCustomViewFileChooserAndCapturePermissions() {
        WebAppActivity activity = launch();
        View video = new View(activity);
        WebChromeClient.CustomViewCallback none = () -> { };
        activity.chromeClient.onShowCustomView(video, none);
        // Full-screen media replaces the WebView in rootLayout, and hiding it restores the WebView
        // and detaches the view.
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(activity.rootLayout, video.getParent());
        activity.chromeClient.onHideCustomView();
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertNull(video.getParent());

        // The platform parses a picked file with the WebView's provider, which the host lacks:
        // a cancelled pick is handed to the page as null.
        List<Object> handed = new java.util.ArrayList<>();
        // Returning true claims the chooser, which is started with request code 502.
        assertTrue(activity.chromeClient.onShowFileChooser(activity.webView, handed::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(502, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList((Object) null), handed);
        // The callback is cleared after one answer, so a later chooser starts fresh.
        assertNull(activity.filePathCallback);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FakeRequest both = new FakeRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Camera is granted but RECORD_AUDIO is not, so a request for both gets only video.
        activity.chromeClient.onPermissionRequest(both);
        assertEquals(Arrays.asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), both.granted);
        FakeRequest audio = new FakeRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        activity.chromeClient.onPermissionRequest(audio);
        // A request whose only resource lacks a granted permission is denied as a whole rather
        // than granted empty.
        assertTrue(audio.denied);
    }

    @Test
    public void bundledPageServedWithShimOtherPathsFromNetwork() throws Exception {
        WebAppActivity activity = launch();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // The root path with any query is answered from the bundled page, which has a script
        // injected at the top of head.
        WebResourceResponse page = client.shouldInterceptRequest(activity.webView, get("http://127.0.0.1:8080/?v=2"));
        String html = new String(StreamUtils.readBytes(page.getData()), StandardCharsets.UTF_8);
        assertTrue(html, html.startsWith("<!DOCTYPE html>\n<html lang=\"ru\">\n<head>\n<script>\n// Joins the page"));
        // no-store keeps the WebView from caching the bundled page.
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertEquals("text/css", client.shouldInterceptRequest(activity.webView, get("http://127.0.0.1:8080/css/app.css")).getMimeType());
        for (String url : new String[] { "http://127.0.0.1:8080/css/../index.html", "http://127.0.0.1:8080/uploads/a.css",
                "http://127.0.0.1:8080/api/me", "http://127.0.0.1:80801/", "https://other.example/" }) {
            assertNull(url, client.shouldInterceptRequest(activity.webView, get(url)));
        }
        // Same-origin navigation stays in the WebView, while any other origin is handed to an
        // ACTION_VIEW activity.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, get("http://127.0.0.1:8080/chat/5")));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, get("https://other.example/a")));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://other.example/a", external.getDataString());
        // The port is compared as a whole, so 80801 counts as a foreign origin.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, get("http://127.0.0.1:80801/")));
    }

    private static WebResourceRequest get(String url) {
        // A bare main-frame GET with no headers, enough for the client's URL checks.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The page's request for capture devices, as the WebView hands it in. */
    private static final class FakeRequest extends PermissionRequest {
        final String[] resources;
        /**
         * Stays null until grant is called.
         */
        List<String> granted;
        boolean denied;

        FakeRequest(String... resources) {
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse("http://127.0.0.1:8080");
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] granted) {
            this.granted = Arrays.asList(granted);
        }

        @Override
        public void deny() {
            denied = true;
        }
    }
}
