// Stand-in for the AppsFlyer ad revenue SDK (not served as a jar here): records and logs the revenue it is given.
package com.appsflyer.adrevenue;

import android.app.Application;
import android.util.Log;

import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import java.util.Currency;
import java.util.Map;

public class AppsFlyerAdRevenue {
    private static final String TAG = "AppsFlyerAdRevenue";

    public static AppsFlyerAdRevenue instance;
    public static String monetizationNetwork;
    public static MediationNetwork mediationNetwork;
    public static Currency currency;
    public static double revenue;
    public static Map<String, String> additionalParameters;

    private final Application application;

    private AppsFlyerAdRevenue(Application application) {
        this.application = application;
    }

    public static void initialize(AppsFlyerAdRevenue adRevenue) {
        Log.d(TAG, "initialize " + adRevenue.application.getPackageName());
        instance = adRevenue;
    }

    /**
     * Unlike the AppsFlyer SDK, which reports the revenue, this only logs it and keeps the last
     * call's values in the static fields, so each call overwrites the one before.
     */
    public static void logAdRevenue(String monetizationNetwork, MediationNetwork mediationNetwork, Currency currency, double revenue, Map<String, String> additionalParameters) {
        Log.d(TAG, "logAdRevenue " + monetizationNetwork + " via " + mediationNetwork + ": " + revenue + " " + currency + " " + additionalParameters);
        AppsFlyerAdRevenue.monetizationNetwork = monetizationNetwork;
        AppsFlyerAdRevenue.mediationNetwork = mediationNetwork;
        AppsFlyerAdRevenue.currency = currency;
        AppsFlyerAdRevenue.revenue = revenue;
        AppsFlyerAdRevenue.additionalParameters = additionalParameters;
    }

    public static class Builder {
        private final Application application;

        public Builder(Application application) {
            this.application = application;
        }

        public AppsFlyerAdRevenue build() {
            return new AppsFlyerAdRevenue(application);
        }
    }
}
