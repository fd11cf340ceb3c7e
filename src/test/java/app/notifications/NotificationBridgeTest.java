/*
 * Tests NotificationBridge through NativeBridge on a Robolectric MainActivity, using the shadow
 * alarm, notification and activity managers. Scheduling calls return at once and set their alarms
 * on NotificationBridge's own threads, so the tests poll with await. fireAlarms then delivers each
 * set alarm to AlarmReceiver with the app's process importance chosen, which decides whether a
 * notification is posted. Static Play services availability is changed only inside a try block and
 * always restored.
 */
package app.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.glera.mobilesdk.AlarmReceiver;
import com.glera.mobilesdk.MainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import gms.nativeBridge.NativeBridge;
import host.NativeEngineShadow;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationBridgeTest {
    /**
     * Set by start, and read by every helper that reaches a system service.
     */
    private MainActivity activity;

    private void start() {
        // setup runs onCreate, so NotificationBridge is initialised with AlarmReceiver and the app
        // name before any call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Waits, at most 5 s, for the work that NotificationBridge's own threads run. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 250 checks 20 ms apart give a limit of 5 s; the assertion after the loop fails if the
        // condition still does not hold.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(int tag) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Alarms are matched by the notifId extra of their saved intent; -1 stands for a
            // missing extra and matches no tag used here.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("notifId", -1) == tag) {
                return alarm;
            }
        }
        return null;
    }

    private static Intent intentOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    private void schedule(String function, String json) {
        // An async scheduling call replies with an empty object at once; its work finishes later.
        assertEquals("{}", NativeBridge.callAsync(function, json, 0));
    }

    /** Fires every set alarm with the app process at that importance. */
    private void fireAlarms(int importance) {
        // The receiver reads this single process entry, so its importance decides whether the app
        // counts as in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = importance;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        ShadowAlarmManager.ScheduledAlarm alarm;
        // Firing an alarm removes it from the scheduled list, so the loop ends once every alarm
        // has fired; later tests must schedule again to get new alarms.
        while ((alarm = alarms().peekNextScheduledAlarm()) != null) {
            alarms().fireAlarm(alarm);
        }
        // Main-looper work posted by the receivers runs before the caller checks notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initSetsAnAlarmForTheReceiverThatTheSameTagReplaces() throws Exception {
        start();
        long now = System.currentTimeMillis();
        // delay is in seconds: 60 becomes a trigger time 60,000 ms after now.
        schedule("notifications_init", "{\"text\":\"Energy is full\",\"title\":\"Energy\",\"delay\":60,\"tag\":7}");
        await(() -> alarm(7) != null);

        ShadowAlarmManager.ScheduledAlarm alarm = alarm(7);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The 5,000 ms tolerance allows for the time between reading now and scheduling on another
        // thread.
        assertEquals(now + 60_000, alarm.triggerAtTime, 5_000);
        Intent intent = intentOf(alarm);
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Energy is full", intent.getStringExtra("text"));
        assertEquals("Energy", intent.getStringExtra("title"));
        assertEquals(activity.getPackageName(), intent.getStringExtra("packageName"));

        schedule("notifications_init", "{\"text\":\"second\",\"title\":\"Two\",\"delay\":600,\"tag\":7}");
        // Waiting until the trigger time passes now plus 300,000 ms shows that the 600 s alarm has
        // replaced the 60 s one.
        await(() -> alarm(7) != null && alarm(7).triggerAtTime > now + 300_000);
        // Reusing tag 7 replaces the earlier alarm instead of adding a second one.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("second", intentOf(alarm(7)).getStringExtra("text"));
    }

    @Test
    public void arrayInitStopsAtAMalformedEntryAndTakesTheDefaultTitle() throws Exception {
        start();
        schedule("notifications_array_init", "{\"notifications\":["
                + "{\"text\":\"A gift\",\"title\":\"\",\"delay\":10,\"tag\":1},"
                + "{\"text\":\"Come back\",\"title\":\"Daily\",\"delay\":20,\"tag\":2},"
                + "{\"text\":\"no title\",\"delay\":30,\"tag\":3},"
                + "{\"text\":\"skipped\",\"title\":\"Late\",\"delay\":40,\"tag\":4}]}");
        // Entry three has no title, so scheduling stops there and entry four is never set.
        await(() -> alarms().getScheduledAlarms().size() == 2);
        // A short extra wait gives any later entry time to appear before the count is checked.
        Thread.sleep(200);

        assertEquals(2, alarms().getScheduledAlarms().size());
        // An empty title is replaced by the app_name string.
        assertEquals(activity.getString(com.glera.mobilesdk.R.string.app_name), intentOf(alarm(1)).getStringExtra("title"));
        assertEquals("Daily", intentOf(alarm(2)).getStringExtra("title"));
        assertNull(alarm(4));
    }

    @Test
    public void cancelRemovesTheAlarmAndThePostedNotification() throws Exception {
        start();
        String array = "{\"notifications\":[{\"text\":\"a\",\"title\":\"A\",\"delay\":10,\"tag\":1},"
                + "{\"text\":\"b\",\"title\":\"B\",\"delay\":20,\"tag\":2},{\"text\":\"c\",\"title\":\"C\",\"delay\":30,\"tag\":3}]}";
        schedule("notifications_array_init", array);
        await(() -> alarms().getScheduledAlarms().size() == 3);
        // IMPORTANCE_CACHED puts the app in the background, so all three notifications are posted.
        fireAlarms(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        assertEquals(3, notifications().size());
        // Firing removed the alarms, so the same array is scheduled again to have alarms to
        // cancel.
        schedule("notifications_array_init", array);
        await(() -> alarms().getScheduledAlarms().size() == 3);

        // A single cancel runs synchronously and removes both the alarm and the posted
        // notification for tag 1.
        assertEquals("{\"result\":{}}", NativeBridge.call("notifications_cancel", "{\"tag\":1}"));
        assertNull(alarm(1));
        assertNull(notifications().getNotification(1));
        schedule("notifications_array_cancel", "{\"notification_tags\":[2]}");
        // The array cancel is asynchronous, so the test waits for alarm 2 to go.
        await(() -> alarm(2) == null);

        assertNull(notifications().getNotification(2));
        // Tag 3 was in neither cancel, so its alarm and notification remain.
        assertNotNull(alarm(3));
        assertNotNull(notifications().getNotification(3));
    }

    @Test
    public void alarmPostsItsNotificationOnlyInTheBackground() throws Exception {
        start();
        String json = "{\"text\":\"Energy is full\",\"title\":\"Energy\",\"delay\":60,\"tag\":7}";
        schedule("notifications_init", json);
        await(() -> alarm(7) != null);
        // In the foreground the alarm fires but posts nothing.
        fireAlarms(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        assertEquals(0, notifications().size());

        // The fired alarm is gone, so it is scheduled again.
        schedule("notifications_init", json);
        await(() -> alarm(7) != null);
        fireAlarms(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Notification notification = notifications().getNotification(7);
        assertEquals("Energy", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Energy is full", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Each tag gets its own channel, named with the tag number.
        assertEquals("notification_channel_7", notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification starts MainActivity.
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void remoteAnswersTheTokenOrThatPlayServicesIsUnavailable() throws Exception {
        start();
        // The last argument is the callback id, under which the native side receives the reply.
        assertEquals("{}", NativeBridge.callAsync("notifications_remote", "{}", 1));
        // The token reply is posted on the main looper, so idling delivers callback 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeEngineShadow.callback("1").getString("token").length() > 0);

        // Availability is static, so it is restored in finally; otherwise the missing state would
        // leak into later tests.
        GoogleApiAvailability.availability = ConnectionResult.SERVICE_MISSING;
        try {
            NativeBridge.callAsync("notifications_remote", "{}", 2);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            GoogleApiAvailability.availability = ConnectionResult.SUCCESS;
        }
        // With Play services missing, callback 2 gets an error instead of a token.
        assertEquals("Play services is unavailable", NativeEngineShadow.callback("2").getString("error"));
    }

    @Test
    public void isEnabledIsFalseWhenNotificationsAreOffOrAChannelIsBlocked() {
        start();
        String enabled = "{\"result\":{\"isEnabled\":true}}";
        String disabled = "{\"result\":{\"isEnabled\":false}}";
        assertEquals(enabled, NativeBridge.call("notifications_is_enabled", "{}"));

        notifications().setNotificationsEnabled(false);
        // Turning notifications off for the app gives false.
        assertEquals(disabled, NativeBridge.call("notifications_is_enabled", "{}"));
        notifications().setNotificationsEnabled(true);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("open", "Open", NotificationManager.IMPORTANCE_HIGH));
        // A channel with high importance leaves the answer true.
        assertEquals(enabled, NativeBridge.call("notifications_is_enabled", "{}"));
        manager.createNotificationChannel(new NotificationChannel("blocked", "Blocked", NotificationManager.IMPORTANCE_NONE));
        // One channel at IMPORTANCE_NONE is enough to give false.
        assertEquals(disabled, NativeBridge.call("notifications_is_enabled", "{}"));
    }

    @Test
    public void openAppSettingsStartsTheNotificationSettingsOfThisApp() {
        start();
        assertEquals("{\"result\":{}}", NativeBridge.call("notifications_open_app_settings", "{}"));

        // The bridge starts the settings activity directly, and the shadow records that intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        // The package extra points the system settings at this app.
        assertEquals(activity.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
