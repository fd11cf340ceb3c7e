// Stand-in for androidx.core's NotificationManagerCompat (served only as an AAR): hands on to NotificationManager.
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class NotificationManagerCompat {
    private final NotificationManager notificationManager;

    private NotificationManagerCompat(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /**
     * Below API 24 this always gives true, unlike androidx, which checks the notification app-op
     * on API 19 to 23.
     */
    public boolean areNotificationsEnabled() {
        // Before API 24 the framework has no public query, and notifications count as enabled.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.areNotificationsEnabled();
    }
}
