/*
 * Posts a system notification when a scheduled broadcast arrives, unless the app's process is
 * currently in the foreground. onReceive reads the id, title, text and package name from the
 * intent extras, builds a launch intent for the app that carries the id, and on Android O and
 * later creates a separate channel for each id. Subclasses supply the small and large icon
 * resources and may return a custom layout. Runtime failures are caught and passed to g1_2.d
 * rather than propagating out of the receiver.
 */
package app.notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import io.sentry.android.core.g1_2;

import java.util.List;

abstract public class NotificationAlarmReceiver extends BroadcastReceiver {

    /**
     * Looks only at the first entry of getRunningAppProcesses and returns true when it is this
     * package with foreground importance. A null list is caught here as NullPointerException and
     * yields false.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isActivityFound = false;

        try {
            List<ActivityManager.RunningAppProcessInfo> services = am.getRunningAppProcesses();

            if (services.get(0).processName
                    .equalsIgnoreCase(context.getPackageName()) && services.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isActivityFound = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            isActivityFound = false;
        }

        return isActivityFound;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // While the app is visible the broadcast is consumed and nothing is posted.
            if (isAppInForeground(context)) {
                return;
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder;

            Bundle bundle = intent.getExtras();

            // Bundle.getInt returns 0 when the extra is absent, so a missing id posts under id 0.
            int id = bundle.getInt("notifId");
            String text = bundle.getString("text");
            String title = bundle.getString("title");
            String remotePackage = bundle.getString("packageName");

            Intent mIntentLauncher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            mIntentLauncher.putExtra("notifId", id);

            mIntentLauncher.setPackage(null);
            mIntentLauncher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                    getLargeIconRes());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Each id gets its own channel: for example, id 7 uses "notification_channel_7",
                // and the title becomes the channel name shown in system settings.
                String channelId = "notification_channel_" + id;
                NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.enableVibration(true);
                manager.createNotificationChannel(channel);
                builder = new Notification.Builder(context, channelId);
            } else {
                //noinspection deprecation
                builder = new Notification.Builder(context);
            }


            // The request code is the notification id, so each notification has its own
            // PendingIntent. FLAG_ONE_SHOT lets it fire only once, and FLAG_IMMUTABLE is added
            // above API 22.
            PendingIntent pending = PendingIntent.getActivity(context, id,
                    mIntentLauncher,
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                            ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);

            builder.setContentTitle(title)
                    .setContentText(text)
                    .setLargeIcon(icon)
                    .setSmallIcon(getSmallIconRes())
                    .setContentIntent(pending)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setDefaults(Notification.DEFAULT_LIGHTS
                            | Notification.DEFAULT_SOUND
                            | Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true);

            // The default hook returns null, which keeps the builder's standard layout.
            RemoteViews contentView = buildRemoteViews(remotePackage, title, text);
            if (contentView != null) {
                builder.setContent(contentView);
            }

            Notification notification = builder.build();

            // Hide the notification after its selected
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // Posting again with an id already shown replaces that notification instead of adding
            // a second one.
            manager.notify(id, notification);
            Log.i("AlarmReceiver", "notification sended: " + title + " " + text);

        } catch (RuntimeException e) {
            String error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            g1_2.d("AlarmReceiver", error);
        }
    }

    /**
     * Subclass hook for a custom collapsed layout. Returning null leaves the standard title and
     * text layout in place.
     */
    protected RemoteViews buildRemoteViews(String packageName, String title, String text) {
        return null;
    }

    /**
     * This resource is decoded into a Bitmap on every broadcast and used as the large icon.
     */
    abstract protected int getLargeIconRes();

    abstract protected int getSmallIconRes();
}
