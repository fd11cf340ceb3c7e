// Stand-in for the AppsFlyer SDK (not served as a jar here): records and logs what it is given; no
// attribution server, so it reports no conversion data or deep link of its own.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.appsflyer.deeplink.DeepLinkListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static String devKey = null;
    public static AppsFlyerConversionListener conversionListener = null;
    public static DeepLinkListener deepLinkListener = null;
    public static boolean tcfDataCollection = false;
    public static boolean started = false;
    /** A copy of the last map given to setAdditionalData, or null. */
    public static Map<String, Object> additionalData = null;
    public static AppsFlyerConsent consentData = null;
    public static String customerUserId = null;
    public static String uninstallToken = null;
    /** Each logged event: its name and a copy of its values. */
    public static final List<Pair<String, Map<String, Object>>> loggedEvents = new ArrayList<>();

    private AppsFlyerLib() {}

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        Log.i(TAG, "init " + key);
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public void enableTCFDataCollection(boolean enabled) {
        Log.i(TAG, "enableTCFDataCollection " + enabled);
        tcfDataCollection = enabled;
    }

    public void setAdditionalData(Map<String, Object> data) {
        Log.i(TAG, "setAdditionalData " + data);
        additionalData = data == null ? null : new HashMap<>(data);
    }

    public void setConsentData(AppsFlyerConsent consent) {
        Log.i(TAG, "setConsentData " + consent);
        consentData = consent;
    }

    /**
     * Only sets the flag. Nothing is tracked, and conversionListener and deepLinkListener are
     * never called, unlike the AppsFlyer SDK, which reports conversion data and deep links to them
     * after start.
     */
    public void start(Context context) {
        Log.i(TAG, "start");
        started = true;
    }

    /**
     * Nothing is sent, unlike the AppsFlyer SDK; each event is only logged and kept in
     * loggedEvents, which only grows.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "logEvent " + eventName + " " + eventValues);
        loggedEvents.add(new Pair<>(eventName, eventValues == null ? null : new HashMap<>(eventValues)));
    }

    public void setCustomerUserId(String id) {
        Log.i(TAG, "setCustomerUserId " + id);
        customerUserId = id;
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.i(TAG, "updateServerUninstallToken " + token);
        uninstallToken = token;
    }

    /** Made once and kept in the app's SharedPreferences. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }
}
