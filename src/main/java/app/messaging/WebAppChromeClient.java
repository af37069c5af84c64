/*
 * Handles WebView browser callbacks for the hosting activity, whose fields it reads and writes
 * directly. Full-screen content swaps the WebView for a custom view in the root layout, and
 * onHideCustomView swaps them back. A page's camera or microphone request is granted only when the
 * app itself already holds that Android permission. File picks open a chooser activity with
 * request code 502, and the pending WebView callback is kept in the activity's filePathCallback
 * until it is answered.
 */
package app.messaging;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import ru.quameren.elephantgram.web.WebAppActivity;

/** Кастомное окно, выбор файлов, разрешения камеры/микрофона для WebView. */
public final class WebAppChromeClient extends WebChromeClient {

    public final WebAppActivity activity;

    public WebAppChromeClient(WebAppActivity activity) { this.activity = activity; }

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        Log.d("EGWeb", "[js] " + (cm != null ? cm.message() : null) + " @" + (cm != null ? cm.lineNumber() : null));
        // Returning true marks the message as handled by this client.
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback cb) {
        // Only one custom view is shown at a time: a second request is dismissed at once through
        // its own callback, and the current view stays in place.
        if (activity.customView != null) { if (cb != null) cb.onCustomViewHidden(); return; }
        activity.customView = view; activity.customViewCallback = cb;
        // The custom view fills the root layout while the WebView is hidden.
        if (view != null) activity.rootLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The WebView is hidden rather than removed, so onHideCustomView can bring it back with
        // its page intact.
        activity.webView.setVisibility(View.GONE);
    }

    @Override
    public void onHideCustomView() {
        if (activity.customView != null) activity.rootLayout.removeView(activity.customView);
        activity.customView = null;
        // Exceptions from the callback are swallowed, so the callback field is still cleared and
        // the WebView is made visible again.
        try { if (activity.customViewCallback != null) activity.customViewCallback.onCustomViewHidden(); } catch (Exception ignored) { }
        activity.customViewCallback = null;
        activity.webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPermissionRequest(PermissionRequest req) {
        if (req == null) return;
        List<String> grants = new ArrayList<>();
        // Each requested resource is checked on its own, and the request is answered once with the
        // collected subset.
        for (String r : req.getResources()) {
            if (r == null) continue;
            switch (r) {
                case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                    if (activity.hasPermission(Manifest.permission.CAMERA)) grants.add(r);      // only if granted
                    break;
                case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                    if (activity.hasPermission(Manifest.permission.RECORD_AUDIO)) grants.add(r);
                    break;
                case PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID:
                    // Protected media IDs are granted without any permission check.
                    grants.add(r);
                    break;
                default:
                    break; // deny others
            }
        }
        try {
            // An empty list is answered with deny() rather than an empty grant().
            if (grants.isEmpty()) req.deny(); else req.grant(grants.toArray(new String[0]));
        } catch (Exception e) { Log.w("EGWeb", "onPermissionRequest", e); }
    }

    @Override
    public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        // An earlier pending callback is answered with null (no file) before it is replaced, so it
        // is not left waiting.
        if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = filePathCallback;
        try {
            Intent ci = (params != null) ? params.createIntent() : null;
            // When the params give no intent, a generic picker for openable content of any MIME
            // type is used.
            if (ci == null) {
                ci = new Intent(Intent.ACTION_GET_CONTENT);
                ci.setType("*/*");
                ci.addCategory(Intent.CATEGORY_OPENABLE);
            }
            activity.startActivityForResult(Intent.createChooser(ci, "Выбрать файл"), 502);
            return true;
        } catch (Exception e) {
            Log.w("EGWeb", "onShowFileChooser", e);
            // Returning false tells WebView that this callback will not be invoked, so the stored
            // reference is dropped.
            activity.filePathCallback = null;
            return false;
        }
    }
}
