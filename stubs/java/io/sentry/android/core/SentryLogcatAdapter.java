// Stand-in for Sentry Android's SentryLogcatAdapter (not served as a jar here): hands on to android.util.Log.
package io.sentry.android.core;

import android.util.Log;

/**
 * Only writes to logcat and adds none of the library's Sentry breadcrumbs.
 */
public final class SentryLogcatAdapter {
    private SentryLogcatAdapter() {}

    public static int d(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    // f and g are the obfuscated names the code calls; its callers report failures with them.
    public static int f(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int g(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }
}
