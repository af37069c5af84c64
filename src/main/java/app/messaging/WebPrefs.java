/*
 * Wraps the private "eg_web" SharedPreferences, opened through the application context. It exposes
 * the raw sid and the backend origin.
 */
package app.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** SharedPreferences веб-слоя: сырой sid и origin бэкенда. */
public final class WebPrefs {

    public static final ServiceProvider provider = new ServiceProvider();

    public static volatile WebPrefs instance;

    public final SharedPreferences prefs;

    public WebPrefs(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences("eg_web", Context.MODE_PRIVATE);
    }

    @Nullable
    public final String getRawSid() {
        // Null until a sid has been stored.
        return prefs.getString("raw_sid", null);
    }

    @NonNull
    public final String getServerOrigin() {
        // Never returns null: both a missing key and a null result fall back to the built-in
        // default origin.
        String origin = prefs.getString("server_origin", "https://messenger.example");
        return origin != null ? origin : "https://messenger.example";
    }
}
