// Stand-in for the game's native engine: launches MainActivity under Robolectric and sends each
// line of a calls file (-Dcalls=FILE, default stubs/host/calls.txt) to NativeBridge, as the engine
// would. "NAME JSON" goes to call, "async NAME JSON" to callAsync with a fresh id; blank lines and
// lines starting with # are skipped. Each reply is printed as "NAME -> JSON"; callbacks and events
// are printed by NativeEngineShadow. What the system does besides the engine has its own lines:
// "pause" and "resume" (the app leaves and comes back to the foreground), "intent URI" (the app is
// opened again with that link), "alarms" (every alarm that is set goes off; each notification then
// posted is printed), "network on" and "network off" (the active network comes up or is lost).
// Run: mvn -q test -Dtest=GameHost -Dcalls=FILE
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.glera.mobilesdk.MainActivity;

import gms.nativeBridge.NativeBridge;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class GameHost {

    @Test
    public void run() throws Exception {
        // As on a device, the package has install source info (installed by adb: no store).
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idle();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/host/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("pause")) {
                controller.pause();
                setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
            } else if (line.equals("resume")) {
                setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                controller.resume();
            } else if (line.startsWith("intent ")) {
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring("intent ".length()).trim())));
            } else if (line.equals("alarms")) {
                fireAlarms();
            } else if (line.startsWith("network ")) {
                network(line.endsWith("on"));
            } else {
                send(line);
            }
            // Lets background work that the line started finish, then runs what it posted.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private int callbackId = 0;

    private void send(String line) {
        boolean async = line.startsWith("async ");
        if (async) {
            line = line.substring("async ".length()).trim();
        }
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String params = space < 0 ? "{}" : line.substring(space + 1).trim();
        String reply = async
                ? NativeBridge.callAsync(name, params, ++callbackId)
                : NativeBridge.call(name, params);
        System.out.println(name + " -> " + reply);
    }

    private static void setImportance(int importance) {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        process.importance = importance;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** What the system tells each registered network callback when the active network comes up or goes. */
    private static void network(boolean available) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = manager.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            if (available) {
                callback.onAvailable(active);
            } else {
                callback.onLost(active);
            }
        }
    }

    private static void fireAlarms() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.peekNextScheduledAlarm()) != null) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            System.out.println("notification " + posted.getId() + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
