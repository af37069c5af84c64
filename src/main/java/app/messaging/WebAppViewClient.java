/*
 * Connects the activity's WebView to the bundled assets and the configured server origin. Requests
 * to the origin whose path is an exact asset path or starts with a known prefix are answered from
 * the www assets, and index pages go through the HTML page loader. Everything else, including
 * uploads and paths containing .., goes to the network. Navigation away from the origin is handed
 * to an external app, and each finished page triggers a reload of the session id from cookies.
 */
package app.messaging;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.Iterator;

import ru.quameren.elephantgram.web.WebAppActivity;
import text.StringUtils;

public final class WebAppViewClient extends WebViewClient {
    public final WebAppActivity activity;

    public WebAppViewClient(WebAppActivity webAppActivity) {
        this.activity = webAppActivity;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String str) {
        super.onPageFinished(webView, str);
        this.activity.loadSidFromCookies();
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        // Only main-frame failures are logged; subresource errors are ignored.
        if (webResourceRequest != null && webResourceRequest.isForMainFrame()) {
            Log.w("EGWeb", "не удалось загрузить приложение: " + (webResourceError != null ? webResourceError.getDescription() : null));
        }
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        String assetPath;
        if (webResourceRequest == null) {
            return null;
        }
        Uri url = webResourceRequest.getUrl();
        if (url == null) {
            return null;
        }
        String string = url.toString();
        if (string == null) {
            return null;
        }
        WebAppActivity webAppActivity = this.activity;
        HtmlPageLoader htmlPageLoader = webAppActivity.helper;
        String serverOrigin = WebPrefs.provider.getWebPrefs(webAppActivity).getServerOrigin();
        // Trailing slashes are removed, so an origin stored with or without a trailing slash
        // matches the same requests.
        String prefix = StringUtils.trimEnd(serverOrigin, '/');
        // path of a request to the server origin, without query and fragment
        String str = null;
        if (string.startsWith(prefix)) {
            String strSubstring = string.substring(prefix.length());
            // The rest of the URL must be empty or start with /, ? or #. For example, an origin
            // ending in :80 does not match a URL with port :8080, because the remainder starts
            // with 8.
            if (strSubstring.length() <= 0 || strSubstring.charAt(0) == '/' || strSubstring.charAt(0) == '?' || strSubstring.charAt(0) == '#') {
                String strSubstringBefore = StringUtils.substringBefore(StringUtils.substringBefore(strSubstring, '?'), '#');
                // Query and fragment are cut off, and an empty path becomes /. For example, ?a=1
                // right after the origin yields /.
                str = strSubstringBefore.length() == 0 ? "/" : strSubstringBefore;
            }
        }
        // Paths containing .. or under /uploads/ are never served from assets.
        if (str == null || StringUtils.indexOf(str, "..", 0, false) >= 0 || str.startsWith("/uploads/")) {
            assetPath = null;
        } else if (WebAssets.exactPaths.contains(str)) {
            // An exact match of / maps to www/index.html; any other exact path /x maps to www/x.
            assetPath = str.equals("/") ? "www/index.html" : "www".concat(str);
        } else {
            Iterator it = WebAssets.prefixes.iterator();
            while (true) {
                if (!it.hasNext()) {
                    assetPath = null;
                    break;
                }
                String str2 = (String) it.next();
                // The first matching prefix wins, and the asset path is www plus the full request
                // path.
                if (str.startsWith(str2)) {
                    assetPath = "www".concat(str);
                    break;
                }
            }
        }
        if (assetPath == null) {
            return null;
        }
        try {
            // Any asset path ending in index.html goes through the page loader, not only the root
            // page.
            if (assetPath.endsWith("index.html")) {
                return htmlPageLoader.loadPage(assetPath);
            }
            // Other assets stream from the app assets with a type from WebAssets.mimeType and the
            // loader's cache headers. A missing file throws IOException and falls through to the
            // network.
            return new WebResourceResponse(WebAssets.mimeType(assetPath), null, 200, "OK", HtmlPageLoader.cacheHeaders(), htmlPageLoader.activity.getAssets().open(assetPath));
        } catch (IOException e) {
            Log.d("EGWeb", "asset miss: ".concat(assetPath), e);
            // Returning null lets the WebView load the request normally.
            return null;
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        if (webResourceRequest != null) {
            Uri url = webResourceRequest.getUrl();
            String string = url != null ? url.toString() : null;
            String origin = StringUtils.trimEnd(WebPrefs.provider.getWebPrefs(this.activity).getServerOrigin(), '/');
            // links outside the server origin open in an external app; the origin has to end where
            // the link's host and port do
            if (string != null && !(string.startsWith(origin) && (string.length() == origin.length() || "/?#".indexOf(string.charAt(origin.length())) >= 0))) {
                try {
                    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(string)));
                } catch (Exception unused) {
                }
                // Returning true keeps the WebView from loading the external link, even when no
                // app could open it.
                return true;
            }
        }
        // Same-origin links, and requests without a URL, load inside the WebView.
        return false;
    }
}
