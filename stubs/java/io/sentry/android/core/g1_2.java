// Stand-in for Sentry Android's logcat adapter under the obfuscated name the code calls (not served as a jar here): hands on to android.util.Log.
package io.sentry.android.core;

import android.util.Log;

/**
 * Only logs and adds no breadcrumbs.
 */
public final class g1_2 {
    private g1_2() {}

    public static int d(String tag, String msg) {
        return Log.d(tag, msg);
    }
}
