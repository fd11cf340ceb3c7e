/*
 * Drives AnalyticsSender through NativeBridge calls on a Robolectric-built MainActivity. Each test
 * checks what reaches the recorded AppsFlyer, Facebook, Firebase and Crashlytics state and the
 * events sent to the native engine. clearRecords resets that static state before every test. start
 * creates the activity so that onCreate runs every module's init. call decodes each bridge reply
 * and fails on an error. restart clears only the in-memory install id, so the persisted id can be
 * checked across a simulated process restart.
 */
package analytics;

import static host.NativeEngineShadow.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.glera.mobilesdk.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import gms.nativeBridge.NativeBridge;

import host.NativeEngineShadow;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import storage.KeyValueStore;

import util.JsonUtils;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsSenderTest {
    /**
     * The systems list that sends a call to all three analytics back ends.
     */
    private static final String ALL = "[\"appsflyer\", \"facebook\", \"firebase\"]";

    /**
     * The Robolectric application, used to reach the package manager and the default preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The recorded SDK state is static, so without this reset one test's calls would show up in
     * the next test's assertions.
     */
    @Before
    public void clearRecords() {
        NativeEngineShadow.reset();
        FirebaseAnalytics.loggedEvents.clear();
        FirebaseAnalytics.consent.clear();
        FirebaseAnalytics.userProperties.clear();
        AppsFlyerLib.devKey = null;
        AppsFlyerLib.started = false;
        FacebookSdk.initialized = false;
        AppEventsLogger.activated = false;
        AppsFlyerLib.loggedEvents.clear();
        AppEventsLogger.loggedEvents.clear();
        AppEventsLogger.purchases.clear();
        // Marks the app as installed from the Play Store; the first test expects
        // install_from_store to be true because of this.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.android.vending");
    }

    /**
     * A null link launches with ACTION_MAIN and no data; otherwise the activity starts from an
     * ACTION_VIEW intent carrying the link.
     */
    private static ActivityController<MainActivity> start(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : link(link);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Running the queued main-looper tasks lets work posted during creation finish before any
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Every reply is JSON. A reply with an error member fails the test with the whole reply as the
     * message; otherwise its result object is returned.
     */
    private static JSONObject call(String name, String params) throws JSONException {
        JSONObject reply = new JSONObject(NativeBridge.call(name, params));
        assertFalse(reply.toString(), reply.has("error"));
        return reply.getJSONObject("result");
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Reads the install id that the bridge reports, as the value member of the result.
     */
    private static String installId() throws JSONException {
        return call("AnalyticsSender_getInstallID", "{}").getString("value");
    }

    private static boolean flag(String name) throws JSONException {
        return call(name, "{}").getBoolean("value");
    }

    /**
     * Clears the default preferences and then writes the two TCF keys, so no key from an earlier
     * setTcf is left behind.
     */
    private void setTcf(int gdprApplies, String purposes) {
        // commit writes synchronously, so the next bridge call already reads the new values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear()
                .putInt("IABTCF_gdprApplies", gdprApplies)
                .putString("IABTCF_PurposeConsents", purposes).commit();
    }

    /** A new process: the cached install id is gone. */
    private static void restart() throws Exception {
        // The field is private and static, so reflection sets it to null on the class, not on an
        // instance.
        Field installId = AnalyticsSender.class.getDeclaredField("installId");
        installId.setAccessible(true);
        installId.set(null, null);
    }

    @Test
    public void startKeepsConversionDataAndSendsTheLaunchLink() throws Exception {
        // CHANNEL is added to the manifest meta-data before the activity starts, because onCreate
        // reads meta-data only once.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("CHANNEL", "web");
        // The launch link's deep_link_value, shop, is what the first onDeeplinkHandled event must
        // carry.
        start("glera://open?deep_link_value=shop&campaign=spring");

        JSONObject conversion = call("AnalyticsSender_getConversionData", "{}");
        assertEquals("web", conversion.getString("channel"));
        assertTrue(conversion.getBoolean("install_from_store"));
        assertEquals("shop", events("onDeeplinkHandled").get(0).getString("deeplink"));

        // What AppsFlyer reports later: conversion data and a deep link it resolved.
        AppsFlyerLib.conversionListener.onConversionDataSuccess(Collections.singletonMap("af_status", "Organic"));
        // The loadConversionData event merges the AppsFlyer fields with the stored channel, so it
        // carries both af_status and channel web.
        JSONObject loaded = events("loadConversionData").get(0);
        assertEquals("Organic", loaded.getString("af_status"));
        assertEquals("web", loaded.getString("channel"));

        // A resolved deep link replaces the stored deep-link data and sends a second
        // onDeeplinkHandled event.
        AppsFlyerLib.deepLinkListener.onDeepLinking(new DeepLinkResult(new DeepLink(new JSONObject("{\"deep_link_value\":\"sale\"}")), null));
        assertEquals("sale", call("AnalyticsSender_getDeeplinkData", "{}").getString("deeplink"));
        // A failed deep link sends onConversionDataError with What set to onDeepLinkingFailure and
        // no onDeeplinkHandled event, so the count stays at two: shop and sale.
        AppsFlyerLib.deepLinkListener.onDeepLinking(new DeepLinkResult(null, DeepLinkResult.Error.TIMEOUT));
        assertEquals("onDeepLinkingFailure", events("onConversionDataError").get(0).getString("What"));
        assertEquals(2, events("onDeeplinkHandled").size());
    }

    @Test
    public void initSetsUpEachSdkFromTheManifest() throws Exception {
        // All ten purposes granted while GDPR applies, so every consent signal below must be
        // granted.
        setTcf(1, "1111111111");
        MainActivity activity = start(null).get();
        // The link is set after start, so only the init call below can pick it up, not onCreate.
        activity.setIntent(link("glera://promo?deep_link_value=promo"));
        // firebase_enabled false must turn Firebase collection off while the rest of init still
        // runs.
        call("AnalyticsSender_init", "{\"firebase_enabled\": false}");
        assertEquals(installId(), FirebaseAnalytics.userProperties.get("gl_install_id"));
        assertFalse(FirebaseAnalytics.collectionEnabled);
        // Four Firebase consent types are set, and none of them is denied.
        assertEquals(4, FirebaseAnalytics.consent.size());
        assertFalse(FirebaseAnalytics.consent.containsValue(FirebaseAnalytics.ConsentStatus.DENIED));
        // The dev key comes from the app's manifest meta-data.
        assertEquals("placeholder-appsflyer-key", AppsFlyerLib.devKey);
        assertEquals(installId(), AppsFlyerLib.additionalData.get("gl_install_id"));
        // With TCF consent granted, AppsFlyer is told that GDPR applies and that data use is
        // consented.
        assertTrue(AppsFlyerLib.consentData.subjectToGdpr && AppsFlyerLib.consentData.dataUsageConsent);
        assertTrue(AppsFlyerLib.started);
        assertTrue(FacebookSdk.initialized && AppEventsLogger.activated);
        // init read the promo link from the activity's current intent.
        assertEquals("promo", events("onDeeplinkHandled").get(0).getString("deeplink"));

        // With firebase_enabled left out, init turns collection back on, so the default is
        // enabled.
        call("AnalyticsSender_init", "{}");
        assertTrue(FirebaseAnalytics.collectionEnabled);
    }

    @Test
    public void consentFollowsTheTcfKeys() throws Exception {
        // No TCF keys are stored yet.
        start(null);
        // With no TCF keys, GDPR is treated as applying and consent as absent.
        assertTrue(flag("AnalyticsSender_isGDPRApplies"));
        assertFalse(flag("AnalyticsSender_hasTCFConsent"));

        // Purposes 5, 6 and 8 are not needed; 1-4, 7, 9 and 10 each are.
        setTcf(1, "1111001011");
        // Purposes 5, 6 and 8 at zero still give consent.
        assertTrue(flag("AnalyticsSender_hasTCFConsent"));
        // Indices are zero-based, so index 0 is purpose 1 and index 9 is purpose 10; each needed
        // purpose is turned off alone.
        for (int needed : new int[] {0, 1, 2, 3, 6, 8, 9}) {
            StringBuilder purposes = new StringBuilder("1111111111");
            purposes.setCharAt(needed, '0');
            setTcf(1, purposes.toString());
            assertFalse("purpose " + (needed + 1), flag("AnalyticsSender_hasTCFConsent"));
        }
        // A nine-character string has no entry for purpose 10, so consent is refused.
        setTcf(1, "111111111");
        assertFalse(flag("AnalyticsSender_hasTCFConsent"));
        // init with GDPR applying and consent refused must set no Firebase consent at all.
        call("AnalyticsSender_init", "{}");
        // The map was emptied in clearRecords and none of the earlier init calls in this test set
        // anything.
        assertTrue(FirebaseAnalytics.consent.isEmpty());
        assertTrue(AppsFlyerLib.consentData.subjectToGdpr && !AppsFlyerLib.consentData.dataUsageConsent);

        // gdprApplies 0 with an empty purpose string.
        setTcf(0, "");
        assertFalse(flag("AnalyticsSender_isGDPRApplies"));
        // When GDPR does not apply, consent counts as given whatever the purposes are.
        assertTrue(flag("AnalyticsSender_hasTCFConsent"));
        call("AnalyticsSender_init", "{}");
        // init now sets all four Firebase consent types and tells AppsFlyer that GDPR does not
        // apply.
        assertEquals(4, FirebaseAnalytics.consent.size());
        assertFalse(AppsFlyerLib.consentData.subjectToGdpr);
    }

    @Test
    public void requestTcfConsentSendsOnTcfConsent() throws Exception {
        start(null);
        // Ads cannot be requested before the consent request has run.
        assertFalse(AnalyticsSender.canRequestAds());
        call("AnalyticsSender_requestTCFConsent", "{}");
        // The request completes on the main looper, so it must be idled before onTCFConsent is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events("onTCFConsent").size());
        // After the request, one onTCFConsent event has been sent and ads may be requested.
        assertTrue(AnalyticsSender.canRequestAds());
    }

    @Test
    public void purchaseGoesToEachListedSystem() throws Exception {
        start(null);
        call("AnalyticsSender_init", "{}");
        // One purchase payload is reused so that only the systems list differs between the two
        // calls.
        String purchase = "{\"product\": \"gems\", \"currency\": \"EUR\", \"price\": 0.99}";
        call("AnalyticsSender_logPurchaseEvent", "{\"data\": " + purchase + ", \"systems\": " + ALL + "}");

        assertEquals("af_purchase", AppsFlyerLib.loggedEvents.get(0).first);
        // AppsFlyer gets af_purchase with the price as af_revenue, Facebook a purchase of 0.99
        // EUR, and Firebase an event whose item_id is the product.
        assertEquals(0.99, AppsFlyerLib.loggedEvents.get(0).second.get("af_revenue"));
        assertEquals("0.99 EUR", AppEventsLogger.purchases.get(0).amount + " " + AppEventsLogger.purchases.get(0).currency);
        assertEquals("gems", FirebaseAnalytics.loggedEvents.get(0).second.getString("item_id"));

        // Only Firebase is listed this time, so the other two counts stay at one.
        call("AnalyticsSender_logPurchaseEvent", "{\"data\": " + purchase + ", \"systems\": [\"firebase\"]}");
        assertEquals(1, AppsFlyerLib.loggedEvents.size());
        assertEquals(1, AppEventsLogger.purchases.size());
        assertEquals(2, FirebaseAnalytics.loggedEvents.size());
    }

    @Test
    public void eventKeepsParameterTypesAndDropsNulls() throws Exception {
        start(null);
        call("AnalyticsSender_init", "{}");
        // The parameters cover each JSON type: an int, a double, a boolean, a string, a number too
        // large for int and a null.
        call("AnalyticsSender_logEvent", "{\"systems\": " + ALL + ", \"data\": {\"event\": \"level_up\", \"ltvValueInCents\": 0,"
                + " \"parameters\": {\"level\": 3, \"score\": 1.5, \"won\": true, \"mode\": \"hard\", \"big\": 5000000000, \"gone\": null}}}");
        for (Bundle bundle : new Bundle[] {FirebaseAnalytics.loggedEvents.get(0).second, AppEventsLogger.loggedEvents.get(0).second}) {
            assertEquals(3, bundle.getInt("level"));
            assertEquals(1.5, bundle.getDouble("score"), 0);
            assertTrue(bundle.getBoolean("won"));
            assertEquals("hard", bundle.getString("mode"));
            // 5000000000 is above the int maximum of 2147483647, so both bundles hold it as the
            // string "5000000000".
            assertEquals("5000000000", bundle.getString("big"));
            // The null parameter leaves no key at all in either bundle.
            assertFalse(bundle.containsKey("gone"));
        }
        // Although AppsFlyer is listed, this event reaches only Firebase and Facebook.
        assertTrue(AppsFlyerLib.loggedEvents.isEmpty());

        // An event with no parameters goes to Facebook with a null bundle.
        call("AnalyticsSender_logEvent", "{\"systems\": [\"facebook\"], \"data\": {\"event\": \"plain\", \"ltvValueInCents\": 0}}");
        // An event without ltvValueInCents is logged nowhere, so Firebase stays at one event and
        // Facebook at two.
        call("AnalyticsSender_logEvent", "{\"systems\": " + ALL + ", \"data\": {\"event\": \"no_ltv\"}}");
        assertEquals(1, FirebaseAnalytics.loggedEvents.size());
        assertEquals("plain", AppEventsLogger.loggedEvents.get(1).first);
        assertNull(AppEventsLogger.loggedEvents.get(1).second);
        assertEquals(2, AppEventsLogger.loggedEvents.size());
    }

    @Test
    public void userDataAndAppsflyerEventsReachTheirSystems() throws Exception {
        start(null);
        call("AnalyticsSender_init", "{}");
        // Each dimension becomes a Firebase user property, named by name with its value.
        call("AnalyticsSender_setDimensions", "{\"data\": [{\"name\": \"tier\", \"value\": \"gold\"}], \"systems\": [\"firebase\"]}");
        // Crashlytics is not listed, yet it must get the same user id.
        call("AnalyticsSender_setUserId", "{\"value\": \"player-1\", \"systems\": [\"firebase\", \"facebook\"]}");
        call("AnalyticsSender_setCustomKey", "{\"key\": \"cohort\", \"value\": \"a\", \"systems\": " + ALL + "}");
        // The Crashlytics key goes straight to Crashlytics and takes no systems list.
        call("AnalyticsSender_crashlyticsCustomKey", "{\"key\": \"build\", \"value\": \"42\"}");
        call("AnalyticsSender_appsflyerEvent", "{\"event\": \"tutorial_done\", \"value\": \"1\"}");
        call("AnalyticsSender_appsflyerEventWithParams", "{\"event\": \"shop_open\", \"params\": {\"tab\": \"gems\"}}");

        assertEquals("gold", FirebaseAnalytics.userProperties.get("tier"));
        // The same id reaches Firebase, Facebook and Crashlytics.
        assertEquals("player-1 player-1 player-1", FirebaseAnalytics.userId + " " + AppEventsLogger.userId + " " + FirebaseCrashlytics.userId);
        // A custom key becomes a Firebase user property and an AppsFlyer additional-data entry.
        assertEquals("a a", FirebaseAnalytics.userProperties.get("cohort") + " " + AppsFlyerLib.additionalData.get("cohort"));
        assertEquals("42", FirebaseCrashlytics.customKeys.get("build"));
        assertEquals("tutorial_done", AppsFlyerLib.loggedEvents.get(0).first);
        // A single-value AppsFlyer event sends its value as af_quantity.
        assertEquals("1", AppsFlyerLib.loggedEvents.get(0).second.get("af_quantity"));
        assertEquals("shop_open", AppsFlyerLib.loggedEvents.get(1).first);
        // The params object is passed through as the event's values.
        assertEquals("gems", AppsFlyerLib.loggedEvents.get(1).second.get("tab"));
    }

    @Test
    public void linksOfNewIntentsWaitWhilePaused() throws Exception {
        // Launching without a link sends no deep-link event at first.
        ActivityController<MainActivity> controller = start(null);
        // Query parsing: a flag with no equals sign and y with nothing after it both map to an
        // empty value, and b=c=d keeps only c.
        controller.newIntent(link("glera://open?deep_link_value=a&flag&y=&b=c=d"));
        controller.newIntent(link("glera://open"));
        JSONObject link = events("onDeeplinkHandled").get(0);
        assertEquals("a", link.getString("deeplink"));
        // The second intent has no deep_link_value and sends no event, so only event 0 exists
        // here.
        assertEquals(Map.of("deep_link_value", "a", "flag", "", "y", "", "b", "c"), JsonUtils.toMap(link.getJSONObject("data")));

        // From here the activity is paused, so new links and conversion data must be held back.
        controller.pause();
        controller.newIntent(link("glera://open?deep_link_value=b"));
        controller.newIntent(link("glera://open?deep_link_value=c"));
        // Conversion data arriving while paused is held until the next resume.
        AppsFlyerLib.conversionListener.onConversionDataSuccess(Collections.singletonMap("af_status", "Non-organic"));
        // A conversion failure is not held back: its error event goes out at once, with Details
        // set to offline.
        AppsFlyerLib.conversionListener.onConversionDataFail("offline");
        assertEquals(1, events("onDeeplinkHandled").size());
        assertTrue(events("loadConversionData").isEmpty());
        // Two links arrived during the pause, but no event went out for either of them.
        assertEquals("offline", events("onConversionDataError").get(0).getString("Details"));

        // On resume only the latest held link, c, is sent, and the held conversion data goes out
        // too.
        controller.resume();
        assertEquals(2, events("onDeeplinkHandled").size());
        assertEquals("c", events("onDeeplinkHandled").get(1).getString("deeplink"));
        assertEquals("Non-organic", events("loadConversionData").get(0).getString("af_status"));
        // A second pause and resume sends nothing again, so each held item is delivered once.
        controller.pause().resume();
        assertEquals(2, events("onDeeplinkHandled").size());
        assertEquals(1, events("loadConversionData").size());
    }

    @Test
    public void installIdLastsAcrossRestartsUntilReset() throws Exception {
        // Clears any install id held in memory by an earlier test, so this test starts from a
        // clean in-memory state.
        restart();
        start(null);
        call("AnalyticsSender_init", "{}");
        String id = installId();
        assertFalse(id.isEmpty());
        assertEquals(id, installId());
        // After a simulated restart, the id is read back from storage and is the same.
        restart();
        start(null);
        assertEquals(id, installId());

        call("AnalyticsSender_setUserId", "{\"value\": \"player-2\", \"systems\": " + ALL + "}");
        // resetData clears the stored id, the user ids in Firebase, AppsFlyer and Facebook, and
        // AppsFlyer's additional data.
        call("AnalyticsSender_resetData", "{}");
        // c_install_id is the KeyValueStore key that holds the install id; after reset it reads as
        // empty.
        assertEquals("", KeyValueStore.get("c_install_id"));
        assertNull(FirebaseAnalytics.userId);
        assertNull(AppsFlyerLib.customerUserId);
        assertNull(AppsFlyerLib.additionalData);
        assertNull(AppEventsLogger.userId);
        // The next read creates a new, non-empty id that differs from the old one.
        String next = installId();
        assertFalse(next.isEmpty() || next.equals(id));
        restart();
        // The new id was stored as it was created, so it also survives a restart.
        assertEquals(next, installId());
    }
}
