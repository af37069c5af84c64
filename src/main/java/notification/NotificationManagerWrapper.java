/*
 * Looks up the NotificationManager once, at construction, and posts notifications by id.
 */
package notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** The system's NotificationManager for a context. */
public final class NotificationManagerWrapper {
    public final NotificationManager manager;

    public NotificationManagerWrapper(Context context) {
        this.manager = context.getSystemService(NotificationManager.class);
    }

    public void notify(int id, Notification notification) {
        // With a null tag the id alone identifies the notification, so posting the same id again
        // replaces it.
        manager.notify(null, id, notification);
    }
}
