/*
 * Serves an asset HTML page to the WebView with the bridge shim script inlined just after the
 * first <head> tag. loadPage reads the page on every request and throws a failed read unchecked.
 * It reads the shim once and caches it, and sends the result with a no-store Cache-Control header.
 */
package app.messaging;

import android.util.Log;
import android.webkit.WebResourceResponse;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

import app.io.StreamUtils;
import ru.quameren.elephantgram.web.WebAppActivity;

/**
 * Отдаёт html-страницу из assets, вшив в <head> скрипт native-shim моста.
 * Шим кэшируется после первой успешной загрузки, сам html читается при
 * каждом запросе. Ответ отдаётся с заголовком no-store.
 */
public final class HtmlPageLoader {

    public final WebAppActivity activity;
    /**
     * Null until the shim asset is read; a failed read leaves it null, so every later request
     * retries the asset.
     */
    public volatile String shimScript;

    public HtmlPageLoader(WebAppActivity activity) {
        this.activity = activity;
    }

    @NonNull
    public final WebResourceResponse loadPage(@NonNull String asset) {
        String html;
        try (InputStream in = activity.getAssets().open(asset)) {
            html = new String(StreamUtils.readBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // ошибка чтения страницы пробрасывается без объявления в сигнатуре
            throw sneakyThrow(e);
        }

        String shim = this.shimScript;
        if (shim == null) {
            try (InputStream in = activity.getAssets()
                    .open("bridge/eg-native-shim.js")) {
                shim = new String(StreamUtils.readBytes(in), StandardCharsets.UTF_8);
            } catch (IOException e) {
                Log.e("EGWeb",
                        "шим моста не найден — уведомления и звонки не заработают", e);
                shim = null;
            }
            this.shimScript = shim;
        }
        if (shim != null) {
            // экранируем «</», чтобы тело шима не закрыло тег <script>
            String safe = shim.replace("</", "<\\/");
            String tag = "<script>\n" + safe + "\n</script>";
            // Only an exact lowercase "<head>" matches; "<HEAD>" or "<head lang=...>" fall through
            // to prepending the tag before the whole document.
            int head = html.indexOf("<head>");
            if (head >= 0) {
                String before = html.substring(0, head + "<head>".length());
                String after = html.substring(head + "<head>".length());
                // For example "<html><head><title>" becomes
                // "<html><head>\n<script>...</script><title>".
                html = before + "\n" + tag + after;
            } else {
                html = tag + html;
            }
        }

        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        return new WebResourceResponse("text/html; charset=utf-8", null, 200, "OK",
                cacheHeaders(), new ByteArrayInputStream(bytes));
    }

    @NonNull
    public static LinkedHashMap<String, String> cacheHeaders() {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>(2);
        headers.put("Cache-Control", "no-store");
        return headers;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
