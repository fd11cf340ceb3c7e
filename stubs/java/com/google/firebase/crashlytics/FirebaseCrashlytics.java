// Stand-in for Firebase Crashlytics (not served as a jar here): records and logs what it is given.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike Crashlytics, nothing is uploaded or kept across launches; everything stays in static
 * fields until the process ends.
 */
public final class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static final List<Throwable> recordedExceptions = new ArrayList<>();
    public static final Map<String, String> customKeys = new HashMap<>();
    public static String userId = null;

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
        recordedExceptions.add(throwable);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey " + key + "=" + value);
        customKeys.put(key, value);
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
        userId = id;
    }
}
