/*
 * Exposes notification scheduling, cancellation, push-token lookup and permission checks to native
 * code through NativeBridge. initialize must run first. It stores the receiver class and the
 * default title, records the context's class so that later calls can obtain a Context by invoking
 * that class's static getContext method reflectively, and registers every handler under a string
 * name. Scheduling wraps the title, text and id in a broadcast PendingIntent keyed by the
 * notification id and hands it to AlarmManager. Cancelling rebuilds a matching PendingIntent for
 * the same id. The scheduling and array-cancel handlers run on a shared thread pool and do not
 * invoke their callbacks.
 */
package app.notifications;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.installations.FirebaseInstallations;

import gms.nativeBridge.NativeBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationBridge {

    /**
     * Set at initialize only when a specific package is installed. On API 33 and later,
     * scheduleNotification may turn it off, and once false it is never re-enabled.
     */
    private static boolean exactAlarmsEnabled = false;
    private static Class<? extends BroadcastReceiver> receiverClass = null;
    /**
     * Class whose static no-argument getContext() supplies the Context for every call after
     * initialize. It is null until initialize runs.
     */
    private static Class<?> contextClass = null;
    private static String defaultTitle;
    /**
     * Five threads are shared by all async handlers, so work from separate native calls may run
     * concurrently and in no fixed order.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * Must be called before native code uses any of the registered names. Names registered as
     * async receive a callback, while the others return a JSONObject directly.
     */
    public static void initialize(Context context, Class<? extends BroadcastReceiver> receiverClass, String defaultTitle) {
        contextClass = context.getClass();
        NotificationBridge.receiverClass = receiverClass;
        NotificationBridge.defaultTitle = defaultTitle;
        exactAlarmsEnabled = isMiuiPowerKeeperPresent(context);
        NativeBridge.registerAsyncFunction("notifications_init", NotificationBridge::scheduleAsync);
        NativeBridge.registerAsyncFunction("notifications_array_init", NotificationBridge::scheduleArrayAsync);
        NativeBridge.registerFunction("notifications_cancel", NotificationBridge::cancelNotificationFromJson);
        NativeBridge.registerAsyncFunction("notifications_array_cancel", NotificationBridge::cancelArrayAsync);
        NativeBridge.registerAsyncFunction("notifications_remote", NotificationBridge::getRemoteToken);
        NativeBridge.registerFunction("notifications_is_enabled", NotificationBridge::getEnabledStatus);
        NativeBridge.registerFunction("notifications_open_app_settings", NotificationBridge::openAppSettings);
    }

    /**
     * Expects the keys text, title, delay (in seconds) and tag, where tag is used as the
     * notification id. A missing or mistyped key logs the error and schedules nothing.
     */
    private static void scheduleNotificationFromJson(JSONObject json) {
        try {
            String text = json.getString("text");
            String title = json.getString("title");
            int delay = json.getInt("delay");
            int tag = json.getInt("tag");
            scheduleNotification(title, text, delay, tag);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    private static void scheduleAsync(JSONObject jsonObject, NativeBridge.NativeFunctionCallback callback) {
        executor.submit(() -> {
            scheduleNotificationFromJson(jsonObject);
        });
    }

    /**
     * A JSONException at element i stops the loop. Elements before i stay scheduled, and element i
     * and those after it are skipped.
     */
    private static void scheduleArrayFromJson(JSONObject jsonObject) {
        try {
            JSONArray notifications = jsonObject.getJSONArray("notifications");
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject ntf = notifications.getJSONObject(i);
                String text = ntf.getString("text");
                String title = ntf.getString("title");
                int delay = ntf.getInt("delay");
                int tag = ntf.getInt("tag");
                scheduleNotification(title, text, delay, tag);
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    private static void scheduleArrayAsync(JSONObject jsonObject, NativeBridge.NativeFunctionCallback callback) {
        executor.submit(() -> {
            scheduleArrayFromJson(jsonObject);
        });
    }

    /**
     * Runs synchronously and returns an empty object whether or not the tag could be read.
     */
    private static JSONObject cancelNotificationFromJson(JSONObject json) {
        try {
            int tag = json.getInt("tag");
            cancelNotification(tag);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        return new JSONObject();
    }

    /**
     * As with scheduling arrays, a bad entry stops the loop, leaving earlier tags cancelled and
     * later ones untouched.
     */
    private static void cancelArrayFromJson(JSONObject jsonObject) {
        try {
            JSONArray tags = jsonObject.getJSONArray("notification_tags");
            for (int i = 0; i < tags.length(); i++) {
                cancelNotification(tags.getInt(i));
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    private static void cancelArrayAsync(JSONObject jsonObject, NativeBridge.NativeFunctionCallback callback) {
        executor.submit(() -> {
            cancelArrayFromJson(jsonObject);
        });
    }

    public interface TokenCallback<T> {
        void onComplete(@NonNull T value);
    }

    /**
     * getToken(false) does not force a refresh, so a cached token may be returned. A failed task
     * or a null result is reported as an empty string, which callers must treat as failure.
     */
    public static void fetchFirebaseToken(@NonNull TokenCallback<String> callback) {
        FirebaseInstallations.getInstance()
                .getToken(false)
                .addOnCompleteListener((task) -> {
                    if (!task.isSuccessful() || task.getResult() == null) {
                        callback.onComplete("");
                        return;
                    }
                    String token = task.getResult().getToken();
                    callback.onComplete(token);
                });
    }

    /**
     * Sends {"token": ...} or, for an empty token, {"error": ...}. The callback is invoked even if
     * put threw, in which case it receives an empty object.
     */
    private static void sendToken(NativeBridge.NativeFunctionCallback callback, String token) {
        JSONObject json = new JSONObject();
        try {
            if (!token.isEmpty()) {
                json.put("token", token);
            } else {
                json.put("error", "Can't get token");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        callback.call(json);
    }

    /**
     * When Play services are available, the callback runs later from the Firebase completion
     * listener rather than on this call's thread.
     */
    private static void getRemoteToken(JSONObject jsonObject, NativeBridge.NativeFunctionCallback callback) {
        if (isPlayServicesAvailable()) {
            fetchFirebaseToken((token) -> sendToken(callback, token));
        } else {
            try {
                JSONObject errorJson = new JSONObject();
                errorJson.put("error", "Play services is unavailable");
                callback.call(errorJson);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Returns {"isEnabled": true|false}. Any failure inside areNotificationsEnabled reads as
     * false.
     */
    private static JSONObject getEnabledStatus(JSONObject jsonObject) {
        JSONObject enabledJson = new JSONObject();

        boolean enabled = areNotificationsEnabled();
        try {
            enabledJson.put("isEnabled", enabled);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return enabledJson;
    }
    /**
     * Any exception, including failure to obtain a context, is reported as unavailable.
     */
    public static boolean isPlayServicesAvailable() {
        boolean result = false;
        try {
            Context context = getAppContext();
            int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            result = (playServicesStatus == ConnectionResult.SUCCESS);
        } catch (Exception ignore) {

        }
        return result;
    }

    /**
     * invoke(null) works only if getContext is static and takes no parameters. Otherwise
     * reflection throws one of the declared exceptions.
     */
    private static Context getAppContext() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        Method m = contextClass.getMethod("getContext");
        return (Context) m.invoke(null);
    }

    /**
     * The presence of this fixed package name is the only thing that turns on exact alarms at
     * startup.
     */
    private static boolean isMiuiPowerKeeperPresent(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.miui.powerkeeper", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) { }
        return false;
    }

    /**
     * Schedules a notification after the given <code>delay</code>.
     *
     * @param title          The notification's title
     * @param text           The notification's text
     * @param delayInSeconds Time from now to start the alarm at (in seconds)
     * @param notifId        The notification's id (must be unique)
     */
    @SuppressLint("MissingPermission")
    public static void scheduleNotification(String title, String text, int delayInSeconds, int notifId) {
        Context context;
        try {
            // If the context cannot be obtained, the method returns without scheduling anything.
            context = getAppContext();
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
            return;
        }

        Intent intent = new Intent(context, receiverClass);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The trigger time is the current time plus the delay. For example, a delay of 60 at wall
        // time T gives T + 60000 ms. A zero or negative delay yields a time already past, which
        // AlarmManager delivers promptly.
        calendar.add(Calendar.SECOND, delayInSeconds);

        // Add the notificationId, for receiveing the prop on the broadcastreceiver
        intent.putExtra("text", text);
        String customTitle;
        // A null or empty title falls back to the default title given to initialize.
        if (title != null && !title.isEmpty()) {
            customTitle = title;
        } else {
            customTitle = defaultTitle;
        }
        intent.putExtra("title", customTitle);
        intent.putExtra("notifId", notifId);
        // The receiver reads this as the package name passed to its layout hook.
        intent.putExtra("packageName", context.getPackageName());

        int flags = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // The PendingIntent is keyed by notifId with FLAG_UPDATE_CURRENT. Scheduling the same id
        // again updates the extras, and AlarmManager replaces the earlier alarm for that equal
        // PendingIntent rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifId,
                intent, flags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // On API 33 and later, exact alarms need the app to be allowed to schedule them. The check
        // runs only while the flag is still true, so it can switch exact alarms off but never back
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && exactAlarmsEnabled) {
            exactAlarmsEnabled = alarmManager.canScheduleExactAlarms();
        }
        
        if (exactAlarmsEnabled) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pendingIntent);
        } else {
            // Inexact delivery: the system may defer the alarm to batch wakeups.
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), pendingIntent);
        }
    }

    private static JSONObject openAppSettings(JSONObject args) {
        Context context;

        try {
            context = getAppContext();
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }

        Intent intent = new Intent();
        // From Android O on, the platform action and package extra are used. Older versions use
        // the raw action string with the package name and uid extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        context.startActivity(intent);
        // Always returns an empty object, whether or not the settings screen opened.
        return new JSONObject();
    }

    /**
     * Returns false when notifications are disabled app-wide or any channel has importance NONE.
     * For example, with two channels where one is blocked, the result is false. Errors also give
     * false, and versions before O delegate to the compat check.
     */
    public static boolean areNotificationsEnabled() {
        try {
            Context context = getAppContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (!mNotificationManager.areNotificationsEnabled()) {
                    return false;
                }

                // This includes the per-id channels that the receiver creates, so blocking any one
                // of them makes the whole check false.
                List<NotificationChannel> channels = mNotificationManager.getNotificationChannels();
                for (NotificationChannel channel : channels) {
                    if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                        return false;
                    }
                }

                return true;
            } else {
                return NotificationManagerCompat.from(context).areNotificationsEnabled();
            }
        } catch (RuntimeException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Rebuilds an intent with the same component and request code as scheduleNotification.
     * PendingIntent matching ignores extras, so this targets the scheduled alarm for that id and
     * cancels it.
     */
    public static void cancelNotification(int notifId) {
        try {
            Intent nIntent = new Intent(getAppContext(), receiverClass);
            int flags = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent cancelIntent = PendingIntent.getBroadcast(getAppContext(),
                    notifId, nIntent, flags);

            AlarmManager alarmManager = (AlarmManager) getAppContext()
                    .getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(cancelIntent);

            // On API 23 and later, a notification already posted with the same id is also removed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationManager manager = (NotificationManager) getAppContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancel(notifId);
                }
            }
        } catch (RuntimeException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
}
