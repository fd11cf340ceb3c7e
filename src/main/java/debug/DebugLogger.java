/*
 * Writes Java-layer debug messages to logcat at debug level under one fixed tag.
 */
package debug;

import android.util.Log;

/**
 * Debug log of the Java layer: each line goes to logcat.
 */
public class DebugLogger {
    private static final String TAG = "DebugLogger";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
