package app.compat;

import android.media.Ringtone;

/** API 28+: the call ringtone loops until it is stopped. */
public final class RingtoneCompat {

    private RingtoneCompat() {
    }

    public static void configure(Ringtone ringtone) {
        ringtone.setLooping(true);
    }
}
