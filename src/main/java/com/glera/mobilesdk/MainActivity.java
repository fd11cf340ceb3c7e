/*
 * Starts every Java-side module from onCreate and passes pause, resume and new-intent events on to
 * them. The static current field is set in onCreate, so getContext returns null until the first
 * activity has been created. Manifest meta-data read there feeds the analytics setup and the
 * advertising key.
 */
package com.glera.mobilesdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import analytics.AnalyticsSender;
import app.notifications.NotificationBridge;
import c9.AdvertiseAdapter;
import gms.deviceInfo.DeviceInfo;
import gms.nativeBridge.NativeBridge;
import market.review.MarketReviewBridge;
import purchases.PurchasesService;
import storage.KeyValueStore;

/**
 * The launcher activity: sets every module going and forwards the lifecycle to them. The modules
 * find it by reflection through getContext and runOnGLThread.
 */
public class MainActivity extends Activity {
    /**
     * Holds the last activity whose onCreate ran; it is never cleared.
     */
    private static Activity current;

    public static Activity getContext() {
        return current;
    }

    /**
     * There is no GL surface: the work runs on the UI thread.
     */
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;

        Bundle metaData;
        try {
            // Meta-data comes from the manifest's application entry; the tests put the CHANNEL
            // value here.
            metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives an empty Bundle, so the reads below get null values.
            metaData = new Bundle();
        }

        // get and put read the static preferences that this sets, so it runs first.
        KeyValueStore.init(this);
        NativeBridge.init(this);
        DeviceInfo.init(this);
        AnalyticsSender.initAppsFlyer(getApplication());
        AnalyticsSender.init(this, metaData);
        AdvertiseAdapter.initAppsFlyer(getApplication());
        // The key is null when the manifest has no such meta-data entry.
        AdvertiseAdapter.initWithKey(metaData.getString("com.glera.ironsource_key"), this, false);
        PurchasesService.initialize(this);
        NotificationBridge.initialize(this, AlarmReceiver.class, getString(R.string.app_name));
        MarketReviewBridge.registerBridgeFunctions(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdvertiseAdapter.onAppPause();
        PurchasesService.onPause();
        AnalyticsSender.onActivityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdvertiseAdapter.onAppResume();
        PurchasesService.onResume();
        AnalyticsSender.onActivityResumed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent now returns the newest intent, so a later read of the intent sees this link.
        setIntent(intent);
        AnalyticsSender.onNewIntent(this, intent);
    }
}
