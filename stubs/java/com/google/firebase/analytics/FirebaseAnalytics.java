// Stand-in for Firebase Analytics (not served as a jar here): records and logs what it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Nothing is sent anywhere; unlike Firebase, logEvent still records events after
 * setAnalyticsCollectionEnabled(false), since collectionEnabled is only stored.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    /** Each logged event: its name and its parameters (null when none were given). */
    public static final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();
    public static final Map<String, String> userProperties = new HashMap<>();
    public static final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    public static String userId = null;
    public static boolean collectionEnabled = true;

    public enum ConsentType {
        AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION
    }

    public enum ConsentStatus {
        GRANTED, DENIED
    }

    public static class Event {
        public static final String PURCHASE = "purchase";
    }

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent " + name + " " + params);
        loggedEvents.add(new Pair<>(name, params == null ? null : new Bundle(params)));
    }

    public void setUserProperty(String name, String value) {
        Log.i(TAG, "setUserProperty " + name + "=" + value);
        userProperties.put(name, value);
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
        userId = id;
    }

    public void setConsent(Map<ConsentType, ConsentStatus> settings) {
        Log.i(TAG, "setConsent " + settings);
        consent.putAll(settings);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "setAnalyticsCollectionEnabled " + enabled);
        collectionEnabled = enabled;
    }

    /** Clears the user id and user properties kept for this app instance. */
    public void resetAnalyticsData() {
        Log.i(TAG, "resetAnalyticsData");
        userId = null;
        userProperties.clear();
    }
}
