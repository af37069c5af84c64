package audio;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/** API 31+: routes call audio to the given device. */
public final class AudioCompat {

    private AudioCompat() {
    }

    public static void setCommunicationDevice(AudioManager audio, AudioDeviceInfo device) {
        audio.setCommunicationDevice(device);
    }
}
