// Stand-in for the Facebook SDK's app event logger (not served as a jar here): records and logs
// what it is given. c and b are the obfuscated names the code calls: c clears the user id, b the
// user data.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static boolean activated = false;
    public static String userId = null;
    /** Each logged event: its name and its parameters (null when none were given). */
    public static final List<Pair<String, Bundle>> loggedEvents = new ArrayList<>();
    public static final List<Purchase> purchases = new ArrayList<>();

    public static class Purchase {
        public final BigDecimal amount;
        public final Currency currency;
        public final Bundle parameters;

        Purchase(BigDecimal amount, Currency currency, Bundle parameters) {
            this.amount = amount;
            this.currency = currency;
            this.parameters = parameters;
        }
    }

    private AppEventsLogger() {}

    /**
     * Only sets the flag, unlike the Facebook SDK, which logs an app activation.
     */
    public static void activateApp(Application application) {
        Log.i(TAG, "activateApp");
        activated = true;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void setUserID(String id) {
        Log.i(TAG, "setUserID " + id);
        userId = id;
    }

    public static void c() {
        Log.i(TAG, "clearUserID");
        userId = null;
    }

    public static void b() {
        // Nothing here sets user data, so there is none to clear.
        Log.i(TAG, "clearUserData");
    }

    /**
     * Events and purchases are only logged and kept in the static lists, which only grow; the
     * Facebook SDK instead queues them and sends them.
     */
    public void logEvent(String eventName, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + parameters);
        loggedEvents.add(new Pair<>(eventName, parameters == null ? null : new Bundle(parameters)));
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Log.i(TAG, "logPurchase " + amount + " " + currency + " " + parameters);
        purchases.add(new Purchase(amount, currency, parameters == null ? null : new Bundle(parameters)));
    }
}
