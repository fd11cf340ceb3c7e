/*
 * Connects the native bridge to the Firebase, AppsFlyer and Facebook analytics SDKs and to the UMP
 * consent flow, all through static state. init must run first with the launching activity: it
 * caches the activity class, seeds the conversion cache and registers the AnalyticsSender_* bridge
 * functions, each taking and returning a JSONObject. The native side later calls
 * AnalyticsSender_init to set up the SDKs; AppsFlyer joins only if initAppsFlyer found its key
 * earlier. Calls that carry a systems array reach only systems that are both enabled here and
 * listed in it. Conversion data and deep links from SDK callbacks, intents and resolved links are
 * cached, deduplicated by their JSON text and pushed as bridge events, held back while paused and
 * replayed on resume.
 */
package analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import gms.nativeBridge.NativeBridge;

import io.sentry.android.core.SentryLogcatAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import links.LinkData;
import links.LinkResolver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.KeyValueStore;

import util.JsonUtils;

public class AnalyticsSender {

    /**
     * Set by init from the activity passed in; getContext calls the static getContext on this
     * class, so anything that needs a context fails until init has run.
     */
    private static Class<?> activityClass = null;

    /**
     * Null until AnalyticsSender_init runs initSdks; resetData and every firebase-gated call
     * dereference it.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    /**
     * Created only when a Facebook app id is present, which is also when facebook enters
     * enabledSystems, so the isSystemEnabled gate keeps calls off it while it is null.
     */
    private static AppEventsLogger facebookLogger;
    /**
     * Set in init; canRequestAds and requestConsent read it.
     */
    private static ConsentInformation consentInfo;
    /**
     * Last conversion payload; init seeds it with channel and install_from_store, and later
     * callbacks replace it only when its JSON text differs.
     */
    private static JSONObject conversionData = new JSONObject();
    /**
     * Last deep link payload from the AppsFlyer listener, intent URIs or resolved links; whichever
     * arrives last wins.
     */
    private static JSONObject deeplinkData = new JSONObject();
    /**
     * Cached by getInstallId; resetData sets it back to null.
     */
    private static String installId = null;
    /**
     * Systems set up in this process: appsflyer from initAppsFlyer, firebase and facebook from
     * initSdks. Entries are only added, never removed.
     */
    private static final Set<String> enabledSystems = new HashSet<>();
    /**
     * Handed to AppsFlyer as a whole on each change; holds gl_install_id plus keys from
     * setCustomKey, with a later value replacing an earlier one for the same key.
     */
    private static final Map<String, Object> additionalData = new HashMap<>();

    /**
     * CHANNEL extra from init, copied into each conversion payload when not null.
     */
    private static String channel = null;

    /**
     * While true, new conversion and deep link payloads are cached and flagged instead of
     * dispatched; onActivityResumed clears it and replays them.
     */
    private static boolean paused = false;
    private static boolean pendingConversionData = false;
    private static boolean pendingDeeplink = false;

    /**
     * Wraps the SDK map as JSON, adds channel and install_from_store so it has the shape init
     * seeded, and dispatches loadConversionData only when the text changed, so a repeat of the
     * same map sends nothing.
     */
    static AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> data) {
            try {
                JSONObject json = (JSONObject) JsonUtils.wrap(data);
                if (channel != null) {
                    json.put("channel", channel);
                }
                json.put("install_from_store", isInstalledFromStore(getContext()));
                if (!json.toString().equals(conversionData.toString())) {
                    conversionData = json;
                    if (!paused) {
                        NativeBridge.dispatchEvent("loadConversionData", conversionData);
                    } else {
                        // Only the flag is kept, so several updates while paused still yield one
                        // dispatch of the newest payload on resume.
                        pendingConversionData = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Failures go out as onConversionDataError with a What/Details pair; the conversion cache
        // is left as it was.
        @Override
        public void onConversionDataFail(String s) {
            Log.i(TAG, "onConversionDataFail:" + s);
            JSONObject json = new JSONObject();
            try {
                json.put("What", "onConversionDataFail");
                json.put("Details", s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            NativeBridge.dispatchEvent("onConversionDataError", json);
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> map) {

        }

        @Override
        public void onAttributionFailure(String s) {

        }
    };

    /**
     * Only FOUND and ERROR results are handled; other statuses are ignored.
     */
    static DeepLinkListener deepLinkListener = new DeepLinkListener() {
        @Override
        public void onDeepLinking(@NonNull DeepLinkResult deepLinkResult) {
            if (deepLinkResult.getStatus() == DeepLinkResult.Status.FOUND) {
                try {
                    JSONObject json = new JSONObject();
                    // Stores the deep link value and the click event; an unchanged result
                    // dispatches nothing, as with conversion data.
                    json.put("deeplink", deepLinkResult.getDeepLink().getDeepLinkValue());
                    json.put("data", deepLinkResult.getDeepLink().getClickEvent());
                    if (!json.toString().equals(deeplinkData.toString())) {
                        deeplinkData = json;
                        if (!paused) {
                            NativeBridge.dispatchEvent("onDeeplinkHandled", deeplinkData);
                        } else {
                            pendingDeeplink = true;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (deepLinkResult.getStatus() == DeepLinkResult.Status.ERROR) {
                JSONObject json = new JSONObject();
                try {
                    json.put("What", "onDeepLinkingFailure");
                    json.put("Details", deepLinkResult.getError());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Deep link errors reuse the onConversionDataError event and are told apart from
                // conversion failures by What.
                NativeBridge.dispatchEvent("onConversionDataError", json);
            }
        }
    };

    /**
     * Runs when the link resolution started in initSdks succeeds and routes the link URI through
     * processUri.
     */
    static OnSuccessListener<LinkData> dynamicLinkListener =
            pendingDynamicLinkData -> onDynamicLinkSuccess(pendingDynamicLinkData);

    /**
     * Failure listener for the link resolution started in initSdks.
     */
    private static void logDynamicLinkFailure(@NonNull Exception e) {
        SentryLogcatAdapter.g(TAG, "getDynamicLink:onFailure", e);
    }

    /**
     * Ads may be requested freely when GDPR does not apply; otherwise the UMP consent state
     * decides. Needs init to have set consentInfo.
     */
    public static boolean canRequestAds() {
        if (isGdprApplies()) {
            return consentInfo.canRequestAds();
        } else {
            return true;
        }
    }

    private static final String TAG = "AnalyticsSender";

    // The activity class exposes a static getContext() that is looked up by reflection.
    private static Activity getContext() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        // Before init sets activityClass this throws NullPointerException, which is not one of the
        // declared exceptions.
        Method method = activityClass.getMethod("getContext");
        return (Activity) method.invoke(null);
    }

    /**
     * Lazily loads the id stored under c_install_id; an empty stored value counts as absent, so a
     * fresh random UUID is made and written back. resetData blanks the store to force this path.
     */
    public static String getInstallId() {
        if (installId == null) {
            installId = KeyValueStore.get("c_install_id");
            if (installId.isEmpty()) {
                installId = UUID.randomUUID().toString();
                KeyValueStore.put("c_install_id", installId);
            }
        }
        return installId;
    }

    /**
     * Splits a raw query into key/value pairs: "a=1&b" gives a→"1" and b→"", and for "x=1&x=2" the
     * later pair wins, giving x→"2".
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            String[] equals = pair.split("=");
            if (equals.length > 1) {
                result.put(equals[0], equals[1]);
            } else {
                result.put(equals[0], "");
            }
        }
        return result;
    }

    // When GDPR applies, TCF purposes 1-4, 7, 9 and 10 must all be consented.
    private static boolean hasTcfConsent() {
        boolean result = false;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            // A missing IABTCF_gdprApplies reads as 1, so GDPR is assumed to apply and the purpose
            // string must pass.
            int gdprApplies = sp.getInt("IABTCF_gdprApplies", 1);
            if (gdprApplies == 1) {
                String purposeConsents = sp.getString("IABTCF_PurposeConsents", "");
                // The string has one character per purpose starting at purpose 1, hence indices
                // 0-3, 6, 8 and 9 and a minimum length of 10: "1111011011" passes, while a
                // 9-character string fails even if it is all ones.
                if (purposeConsents.length() > 9 &&
                    purposeConsents.charAt(0) == '1' &&
                    purposeConsents.charAt(1) == '1' &&
                    purposeConsents.charAt(2) == '1' &&
                    purposeConsents.charAt(3) == '1' &&
                    purposeConsents.charAt(6) == '1' &&
                    purposeConsents.charAt(8) == '1' &&
                    purposeConsents.charAt(9) == '1') {
                    result = true;
                }
            } else {
                result = true;
            }
        } catch (Exception ex) {
            // Any failure, including getContext before init, leaves the result false.
            ex.printStackTrace();
        }
        return result;
    }

    public static void init(Activity ctx, Bundle extras) {
        // Remembered so getContext can reach the current activity later through reflection.
        activityClass = ctx.getClass();

        consentInfo = UserMessagingPlatform.getConsentInformation(ctx);

        // Seeds conversionData before any SDK callback so getConversionData has channel and
        // install_from_store from the start; a failure here skips the rest of this block without
        // stopping init.
        try {
            channel = extras.getString("CHANNEL");
            if (channel != null) {
                conversionData.put("channel", channel);
            }
            conversionData.put("install_from_store", isInstalledFromStore(ctx));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Handles a query in the launch intent's URI right away; onNewIntent covers later intents.
        processUri(ctx.getIntent().getData());

        // Only handlers are registered here; the SDKs are set up when the native side calls
        // AnalyticsSender_init with its options.
        NativeBridge.registerFunction("AnalyticsSender_init", data -> initSdks(ctx, extras, data));
        NativeBridge.registerFunction("AnalyticsSender_logPurchaseEvent", data -> logPurchase(data));
        NativeBridge.registerFunction("AnalyticsSender_logEvent", data -> logEvent(data));
        NativeBridge.registerFunction("AnalyticsSender_setDimensions", data -> setDimensions(data));
        NativeBridge.registerFunction("AnalyticsSender_crashlyticsCustomKey", data -> setCrashlyticsCustomKey(data));
        NativeBridge.registerFunction("AnalyticsSender_setUserId", data -> setUserId(data));
        NativeBridge.registerFunction("AnalyticsSender_setCustomKey", data -> setCustomKey(data));
        NativeBridge.registerFunction("AnalyticsSender_appsflyerEvent", data -> logAppsflyerEvent(data));
        NativeBridge.registerFunction("AnalyticsSender_appsflyerEventWithParams", data -> logAppsflyerEventWithParams(data));
        NativeBridge.registerFunction("AnalyticsSender_isGDPRApplies", data -> queryGdprApplies(data));
        NativeBridge.registerFunction("AnalyticsSender_hasTCFConsent", data -> queryTcfConsent(data));
        NativeBridge.registerFunction("AnalyticsSender_requestTCFConsent", data -> requestTcfConsent(data));
        NativeBridge.registerFunction("AnalyticsSender_getDeeplinkData", data -> getDeeplinkData(data));
        NativeBridge.registerFunction("AnalyticsSender_getConversionData", data -> getConversionData(data));
        NativeBridge.registerFunction("AnalyticsSender_getInstallID", data -> getInstallIdData(data));
        NativeBridge.registerFunction("AnalyticsSender_resetData", data -> resetData(data));
    }

    /**
     * Returns true both when the key is absent and when reading fails, such as before init.
     */
    public static boolean isGdprApplies() {
        boolean result = true;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            int gdprApplies = sp.getInt("IABTCF_gdprApplies", 1);
            result = (gdprApplies == 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Uses getInstallSourceInfo on API 30 (R) and later and getInstallerPackageName before it; a
     * null installer name gives false, and any other name must match one of the fixed installer
     * packages below.
     */
    private static boolean isInstalledFromStore(Activity ctx) throws PackageManager.NameNotFoundException {
        boolean result = false;
        String installerPackageName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            InstallSourceInfo installSourceInfo = ctx.getPackageManager().getInstallSourceInfo(ctx.getPackageName());
            installerPackageName = installSourceInfo.getInstallingPackageName();
        } else {
            installerPackageName = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
        }
        if (installerPackageName != null) {
            Set<String> validInstallers = new HashSet<>();
            validInstallers.add("com.android.vending");
            validInstallers.add("com.oopo.market");
            validInstallers.add("com.amazon.venezia");
            validInstallers.add("com.sec.android.app.samsungapps");
            validInstallers.add("com.samsung.android.scloud");
            validInstallers.add("com.huawei.appmarket");
            validInstallers.add("com.xiaomi.mipicks");
            result = validInstallers.contains(installerPackageName);
        }
        return result;
    }

    /**
     * True only when the system was set up here and is also listed in the call's array: with
     * ["firebase","facebook"] and no Facebook app id, facebook yields false. A JSONException
     * during the scan leaves false unless a match came first.
     */
    private static boolean isSystemEnabled(JSONArray systems, String system) {
        boolean result = false;
        if (!enabledSystems.contains(system)) {
            return result;
        }
        try {
            for (int i = 0; i < systems.length(); i++) {
                if (system.equals(systems.getString(i))) {
                    result = true;
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Missing or null params become an empty map; nothing is sent unless initAppsFlyer enabled
     * appsflyer.
     */
    private static JSONObject logAppsflyerEventWithParams(JSONObject arguments) {
        if (enabledSystems.contains("appsflyer")) {
            try {
                String event = arguments.getString("event");
                JSONObject params = arguments.isNull("params") ? new JSONObject() : arguments.getJSONObject("params");
                Map<String, Object> eventValue = JsonUtils.toMap(params);
                AppsFlyerLib.getInstance().logEvent(getContext(), event, eventValue);
            } catch (JSONException | IllegalAccessException | InvocationTargetException |
                     NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    /**
     * Both query handlers wrap their boolean as {"value": ...} for the bridge.
     */
    private static JSONObject queryGdprApplies(JSONObject args) {
        JSONObject result = new JSONObject();
        try {
            result.put("value", isGdprApplies());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static JSONObject queryTcfConsent(JSONObject args) {
        JSONObject result = new JSONObject();
        try {
            result.put("value", hasTcfConsent());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    private static void dispatchTcfConsent() {
        NativeBridge.dispatchEvent("onTCFConsent", new JSONObject());
    }

    /**
     * Returns at once; the native side learns that the flow ended through an empty onTCFConsent
     * event and can then ask AnalyticsSender_hasTCFConsent.
     */
    private static JSONObject requestTcfConsent(JSONObject args) {
        requestConsent(() -> dispatchTcfConsent());
        return new JSONObject();
    }

    /**
     * Both getters return the cached object itself, not a copy built for the call.
     */
    private static JSONObject getDeeplinkData(JSONObject args) {
        return deeplinkData;
    }

    private static JSONObject getConversionData(JSONObject args) {
        return conversionData;
    }

    /**
     * Wraps the install id as {"value": id}, creating one if none is stored.
     */
    private static JSONObject getInstallIdData(JSONObject args) {
        JSONObject result = new JSONObject();
        try {
            result.put("value", getInstallId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static JSONObject resetData(JSONObject args) {
        // Requires initSdks to have set firebaseAnalytics. The stored install id is blanked and
        // the cached one cleared, so the next getInstallId makes a new one.
        firebaseAnalytics.resetAnalyticsData();
        KeyValueStore.put("c_install_id", "");
        installId = null;
        // Clears the AppsFlyer customer id and additional data; the additionalData map here keeps
        // its keys.
        AppsFlyerLib.getInstance().setCustomerUserId(null);
        AppsFlyerLib.getInstance().setAdditionalData(null);
        AppEventsLogger.c();
        AppEventsLogger.b();
        return new JSONObject();
    }

    /**
     * The install id and TCF consent are read first because Firebase consent, the gl_install_id
     * property and AppsFlyer consent all use them, and AppsFlyer consent is set before start.
     */
    private static JSONObject initSdks(Activity ctx, Bundle extras, JSONObject args) {
        String installId = getInstallId();
        boolean tcfConsent = hasTcfConsent();
        firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        // Without TCF consent setConsent is not called here at all.
        if (tcfConsent) {
            Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
            consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
            consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);
            firebaseAnalytics.setConsent(consentSettings);
        }
        firebaseAnalytics.setUserProperty("gl_install_id", installId);
        // Collection stays enabled when getBoolean throws, for example when firebase_enabled is
        // missing.
        boolean firebaseEnabled = true;
        try {
            firebaseEnabled = args.getBoolean("firebase_enabled");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        firebaseAnalytics.setAnalyticsCollectionEnabled(firebaseEnabled);
        // Firebase counts as enabled even when collection was turned off above.
        enabledSystems.add("firebase");

        // True only if initAppsFlyer found a key earlier.
        if (enabledSystems.contains("appsflyer")) {
            additionalData.put("gl_install_id", installId);
            AppsFlyerLib.getInstance().setAdditionalData(additionalData);
            if (isGdprApplies()) {
                // The data-usage and ads-personalization flags both take the same TCF result.
                AppsFlyerConsent afConsent = AppsFlyerConsent.forGDPRUser(tcfConsent, tcfConsent);
                AppsFlyerLib.getInstance().setConsentData(afConsent);
            } else {
                AppsFlyerConsent afConsent = AppsFlyerConsent.forNonGDPRUser();
                AppsFlyerLib.getInstance().setConsentData(afConsent);
            }
            AppsFlyerLib.getInstance().start(ctx);
        }

        // Facebook is set up only when the extras carry a non-empty app id.
        String facebookAppId = extras.getString("com.facebook.sdk.ApplicationId");
        if (facebookAppId != null && !facebookAppId.isEmpty()) {
            enabledSystems.add("facebook");
            FacebookSdk.V(true);
            FacebookSdk.j();
            AppEventsLogger.activateApp(ctx.getApplication());
            facebookLogger = AppEventsLogger.newLogger(ctx);
        }

        // Resolves any link in the launch intent; the listeners are bound to the activity, and a
        // found link goes through processUri like intent URIs.
        LinkResolver.getInstance()
                .resolve(ctx.getIntent())
                .addOnSuccessListener(ctx, dynamicLinkListener)
                .addOnFailureListener(ctx, e -> logDynamicLinkFailure(e));

        return new JSONObject();
    }

    /**
     * A missing data, systems, product, currency or price throws JSONException before anything is
     * logged; each enabled system then gets the purchase under its own parameter names.
     */
    private static JSONObject logPurchase(JSONObject arguments) {
        try {
            JSONObject data = arguments.getJSONObject("data");
            JSONArray systems = arguments.getJSONArray("systems");
            String productID = data.getString("product");
            String currency = data.getString("currency");
            double price = data.getDouble("price");

            if (isSystemEnabled(systems, "appsflyer")) {
                Map<String, Object> values = new HashMap<>();
                values.put("af_content_id", productID);
                values.put("af_revenue", price);
                values.put("af_currency", currency);
                AppsFlyerLib.getInstance().logEvent(getContext(), "af_purchase", values);
            }

            if (isSystemEnabled(systems, "facebook")) {
                Currency fbCurrency = Currency.getInstance(currency);
                // BigDecimal.valueOf goes through the double's shortest text, so a price of 0.99
                // becomes exactly 0.99 rather than its binary expansion.
                BigDecimal fbPrice = BigDecimal.valueOf(price);
                Bundle valuesToSum = new Bundle();
                valuesToSum.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productID);
                facebookLogger.logPurchase(fbPrice, fbCurrency, valuesToSum);
            }

            if (isSystemEnabled(systems, "firebase")) {
                Bundle bundle = new Bundle();
                bundle.putString("currency", currency);
                bundle.putDouble("value", price);
                bundle.putString("item_id", productID);
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
            }

        } catch (JSONException | IllegalAccessException | InvocationTargetException |
                 NoSuchMethodException e) {
            SentryLogcatAdapter.d(TAG, e.getMessage());
        }
        return new JSONObject();
    }

    /**
     * Builds one Bundle that Firebase and Facebook share; without parameters the Bundle stays null
     * and the event is logged bare.
     */
    private static JSONObject logEvent(JSONObject arguments) {
        try {
            JSONObject data = arguments.getJSONObject("data");
            JSONArray systems = arguments.getJSONArray("systems");
            String name = data.getString("event");
            data.getLong("ltvValueInCents");

            Bundle bundle = null;
            if (!data.isNull("parameters")) {
                JSONObject parameters = data.getJSONObject("parameters");
                JsonUtils.normalize(parameters);

                bundle = new Bundle();

                Iterator<String> keys = parameters.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Types a Bundle takes directly keep their type; anything else, such as a Long
                    // or a nested object, is stored as its string form, so a Long 5000000000
                    // becomes "5000000000".
                    Object p = parameters.get(key);
                    if (p instanceof String) {
                        bundle.putString(key, (String) p);
                    } else if (p instanceof Integer) {
                        bundle.putInt(key, (Integer) p);
                    } else if (p instanceof Double) {
                        bundle.putDouble(key, (Double) p);
                    } else if (p instanceof Boolean) {
                        bundle.putBoolean(key, (Boolean) p);
                    } else if (p instanceof Float) {
                        bundle.putFloat(key, (Float) p);
                    } else {
                        bundle.putString(key, p.toString());
                    }
                }
            }


            if (isSystemEnabled(systems, "firebase")) {
                firebaseAnalytics.logEvent(name, bundle);
            }


            if (isSystemEnabled(systems, "facebook")) {
                facebookLogger.logEvent(name, bundle);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    /**
     * Each entry of data is a {name, value} pair set as a Firebase user property; a malformed
     * entry stops the loop, leaving earlier entries applied.
     */
    private static JSONObject setDimensions(JSONObject arguments) {
        try {
            JSONArray parameters = arguments.getJSONArray("data");
            JSONArray systems = arguments.getJSONArray("systems");
            for (int i = 0; i < parameters.length(); i++) {
                JSONObject obj = parameters.getJSONObject(i);
                String key = obj.getString("name");
                String value = obj.getString("value");
                if (isSystemEnabled(systems, "firebase")) {
                    firebaseAnalytics.setUserProperty(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Applies to Crashlytics with no systems check.
     */
    private static JSONObject setCrashlyticsCustomKey(JSONObject arguments) {
        try {
            String key = arguments.getString("key");
            String value = arguments.getString("value");
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Crashlytics always gets the id; the other systems only when enabled and listed.
     */
    private static JSONObject setUserId(JSONObject arguments) {
        try {
            String userId = arguments.getString("value");
            JSONArray systems = arguments.getJSONArray("systems");
            FirebaseCrashlytics.getInstance().setUserId(userId);
            if (isSystemEnabled(systems, "firebase")) {
                firebaseAnalytics.setUserId(userId);
            }
            if (isSystemEnabled(systems, "appsflyer")) {
                AppsFlyerLib.getInstance().setCustomerUserId(userId);
            }
            if (isSystemEnabled(systems, "facebook")) {
                AppEventsLogger.setUserID(userId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * For AppsFlyer the key joins additionalData and the whole map is resent, so earlier keys and
     * gl_install_id go along.
     */
    private static JSONObject setCustomKey(JSONObject arguments) {
        try {
            String key = arguments.getString("key");
            String value = arguments.getString("value");
            JSONArray systems = arguments.getJSONArray("systems");
            if (isSystemEnabled(systems, "firebase")) {
                firebaseAnalytics.setUserProperty(key, value);
            }
            if (isSystemEnabled(systems, "appsflyer")) {
                additionalData.put(key, value);
                AppsFlyerLib.getInstance().setAdditionalData(additionalData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * The value is sent as a string under af_quantity.
     */
    private static JSONObject logAppsflyerEvent(JSONObject arguments) {
        if (enabledSystems.contains("appsflyer")) {
            try {
                String event = arguments.getString("event");
                String value = arguments.getString("value");

                Map<String, Object> eventValue = new HashMap<>();
                eventValue.put("af_quantity", value);
                AppsFlyerLib.getInstance().logEvent(getContext(), event, eventValue);
            } catch (JSONException | IllegalAccessException | InvocationTargetException |
                     NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    /**
     * A null formError means the form step succeeded; the callback runs in both cases.
     */
    private static void onConsentRequestResult(Runnable callback, FormError formError) {
        if (formError != null) {
            SentryLogcatAdapter.f(TAG, "requestConsent: error:" + String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        }
        callback.run();
    }

    /**
     * Shows the form only when UMP reports it is required, then reports through
     * onConsentRequestResult.
     */
    private static void loadConsentForm(Activity ctx, Runnable callback) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(ctx,
                formError -> onConsentRequestResult(callback, formError));
    }

    /**
     * The consent info update failed; the callback still runs so the caller still gets its answer.
     */
    private static void onConsentError(Runnable callback, FormError formError) {
        SentryLogcatAdapter.f(TAG, "requestConsent: error:" + String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        callback.run();
    }

    /**
     * A null result means no link; exceptions are reported here instead of escaping the task
     * listener.
     */
    private static void onDynamicLinkSuccess(LinkData result) {
        try {
            if (result != null) {
                Uri uri = result.getLink();
                processUri(uri);
            }
        } catch (Exception ex) {
            SentryLogcatAdapter.g(TAG, "getDynamicLink:onSuccess", ex);
        }
    }

    /**
     * Reads the AppsFlyer key from the app's manifest meta-data; the deep link subscription
     * precedes init, and appsflyer enters enabledSystems only with a key. A missing meta-data
     * bundle throws and leaves AppsFlyer off.
     */
    public static void initAppsFlyer(Application ctx) {
        try {
            String afKey = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.glera.appsflyer_key");
            if (afKey != null) {
                AppsFlyerLib appsflyer = AppsFlyerLib.getInstance();
                appsflyer.subscribeForDeepLink(deepLinkListener);
                appsflyer.init(afKey, conversionListener, ctx);
                appsflyer.enableTCFDataCollection(true);
                enabledSystems.add("appsflyer");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void onNewIntent(Activity ctx, Intent intent) {
        processUri(intent.getData());
    }

    public static void onActivityPaused() {
        paused = true;
    }

    /**
     * Replays only the newest cached payloads, once each, and clears the flags so the next resume
     * sends nothing unless new data arrives.
     */
    public static void onActivityResumed() {
        paused = false;
        if (pendingConversionData) {
            NativeBridge.dispatchEvent("loadConversionData", conversionData);
            pendingConversionData = false;
        }
        if (pendingDeeplink) {
            NativeBridge.dispatchEvent("onDeeplinkHandled", deeplinkData);
            pendingDeeplink = false;
        }
    }

    /**
     * Builds {"data": ...} plus "deeplink" when deep_link_value is present:
     * "?deep_link_value=shop&id=7" gives data with deep_link_value→shop and id→7, and deeplink
     * "shop". A URI without a query changes nothing.
     */
    private static void processUri(Uri uri) {
        if (uri == null) {
            return;
        }
        try {
            String query = uri.getQuery();
            if (query != null) {
                Map<String, String> parameters = parseQuery(query);
                JSONObject json = new JSONObject();
                json.put("data", JsonUtils.wrap(parameters));
                if (parameters.containsKey("deep_link_value")) {
                    json.put("deeplink", parameters.get("deep_link_value"));
                }
                // Same deduplication and pause handling as the SDK listeners, sharing deeplinkData
                // with them.
                if (!json.toString().equals(deeplinkData.toString())) {
                    deeplinkData = json;
                    if (!paused) {
                        NativeBridge.dispatchEvent("onDeeplinkHandled", json);
                    } else {
                        pendingDeeplink = true;
                    }
                }
            }
        } catch (Exception ex) {
            SentryLogcatAdapter.g(TAG, "processUri:", ex);
        }
    }

    public static void requestConsent(Runnable callback) {
        try {
            Activity ctx = getContext();
            // The callback runs once: at once when consent is already obtained, else when the
            // update or the form answers.
            AtomicBoolean ran = new AtomicBoolean();
            Runnable once = () -> { if (!ran.getAndSet(true)) callback.run(); };
            // Marks the user as not under the age of consent for this request.
            ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
            consentInfo.requestConsentInfoUpdate(ctx, params,
                    () -> loadConsentForm(ctx, once),
                    formError -> onConsentError(once, formError));
            if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                once.run();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forwards the token to AppsFlyer with no enabledSystems check.
     */
    public static void updateUninstallToken(Context context, String token) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
    }
}
