/*
 * Bridges a native layer's advertising calls to IronSource LevelPlay mediation. initWithPlacements
 * registers "Adv_" handlers with NativeBridge; each takes a JSON request and returns a JSON
 * result. The SDK starts lazily: startVideoSdk asks AnalyticsSender for consent, then startSdk
 * picks an app key for the current segment and calls IronSource.init, whose callback sets
 * sdkStarted and emits "onAdvSDKStated". Until that callback runs, the request, show and
 * availability handlers report not started or unavailable. Three LevelPlay listeners turn ad
 * lifecycle callbacks into "onAdvChangeStatus" events, and each impression goes both to the native
 * side and to AppsFlyer ad revenue. All state is static: the activity class reached through
 * reflection, one banner layout with its container, and a few flags.
 */
package c9;

import android.app.Activity;
import android.app.Application;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import connectivity.InternetReachability;

import debug.DebugLogger;

import gms.nativeBridge.NativeBridge;

import io.sentry.android.core.SentryLogcatAdapter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.AnalyticsSender;

public class AdvertiseAdapter {
    /**
     * Makes startSdk request IronSource.init at most once per process, because getAndSet checks
     * and sets in one atomic step. It is never reset, so a startSdk that fails after setting it is
     * not retried.
     */
    private static AtomicBoolean initRequested = new AtomicBoolean(false);
    /**
     * Maps a segment name to an IronSource app key. startSdk falls back to the "regular" entry
     * when the current segment has no key, and setUserSegment treats any key of this map as a
     * known segment.
     */
    private static Map<String,String> placements;
    /**
     * Only the class is kept, and getActivity resolves the current activity through it. It stays
     * null until initWithPlacements runs, which onAppPause and onAppResume check before doing
     * anything.
     */
    private static Class<?> activityClass;
    /**
     * Starts as "regular" and is changed by setUserSegment. startSdk reads it only once, so
     * changing the segment after the SDK start has been requested does not change the app key.
     */
    private static String segmentName = "regular";
    /**
     * Holds the single banner. requestAd creates it, and removeBanner or a failed load destroy it
     * and set it back to null. While it is non-null, banner requests create nothing new.
     */
    private static IronSourceBannerLayout bannerLayout;
    /**
     * A bottom strip that all banner views live in, created by initWithPlacements.
     * attachBannerView and clearBannerViews assume it is non-null, so banner calls need
     * initialization first.
     */
    private static FrameLayout bannerContainer;
    private static boolean testMode;

    // The activity class exposes a static getContext() returning the current activity.
    private static Activity getActivity() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, NullPointerException {
        // getMethod finds a public getContext, including an inherited one, and invoke with a null
        // receiver works because the method is static. A null activityClass makes this line throw
        // NullPointerException, which the throws clause lists.
        Method getContext = activityClass.getMethod("getContext");
        return (Activity) getContext.invoke(null);
    }

    // Test mode is currently always disabled.
    private static boolean isTestMode(Activity activity, boolean nativeTestMode){
        return false;
    }

    // Without GDPR, consent is assumed; otherwise the additional consent string must list vendor
    // 2878 among its consented ids ("2~89.2878~dv.1.2": the part between the first two "~").
    private static boolean hasIabConsent() {
        if (!AnalyticsSender.isGdprApplies()){
            return true;
        }

        boolean has2878Vendor = false;
        try {
            Activity activity = getActivity();
            // The additional consent string is read from the default shared preferences of the
            // current activity.
            String vendoIds = PreferenceManager.getDefaultSharedPreferences(activity).getString("IABTCF_AddtlConsent", "");
            String[] sections = vendoIds.split("~");
            // The second section is split on a literal dot, because the regex is escaped, and
            // matched token by token. So "28780" does not count, and a string with no "~" gives
            // one section and false.
            has2878Vendor = sections.length > 1 && Arrays.asList(sections[1].split("\\.")).contains("2878");
        } catch (Exception e) {
            // Any failure, including failing to resolve the activity, leaves consent as false.
            e.printStackTrace();
        }
        return has2878Vendor;
    }

    /**
     * Wraps a single key as the "regular" placement, so the same key is used whatever segment is
     * set later.
     */
    public static void initWithKey(String key, Activity activity, boolean nativeTestMode){
        final Map<String, String> placements = new HashMap<>();
        placements.put("regular", key);
        initWithPlacements(placements, activity, nativeTestMode);
    }

    public static void initWithPlacements(Map<String, String> placements, Activity activity, boolean nativeTestMode) {
        // Connectivity registration happens before the started check, so it runs on every call.
        InternetReachability.register(activity);

        // Only sdkStarted, set by the init callback, stops the setup below. A call made before
        // that callback runs the whole setup again, including adding another banner container.
        // InternetReachability.register runs on every call.
        if (isSdkStarted()){
            return;
        }

        // The caller's map is stored by reference, so changes the caller makes to it later are
        // visible to startSdk and setUserSegment.
        AdvertiseAdapter.placements = placements;
        // The Adv_request handler below still captures this activity instance. Other code reaches
        // the activity through getActivity.
        AdvertiseAdapter.activityClass = activity.getClass();
        testMode = isTestMode(activity, nativeTestMode);

        IronSource.setLevelPlayRewardedVideoListener(rewardedVideoListener);
        IronSource.setLevelPlayInterstitialListener(interstitialListener);
        IronSource.addImpressionDataListener(impressionListener);

        if (testMode) {
            IronSource.setMetaData("is_test_suite","enable");
        }

        // This touches the view hierarchy, so initWithPlacements has to be called on the UI
        // thread. The container spans the full width, wraps its content's height and uses bottom
        // gravity inside the content view.
        bannerContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        bannerContainer.setLayoutParams(containerParams);
        final ViewGroup viewGroup = activity.findViewById(android.R.id.content);
        viewGroup.addView(bannerContainer);

        // Only this handler needs the activity, because the banner is created with it.
        NativeBridge.registerFunction("Adv_request", (jObject) -> requestAd(activity, jObject));
        NativeBridge.registerFunction("Adv_show", AdvertiseAdapter::showAd);
        NativeBridge.registerFunction("Adv_isInitialized", AdvertiseAdapter::isInitialized);
        NativeBridge.registerFunction("Adv_isAdAvailable", AdvertiseAdapter::isAdAvailable);
        NativeBridge.registerFunction("Adv_startVideoSdk", AdvertiseAdapter::startVideoSdk);
        NativeBridge.registerFunction("Adv_setUserId", AdvertiseAdapter::setUserId);

        // Like the handlers above, each of these returns a JSONObject result to the native caller.
        NativeBridge.registerFunction("Adv_setUserSegment", AdvertiseAdapter::setUserSegment);
        NativeBridge.registerFunction("Adv_removeBanner", AdvertiseAdapter::removeBanner);
        NativeBridge.registerFunction("Adv_canRequestAds", AdvertiseAdapter::canRequestAds);
        NativeBridge.registerFunction("Adv_hasISConsent", AdvertiseAdapter::queryConsent);
        NativeBridge.registerFunction("Adv_showTestSuite", AdvertiseAdapter::showTestSuite);
    }


    /**
     * A null placement type throws NullPointerException here, and the calling handler's catch
     * block absorbs it.
     */
    private static boolean isBannerType(final String placementType) {
        return placementType.equals("banner");
    }

    private static boolean isInterstitialType(final String placementType) {
        return placementType.equals("interstitial");
    }

    private static boolean isRewardedType(final String placementType) {
        return placementType.equals("rewarded_video");
    }

    /**
     * Set only by onSdkStarted and never cleared. It gates requestAd, showAd, isAdAvailable and
     * the setup in initWithPlacements.
     */
    private static boolean sdkStarted = false;

    private static boolean isSdkStarted() {
        return sdkStarted;
    }

    /**
     * Calling this more than once does no harm, because it returns early when there is no banner
     * or when the banner is already in the container. Index 0 puts the banner below any other
     * child, and it must run on the UI thread, which is why callers post it through runOnUiThread.
     */
    static private void attachBannerView() {
        if (bannerLayout == null) return;
        if (bannerLayout.getParent()==bannerContainer) return;
        if (bannerLayout.getParent() != null) {
            ((ViewGroup) bannerLayout.getParent()).removeView(bannerLayout);
        }

        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bannerContainer.addView(bannerLayout, 0, adParams);
    }

    /**
     * Sends the same id to the mediation SDK and to the ad quality SDK. A missing "value" is
     * swallowed, and the result is always empty.
     */
    static private JSONObject setUserId(JSONObject request) {
        try {
            final String userId = request.getString("value");
            IronSource.setUserId(userId);
            IronSourceAdQuality.getInstance().changeUserId(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Stores the name before any lookup. If placements is still null, a NullPointerException is
     * caught but the new segmentName stays. An IronSource segment is set only for names that are
     * not placements keys, because those keys instead choose the app key in startSdk.
     */
    static private JSONObject setUserSegment(final JSONObject request) {
        try {
            final String segmentName = request.getString("segment");
            AdvertiseAdapter.segmentName = segmentName;
            final boolean needToSetSegment = !placements.containsKey(segmentName);
            if (needToSetSegment) {
                final IronSourceSegment segment = new IronSourceSegment();
                segment.setSegmentName(segmentName);
                IronSource.setSegment(segment);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Removes every child of the container, not only the banner.
     */
    static private void clearBannerViews() {
        bannerContainer.removeAllViews();
    }

    /**
     * The banner is destroyed and cleared right away, but its views are removed later on the UI
     * thread. Clearing bannerLoaded makes showAd and isAdAvailable report the banner as not ready.
     * Nothing happens when there is no banner.
     */
    static private JSONObject removeBanner(final JSONObject request) {
        if (bannerLayout != null) {
            IronSource.destroyBanner(bannerLayout);
            bannerLayout = null;
            runOnUiThread(AdvertiseAdapter::clearBannerViews);
            bannerLoaded = false;
        }
        return new JSONObject();
    }

    /**
     * Returns {"result": bool}. If AnalyticsSender throws, the object comes back empty.
     */
    static private JSONObject canRequestAds(final JSONObject request) {
        final JSONObject result = new JSONObject();
        try {
            final boolean hasConsent = AnalyticsSender.canRequestAds();
            result.put("result", hasConsent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns true whenever GDPR does not apply, because of hasIabConsent's early return.
     */
    static private JSONObject queryConsent(final JSONObject request) {
        final JSONObject result = new JSONObject();
        try {
            final boolean hasConsent = hasIabConsent();
            result.put("result", hasConsent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Always returns an empty object. A failure to resolve the activity only prints a stack trace.
     */
    static private JSONObject showTestSuite(final JSONObject request) {
        final JSONObject result = new JSONObject();
        try {
            Activity activity = getActivity();
            IronSource.launchTestSuite(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Set and cleared by the banner listener's load callbacks and cleared by removeBanner. It is
     * the only readiness check used for banners in showAd and isAdAvailable.
     */
    private static boolean bannerLoaded = false;

    /**
     * Interstitial and rewarded requests only start a load, and the outcome comes later as an
     * onAdvChangeStatus event. A banner is created once, starts hidden, and is shown only by
     * showAd. Unknown types do nothing and return an empty object.
     */
    static private JSONObject requestAd(final Activity activity, final JSONObject jObject) {
        final JSONObject result = new JSONObject();
        if (isSdkStarted()) {
            try {
                final String placementType = jObject.getString("placement_type");
                final String placementName = jObject.getString("placement_name");
                if (isInterstitialType(placementType)) {
                    IronSource.loadInterstitial();
                } else if (isRewardedType(placementType)) {
                    IronSource.loadRewardedVideo();
                } else if (isBannerType(placementType)) {
                    if (bannerLayout == null) {
                        // The BANNER size is marked adaptive before the layout is created from it.
                        ISBannerSize size = ISBannerSize.BANNER;
                        size.setAdaptive(true);
                        bannerLayout = IronSource.createBanner(activity, size);
                        bannerLayout.setPlacementName(placementName);
                        bannerLayout.setLevelPlayBannerListener(bannerListener);
                        // INVISIBLE still takes layout space, so the container reserves the
                        // banner's height before showAd makes it visible.
                        bannerLayout.setVisibility(View.INVISIBLE);
                        IronSource.loadBanner(bannerLayout);
                        // Posted because attaching views must happen on the UI thread, while this
                        // handler may be called from another thread.
                        runOnUiThread(AdvertiseAdapter::attachBannerView);
                    }
                }
            } catch (final Exception e) {
                // In this case the result carries only "error", with no "loaded" key.
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", "Adv_request exception: " + e.getMessage());
                try {
                    result.put("error", e.getMessage());
                } catch (JSONException e2) {
                    SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e2.getMessage());
                }
            }
        } else {
            try {
                // Repeat calls do nothing once initRequested is set, so requests made before the
                // init callback only return this error.
                startSdk();
                result.put("loaded", false);
                result.put("error", "IronSource SDK not started properly, init");
            } catch (JSONException e2) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e2.getMessage());
            }
            // The same object is also sent as a status event, so listeners of onAdvChangeStatus
            // see the failure.
            sendStatus(result);
        }

        return result;
    }

    static private void showInterstitial(final String placementName) {
        IronSource.showInterstitial(placementName);
    }

    static private void showRewardedVideo(final String placementName) {
        IronSource.showRewardedVideo(placementName);
    }

    static private void showBannerView() {
        if (bannerLayout!=null) bannerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Readiness is checked on the calling thread, but showing is posted to the UI thread. A
     * successful call returns an empty object, and later progress arrives as status events. A
     * banner becomes visible only when bannerLoaded is set.
     */
    static private JSONObject showAd(final JSONObject jObject) {
        final JSONObject result = new JSONObject();
        try {
            if (isSdkStarted()) {
                final String placementType = jObject.getString("placement_type");
                final String placementName = jObject.getString("placement_name");
                if (isInterstitialType(placementType) && IronSource.isInterstitialReady()) {
                    runOnUiThread(() -> showInterstitial(placementName));
                } else if (isRewardedType(placementType) && IronSource.isRewardedVideoAvailable()) {
                    runOnUiThread(() -> showRewardedVideo(placementName));
                } else if (isBannerType(placementType) && bannerLoaded) {
                    runOnUiThread(AdvertiseAdapter::showBannerView);
                } else {
                    result.put("loaded", false);
                    result.put("error", "ad not ready");
                }
            } else {
                result.put("loaded", false);
                result.put("error", "FairBid SDK not started properly");
            }
        } catch (Exception e) {
            SentryLogcatAdapter.d("AcmeAdvertiseAdapter", "Adv_show exception: " + e.getMessage());
            try {
                result.put("loaded", false);
                result.put("error", "Adv_show exception: " + e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        return result;
    }

    /**
     * Returns {"initialized": bool}, which reflects sdkStarted.
     */
    static private JSONObject isInitialized(final JSONObject jObject) {
        final JSONObject result = new JSONObject();
        try {
            result.put("initialized", isSdkStarted());
        } catch (JSONException e2) {
            SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e2.getMessage());
        }
        return result;
    }

    /**
     * Returns false for an unknown type or when the SDK has not started. A missing placement_type
     * throws before put, so the result then has no "isAdAvailable" key at all.
     */
    static private JSONObject isAdAvailable(final JSONObject jObject) {
        final JSONObject result = new JSONObject();
        boolean isAvailable = false;
        try {
            if (isSdkStarted()) {
                final String placementType = jObject.getString("placement_type");
                if (isInterstitialType(placementType)) {
                    isAvailable = IronSource.isInterstitialReady();
                } else if (isRewardedType(placementType)) {
                    isAvailable = IronSource.isRewardedVideoAvailable();
                } else if (isBannerType(placementType)) {
                    isAvailable = bannerLoaded;
                }
            }
            result.put("isAdAvailable", isAvailable);
        } catch (JSONException e) {
            SentryLogcatAdapter.d("AcmeAdvertiseAdapter", "Adv_isAdAvailable exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Always passes true and returns at once. The real start waits for the consent callback.
     */
    static private JSONObject startVideoSdk(final JSONObject jObject) {
        scheduleSdkStart(true);
        return new JSONObject();
    }

    /**
     * Starts only for video content when AnalyticsSender allows ads, so a false argument never
     * starts the SDK.
     */
    static private void startSdkIfConsented(final boolean isVideoContent) {
        if (isVideoContent && AnalyticsSender.canRequestAds()){
            startSdk();
        }
    }

    /**
     * Passed to IronSource.init as its completion callback. It enables the gated handlers and
     * tells the native side with an empty payload.
     */
    private static void onSdkStarted(){
        sdkStarted = true;

        JSONObject result = new JSONObject();
        NativeBridge.dispatchEvent("onAdvSDKStated",result);
    }

    private static void initSdk(Activity activity, String appKey){
        IronSource.init(activity, appKey, AdvertiseAdapter::onSdkStarted);
    }

    /**
     * The currency is fixed to "USD" for both destinations. The AppsFlyer call sits outside the
     * try, so it still runs if building the JSON event fails, and the SDK's precision is sent to
     * AppsFlyer as "accuracy".
     */
    static private void onImpressionData(final ImpressionData impressionData) {
        try {
            final JSONObject result = new JSONObject();
            result.put("ad_unit", impressionData.getAdUnit());
            result.put("ad_network", impressionData.getAdNetwork());
            result.put("instance_id", impressionData.getInstanceId());
            result.put("instance_name", impressionData.getInstanceName());
            result.put("auction_id", impressionData.getAuctionId());
            result.put("country", impressionData.getCountry());
            result.put("placement", impressionData.getPlacement());
            result.put("publisher_revenue", impressionData.getRevenue());
            result.put("currency", "USD");
            result.put("precision", impressionData.getPrecision());
            result.put("lifetime_revenue", impressionData.getLifetimeRevenue());
            result.put("segment_name", impressionData.getSegmentName());
            NativeBridge.dispatchEvent("onAdvStatistic", result);
        } catch (final JSONException e) {
            SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
        }

        Map<String,String> extraParams = new HashMap<>();
        extraParams.put("country", impressionData.getCountry());
        extraParams.put("ad_unit", impressionData.getAdUnit());
        extraParams.put("placement", impressionData.getPlacement());
        extraParams.put("accuracy", impressionData.getPrecision());
        extraParams.put("segment_name", impressionData.getSegmentName());

        AppsFlyerAdRevenue.logAdRevenue(impressionData.getAdNetwork(), MediationNetwork.ironsource, Currency.getInstance("USD"), impressionData.getRevenue(), extraParams);
    }

    /**
     * Each callback sends placement_type "rewarded_video" with one state key: loaded,
     * show_started, show_error, user_rewarded or resume. Clicks send nothing.
     */
    private static final LevelPlayRewardedVideoListener rewardedVideoListener = new LevelPlayRewardedVideoListener() {
        @Override
        public void onAdAvailable(AdInfo adInfo) {
            try {
                final JSONObject result = new JSONObject();
                result.put("loaded", true);
                result.put("placement_type", "rewarded_video");
                sendStatus(result);
            } catch (final JSONException e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdUnavailable() {
            try {
                final JSONObject result = new JSONObject();
                result.put("loaded", false);
                result.put("placement_type", "rewarded_video");
                sendStatus(result);
            } catch (final JSONException e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdOpened(AdInfo adInfo) {
            try {
                final JSONObject result = new JSONObject();
                result.put("show_started", true);
                result.put("placement_type", "rewarded_video");
                sendStatus(result);
            } catch (final JSONException e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
            try {
                final JSONObject result = new JSONObject();
                result.put("show_error", ironSourceError.toString());
                result.put("placement_type", "rewarded_video");
                sendStatus(result);
            } catch (final JSONException e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdRewarded(Placement placement, AdInfo adInfo) {
            try {
                final JSONObject result = new JSONObject();
                // A reward counts only with a placement and a positive amount. For example, a
                // placement with amount 0 reports false.
                result.put("user_rewarded", placement != null && placement.getRewardAmount() > 0);
                result.put("placement_type", "rewarded_video");
                sendStatus(result);
            } catch (final Exception e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdClosed(AdInfo adInfo) {
            try {
                final JSONObject result = new JSONObject();
                result.put("resume", true);
                result.put("placement_type", "rewarded_video");
                sendStatus(result);
            } catch (final JSONException e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdClicked(Placement placement, AdInfo adInfo) {
        }
    };

    /**
     * Uses the same status keys as the rewarded listener with placement_type "interstitial".
     * Show-succeeded and click callbacks send nothing.
     */
    private static final LevelPlayInterstitialListener interstitialListener = new LevelPlayInterstitialListener() {
        @Override
        public void onAdReady(AdInfo adInfo) {
            try {
                final JSONObject result = new JSONObject();
                result.put("loaded", true);
                result.put("placement_type", "interstitial");
                sendStatus(result);
            } catch (final JSONException e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdLoadFailed(IronSourceError ironSourceError) {
            try {
                final JSONObject result = new JSONObject();
                result.put("loaded", false);
                result.put("placement_type", "interstitial");
                sendStatus(result);
            } catch (final JSONException e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdOpened(AdInfo adInfo) {
            try {
                final JSONObject result = new JSONObject();
                result.put("show_started", true);
                result.put("placement_type", "interstitial");
                sendStatus(result);
            } catch (final JSONException e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdShowSucceeded(AdInfo adInfo) {
        }

        @Override
        public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
            try {
                final JSONObject result = new JSONObject();
                result.put("show_error", ironSourceError.toString());
                result.put("placement_type", "interstitial");
                sendStatus(result);
            } catch (final JSONException e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdClicked(AdInfo adInfo) {
        }

        @Override
        public void onAdClosed(AdInfo adInfo) {
            try {
                final JSONObject result = new JSONObject();
                result.put("resume", true);
                result.put("placement_type", "interstitial");
                sendStatus(result);
            } catch (final JSONException e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

    };

    /**
     * Keeps bannerLoaded in step with load results and sends banner status events. Only the load
     * callbacks change state.
     */
    private static final LevelPlayBannerListener bannerListener = new LevelPlayBannerListener() {
        @Override
        public void onAdLoaded(AdInfo adInfo) {
            try {
                // Set before the size work, so the banner counts as loaded even if the lines below
                // throw.
                bannerLoaded = true;
                // Size values are multiplied by the screen density. For example, 320 by 50 at
                // density 2.0 is reported as 640 by 100. A failure to resolve the activity or a
                // null bannerLayout is caught, and then no event is sent.
                final float density = getActivity().getResources().getDisplayMetrics().density;
                final float width = bannerLayout.getSize().getWidth() * density;
                final float height = bannerLayout.getSize().getHeight() * density;

                final JSONObject result = new JSONObject();
                result.put("loaded", true);
                result.put("placement_type", "banner");
                result.put("width", width);
                result.put("height", height);
                sendStatus(result);
            } catch (Exception e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdLoadFailed(IronSourceError ironSourceError) {
            try {
                // After a failed load the banner is torn down on the UI thread, so the next banner
                // request creates a fresh layout.
                bannerLoaded = false;
                final JSONObject result = new JSONObject();
                result.put("loaded", false);
                result.put("placement_type", "banner");
                sendStatus(result);
                runOnUiThread(() -> removeBannerView());
            } catch (final JSONException e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdClicked(AdInfo adInfo) {
        }

        // Presenting and dismissing the banner's full screen map to show_started and resume, the
        // same keys as the full-screen formats use.
        @Override
        public void onAdScreenPresented(AdInfo adInfo) {
            try {
                final JSONObject result = new JSONObject();
                result.put("show_started", true);
                result.put("placement_type", "banner");
                sendStatus(result);
            } catch (final JSONException e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdScreenDismissed(AdInfo adInfo) {
            try {
                final JSONObject result = new JSONObject();
                result.put("resume", true);
                result.put("placement_type", "banner");
                sendStatus(result);
            } catch (final JSONException e) {
                SentryLogcatAdapter.d("AcmeAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdLeftApplication(AdInfo adInfo) {
        }

        // This also destroys and clears bannerLayout, so it must run on the UI thread together with
        // the view removal.
        private static void removeBannerView() {
            bannerContainer.removeAllViews();
            if (bannerLayout != null) IronSource.destroyBanner(bannerLayout);
            bannerLayout = null;
        }

    };

    /**
     * Sets up AppsFlyerAdRevenue, which onImpressionData sends every impression to. It needs only
     * the Application and does not depend on initWithPlacements.
     */
    public static void initAppsFlyer(Application application) {
        AppsFlyerAdRevenue.initialize(new AppsFlyerAdRevenue.Builder(application).build());
    }

    /**
     * Registered with IronSource in initWithPlacements.
     */
    private static final ImpressionDataListener impressionListener = AdvertiseAdapter::onImpressionData;

    /**
     * Does nothing before initialization. It stops connectivity monitoring and forwards the pause
     * to IronSource, and a failure to resolve the activity only prints a stack trace.
     */
    public static void onAppPause(){
        if (activityClass!=null) {
            try {
                InternetReachability.stop(getActivity());
                IronSource.onPause(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors onAppPause: it restarts connectivity monitoring and forwards the resume.
     */
    public static  void onAppResume(){
        if (activityClass!=null) {
            try {
                InternetReachability.start(getActivity());
                IronSource.onResume(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The start waits for AnalyticsSender's consent callback, which then decides whether to call
     * startSdk.
     */
    private static void scheduleSdkStart(final boolean isVideoContent) {
        AnalyticsSender.requestConsent(() -> startSdkIfConsented(isVideoContent));
    }

    // Falls back to running on the current thread when the activity cannot be resolved.
    private static void runOnUiThread(Runnable r) {
        try {
            getActivity().runOnUiThread(r);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            r.run();
        }
    }

    /**
     * Every ad status passes through here: it is logged and then sent to the native side as
     * "onAdvChangeStatus".
     */
    private static void sendStatus(final JSONObject status) {
        DebugLogger.log("Adv.sendStatus: " + status.toString());
        NativeBridge.dispatchEvent("onAdvChangeStatus", status);
    }

    private static void startSdk() {
        // The flag is set before any work, so a later failure in this method still blocks every
        // future attempt.
        if (initRequested.getAndSet(true)){
            return;
        }

        try {
            final Activity activity = getActivity();
            // Consent is given to IronSource before init is requested.
            IronSource.setConsent(hasIabConsent());
            // For example, with placements {"regular": A, "vip": B}, segment "vip" uses B and
            // segment "other" uses A. If placements is null, this throws and the catch swallows
            // it.
            final String appKey = placements.containsKey(segmentName)?placements.get(segmentName):placements.get("regular");
            // The activity and key are resolved here, and init itself is posted to the UI thread.
            runOnUiThread(() -> initSdk(activity, appKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
