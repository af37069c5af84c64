/*
 * Collects a notification's parts in public fields and passes them to Notification.Builder when
 * build is called. The embedded notification object carries only the icon, the defaults and the
 * flags. Callers set the fields, flags, style and actions first, and build then copies them all.
 * The flags collected here are added to the built result, on top of those the platform builder set
 * itself.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;

/**
 * Collects a notification's parts in fields and builds it with the platform's builder. The icon,
 * defaults and flags are set on notification.
 */
public final class NotificationBuilder {
    public final Context context;
    public final String channelId;
    public final Notification notification = new Notification();
    public final ArrayList<Notification.Action> actions = new ArrayList<>();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public PendingIntent fullScreenIntent;
    public int priority;
    public String category;
    public boolean silent;
    public Notification.Style style;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Texts longer than 5120 characters are cut. */
    public static CharSequence limitLength(CharSequence text) {
        // Null passes through unchanged. A 6000-character text comes back as its first 5120
        // characters.
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void setFlag(int flag, boolean on) {
        // Touches only the given bits. For example, flags 0b0010 with setFlag(0b0100, true) gives
        // 0b0110, and setFlag(0b0010, false) then gives 0b0100.
        notification.flags = on ? notification.flags | flag : notification.flags & ~flag;
    }

    public void setStyle(Notification.Style style) {
        this.style = style;
    }

    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setPriority(priority)
                .setCategory(category)
                .setDefaults(notification.defaults)
                .setStyle(style);
        if (fullScreenIntent != null) {
            // The heads-up argument is true only when FLAG_HIGH_PRIORITY was set through setFlag.
            builder.setFullScreenIntent(fullScreenIntent, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0);
        }
        // setSilent exists only from API 31 (S); on older versions the silent field has no effect
        // here.
        if (silent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setSilent(true);
        }
        for (Notification.Action action : actions) {
            builder.addAction(action);
        }
        Notification built = builder.build();
        // The flags are combined with OR, so the collected flags are added but the builder's own
        // flags are never cleared.
        built.flags |= notification.flags;
        return built;
    }
}
