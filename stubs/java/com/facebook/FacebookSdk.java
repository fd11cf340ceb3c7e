// Stand-in for the Facebook SDK's entry point (not served as a jar here), under the obfuscated
// names the code calls: V sets auto-init, j initialises the SDK.
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";

    public static boolean autoInitEnabled = false;
    public static boolean initialized = false;

    private FacebookSdk() {}

    public static void V(boolean enabled) {
        Log.i(TAG, "autoInitEnabled " + enabled);
        autoInitEnabled = enabled;
    }

    public static void j() {
        Log.i(TAG, "initialized");
        initialized = true;
    }
}
