/*
 * Plays the incoming-call ringtone and vibration and later tears down call audio. The constructor
 * builds a transient-gain focus request for voice communication. startAlerting starts the ringtone
 * and a looping vibration only while no ringtone is held. stopAlerting stops both and clears the
 * ringtone, so a later startAlerting starts over. releaseAudio resets the audio routing and mode,
 * gives up focus, clears the active flag and releases any held wake lock.
 */
package app.messaging;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.compat.RingtoneCompat;

/**
 * Рингтон и вибрация входящего звонка; сброс аудиорежима связи, аудиофокуса и WakeLock.
 */
public final class AlertPlayer {

    public static final ServiceProvider provider = new ServiceProvider();

    /**
     * Set once by ServiceProvider.getAlertPlayer under double-checked locking; volatile so other
     * threads see the fully built object.
     */
    public static volatile AlertPlayer instance;

    @Nullable
    public final AudioFocusRequest focusRequest;

    @NonNull
    public final Context appContext;

    @Nullable
    public final AudioManager audioManager;

    @Nullable
    public Ringtone ringtone;

    @Nullable
    public Vibrator vibrator;

    @Nullable
    public PowerManager.WakeLock wakeLock;

    public boolean active = false;

    public AlertPlayer(Context context) {
        this.appContext = context.getApplicationContext();
        this.audioManager = appContext.getSystemService(AudioManager.class);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // Transient gain with voice-communication attributes; releaseAudio abandons it with this
        // same object, so it must not be rebuilt.
        this.focusRequest = new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setWillPauseWhenDucked(false)
                .build();
    }

    /**
     * Сбрасывает устройство связи, громкую связь и режим аудио, отдаёт аудиофокус
     * и отпускает WakeLock.
     */
    public final void releaseAudio() {
        AudioManager am = audioManager;
        try {
            // clearCommunicationDevice exists only from API 31, so older devices skip straight to
            // the speakerphone and mode reset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am != null) {
                am.clearCommunicationDevice();
            }
            if (am != null) am.setSpeakerphoneOn(false);
            if (am != null) am.setMode(AudioManager.MODE_NORMAL);
            AudioFocusRequest focus = focusRequest;
            if (focus != null && am != null) {
                am.abandonAudioFocusRequest(focus);
            }
        } catch (Exception e) {
            // ignore
        }
        // Runs even if an audio call above threw, so the flag is cleared and the wake lock
        // released whatever the audio state.
        active = false;
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            // ignore
        }
        // Cleared even when release threw, so the next holder starts from a fresh lock.
        wakeLock = null;
    }

    public final void startAlerting() {
        Context context = appContext;
        // Repeated calls while ringing do nothing, so neither sound nor vibration stacks;
        // vibration is inside this guard too.
        if (ringtone == null) {
            try {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                // Fallback to the default notification sound when no ringtone is set.
                if (uri == null) {
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                Ringtone rt = RingtoneManager.getRingtone(context, uri);
                if (rt != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        RingtoneCompat.configure(rt);
                    }
                    rt.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    rt.play();
                }
                // If getRingtone returned null this stays null, so the next startAlerting tries
                // again.
                ringtone = rt;
            } catch (Exception e) {
                ringtone = null;
            }
            try {
                Vibrator vibe = context.getSystemService(Vibrator.class);
                if (vibe != null) {
                    this.vibrator = vibe;
                    if (vibe.hasVibrator()) {
                        // Timings alternate off and on: 0 ms off, 900 ms on, 1100 ms off, and
                        // repeat index 0 loops from the start, giving a 2000 ms cycle until
                        // stopAlerting cancels it.
                        vibe.vibrate(VibrationEffect.createWaveform(
                                new long[]{0L, 900L, 1100L}, 0));
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public final void stopAlerting() {
        try {
            Ringtone rt = ringtone;
            if (rt != null) rt.stop();
        } catch (Exception e) {
            // ignore
        }
        // Cleared after stop so the guard in startAlerting lets the next call ring again.
        ringtone = null;
        try {
            Vibrator vibe = vibrator;
            if (vibe != null) vibe.cancel();
        } catch (Exception e) {
            // ignore
        }
    }

}
