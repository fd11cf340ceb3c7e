/*
 * Connects the IronSource mediation SDK to a native caller reached through NativeBridge.
 * initialize installs the SDK listeners and registers named bridge functions ("Adv_request",
 * "Adv_show" and others), each taking and returning a JSONObject, while listener callbacks push
 * status objects back through the "onAdvChangeStatus" event. All state is static and shared: the
 * initialized flag set by the SDK's init callback, the banner container and view, and the
 * offerwall rate and open flag. The SDK is started by startSdkOnce, reached either from the
 * consent flow or from a request made before init. Impressions and offerwall credits become
 * revenue events sent both to NativeBridge "onAdvStatistic" and to AppsFlyer ad revenue.
 */
package advertise;

import android.app.Activity;
import android.app.Application;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
import com.ironsource.mediationsdk.sdk.OfferwallListener;

import connectivity.InternetReachability;

import gms.nativeBridge.NativeBridge;

import io.sentry.android.core.g1_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import r3.c_2;
import r3.d;
import r3.e_2;
import r3.f_2;

import logging.DebugLogger;

public class AdvertiseAdapter {
    /**
     * Becomes true only in onInitComplete, from the IronSource init callback; request, show,
     * isAdAvailable and isInitialized all gate on it.
     */
    private static boolean initialized;
    /**
     * Makes startSdkOnce request IronSource.init at most once, even when the consent path and the
     * request path both call it; it stays true even if init never completes.
     */
    private static AtomicBoolean initRequested = new AtomicBoolean(false);
    /**
     * Class of the activity given to initialize; getActivity calls its static getContext by
     * reflection, and onPause and onResume do nothing while this is null.
     */
    private static Class<?> activityClass;
    /**
     * Created in initialize; requestConsent and onConsentInfoUpdated check canRequestAds on it
     * before starting the SDK.
     */
    private static c_2 consentInfo;
    private static String appKey;
    private static boolean testSuiteEnabled;
    /**
     * Full-width, bottom-gravity frame added over the activity's content view; the banner is
     * placed inside it and it is emptied when the banner is removed.
     */
    private static FrameLayout bannerContainer;
    /**
     * Non-null means a banner has been created (loading or loaded), so request creates no second
     * one until removeBanner or a load failure sets this back to null.
     */
    private static IronSourceBannerLayout bannerView;

    /**
     * Set by the banner load callbacks and cleared by removeBanner; show and isAdAvailable read it
     * for banners instead of asking the SDK.
     */
    private static boolean bannerReady;
    /**
     * Credits per US dollar, set through Adv_setOfferwallConversionRate; while it is zero or
     * negative, credited offers produce no revenue report.
     */
    private static double offerwallRate;
    /**
     * True between onOfferwallOpened and onOfferwallClosed; the delayed fallback after closing
     * reads it so no zero reward is sent while the wall is shown again.
     */
    private static boolean offerwallOpen;
    /**
     * Turns rewarded-video SDK callbacks into status objects tagged "rewarded_video": availability
     * becomes "loaded", opening "show_started", failure "show_error", reward "user_rewarded" and
     * closing "resume"; clicks send nothing.
     */
    private static final LevelPlayRewardedVideoListener rewardedVideoListener = new LevelPlayRewardedVideoListener() {
        @Override
        public void onAdAvailable(AdInfo adInfo) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("loaded", true);
                sendObj.put("placement_type", "rewarded_video");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdUnavailable() {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("loaded", false);
                sendObj.put("placement_type", "rewarded_video");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdOpened(AdInfo adInfo) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("show_started", true);
                sendObj.put("placement_type", "rewarded_video");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("show_error", ironSourceError.toString());
                sendObj.put("placement_type", "rewarded_video");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdClicked(Placement placement, AdInfo adInfo) {

        }

        @Override
        public void onAdRewarded(Placement placement, AdInfo adInfo) {
            try {
                JSONObject sendObj = new JSONObject();
                // True only when a placement is present and its reward amount is above zero, so a
                // null placement gives false instead of an exception.
                sendObj.put("user_rewarded", placement!=null && placement.getRewardAmount()>0);
                sendObj.put("placement_type", "rewarded_video");
                sendStatus(sendObj);
            } catch (Exception e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdClosed(AdInfo adInfo) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("resume", true);
                sendObj.put("placement_type", "rewarded_video");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }
    };
    /**
     * Same mapping for interstitials; a load failure reports loaded false, and clicks and
     * successful shows send nothing.
     */
    private static final LevelPlayInterstitialListener interstitialListener = new LevelPlayInterstitialListener() {

        @Override
        public void onAdReady(AdInfo adInfo) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("loaded", true);
                sendObj.put("placement_type", "interstitial");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdLoadFailed(IronSourceError ironSourceError) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("loaded", false);
                sendObj.put("placement_type", "interstitial");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdOpened(AdInfo adInfo) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("show_started", true);
                sendObj.put("placement_type", "interstitial");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdClicked(AdInfo adInfo) {

        }

        @Override
        public void onAdShowSucceeded(AdInfo adInfo) {
        }

        @Override
        public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("show_error", ironSourceError.toString());
                sendObj.put("placement_type", "interstitial");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdClosed(AdInfo adInfo) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("resume", true);
                sendObj.put("placement_type", "interstitial");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }
    };
    /**
     * Besides the status events, converts credited offers into revenue and runs the delayed credit
     * query after the wall closes.
     */
    private static final OfferwallListener offerwallListener = new OfferwallListener() {
        @Override
        public void onOfferwallAvailable(boolean b) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("loaded", true);
                sendObj.put("placement_type", "offer_wall");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onOfferwallOpened() {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("show_started", true);
                sendObj.put("placement_type", "offer_wall");
                sendStatus(sendObj);
                // Set only after the status was built and sent, so a JSONException above leaves
                // the flag unchanged.
                offerwallOpen=true;
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onOfferwallShowFailed(IronSourceError ironSourceError) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("show_error", ironSourceError.toString());
                sendObj.put("placement_type", "offer_wall");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("offer_wall_reward", credits);
                sendObj.put("placement_type", "offer_wall");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
            // convert credits to revenue using the configured rate
            if(credits>0 && offerwallRate>0) {
                // Revenue is credits divided by the rate: 250 credits at a rate of 100 gives 2.5,
                // reported as US dollars.
                double publisherRevenue = credits/offerwallRate;
                try {
                    JSONObject payloadObject = new JSONObject();
                    payloadObject.put("currency", "USD");
                    payloadObject.put("ad_unit", "offer_wall");
                    payloadObject.put("ad_network", "IronSource_Offerwall");
                    payloadObject.put("placement", "offer_wall");
                    payloadObject.put("precision", "exact");
                    payloadObject.put("publisher_revenue", publisherRevenue );
                    // The same figure goes to the native side here and to AppsFlyer below; a JSON
                    // failure skips only the native event, and AppsFlyer is still called.
                    NativeBridge.dispatchEvent("onAdvStatistic", payloadObject);
                } catch (JSONException e) {
                    g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
                }
                Map<String, String> additionalParams = new HashMap<>();
                additionalParams.put("ad_unit", "offer_wall");
                additionalParams.put("placement", "offer_wall");
                additionalParams.put("accuracy", "exact");
                AppsFlyerAdRevenue.logAdRevenue("IronSource_Offerwall", MediationNetwork.ironsource, Currency.getInstance("USD"),
                        publisherRevenue, additionalParams);
            }
            return true;
        }

        @Override
        public void onOfferwallClosed() {
            // Cleared first, so the delayed check below sees the wall as closed unless
            // onOfferwallOpened runs again before it fires.
            offerwallOpen = false;
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("resume", true);
                sendObj.put("placement_type", "offer_wall");
                sendStatus(sendObj);

                // request the credits after a delay
                TimerTask task1 = new TimerTask() {
                    public void run() {
                        IronSource.getOfferwallCredits();
                    }
                };
                // report a zero reward later unless the offerwall was opened again
                TimerTask task2 = new TimerTask() {
                    public void run() {
                        if(!offerwallOpen) {
                            // The error argument is not read by onGetOfferwallCreditsFailed, so
                            // null is passed.
                            onGetOfferwallCreditsFailed(null);
                        }
                    }
                };

                // A new Timer is made on each close: at 3 seconds task1 asks the SDK for credits,
                // which can arrive through onOfferwallAdCredited, and at 6 seconds task2 sends a
                // zero reward whenever offerwallOpen is false then, whether or not credits were
                // reported in between. Both tasks run on the timer's own thread.
                Timer timer = new Timer();
                timer.schedule(task1, 3000);
                timer.schedule(task2, 6000);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("offer_wall_reward", 0);
                sendObj.put("placement_type", "offer_wall");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }
    };
    //bannerlistener
    private static final LevelPlayBannerListener bannerListener = new LevelPlayBannerListener() {
        @Override
        public void onAdLoaded(AdInfo adInfo) {
            try {
                // Set before anything that can throw, so the banner counts as ready even if the
                // size report below fails.
                bannerReady = true;
                // The SDK size times screen density gives pixels: a size of 320 by 50 at density
                // 2.0 yields 640 by 100. getActivity can throw reflective exceptions, hence the
                // broad catch.
                float density = getActivity().getResources().getDisplayMetrics().density;
                float w = bannerView.getSize().getWidth() * density;
                float h = bannerView.getSize().getHeight() * density;
                JSONObject sendObj = new JSONObject();
                sendObj.put("loaded", true);
                sendObj.put("placement_type", "banner");
                sendObj.put("width", w);
                sendObj.put("height", h);
                sendStatus(sendObj);
            } catch (Exception e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdLoadFailed(IronSourceError ironSourceError) {
            try {
                bannerReady = false;
                JSONObject sendObj = new JSONObject();
                sendObj.put("loaded", false);
                sendObj.put("placement_type", "banner");

                sendStatus(sendObj);
                // Teardown touches views, so it is posted to the UI thread; once bannerView is
                // null, the next banner request builds a new banner.
                runOnUiThread(() -> {
                            clearBanner();
                        }
                );
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdClicked(AdInfo adInfo) {

        }

        @Override
        public void onAdScreenPresented(AdInfo adInfo) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("show_started", true);
                sendObj.put("placement_type", "banner");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdScreenDismissed(AdInfo adInfo) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("resume", true);
                sendObj.put("placement_type", "banner");
                sendStatus(sendObj);
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
        }

        @Override
        public void onAdLeftApplication(AdInfo adInfo) {

        }

        // Empties the container, destroys the SDK banner if one exists and drops the reference;
        // unlike removeBanner, all of this runs on the calling thread.
        private static void clearBanner() {
            bannerContainer.removeAllViews();
            if(bannerView!=null) IronSource.destroyBanner(bannerView);
            bannerView=null;
        }
    };

    /**
     * Forwards every impression the SDK reports to onImpression.
     */
    private static final ImpressionDataListener impressionListener =
            impressionData -> onImpression(impressionData);

    // the activity class exposes a static getContext() returning the current activity
    private static Activity getActivity() throws InvocationTargetException, IllegalAccessException, NoSuchMethodException,
           NullPointerException {
        // activityClass must have been set by initialize, otherwise this throws
        // NullPointerException; invoke with a null receiver works only because getContext is
        // static, and a missing method throws NoSuchMethodException.
        Method getContextMethod = activityClass.getMethod("getContext");
        Activity res = (Activity) getContextMethod.invoke(null);
        return res;
    }

    private static boolean isTestSuiteEnabled(final Activity contextActivity, final boolean isDebugEnabled) {
        return false;
    }

    /**
     * Must be called with a live activity before any bridge call: it stores the app key and
     * activity class, installs the SDK listeners, adds the banner container, prepares consent
     * state and registers the bridge functions. It does not start the SDK; that happens later
     * through startVideoSdk or the first request.
     */
    public static void initialize(String appKey, final Activity contextActivity, final boolean isDebugEnabled) {
        // Registered before the early return, so repeated calls still register reachability.
        InternetReachability.register(contextActivity);

        // Returns early only after the SDK init callback has fired; calls made before then repeat
        // all the setup below.
        if (isSdkStarted()) {
            return;
        }

        AdvertiseAdapter.appKey = appKey;

        activityClass = contextActivity.getClass();
        testSuiteEnabled = isTestSuiteEnabled(contextActivity, isDebugEnabled);

        IronSource.setLevelPlayRewardedVideoListener(rewardedVideoListener);
        IronSource.setLevelPlayInterstitialListener(interstitialListener);
        IronSource.setOfferwallListener(offerwallListener);
        IronSource.addImpressionDataListener(impressionListener);

        if (testSuiteEnabled) {
            IronSource.setMetaData("is_test_suite", "enable");
        }

        // banner container
        bannerContainer = new FrameLayout(contextActivity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        bannerContainer.setLayoutParams(lp);
        ((ViewGroup)contextActivity.findViewById(android.R.id.content)).addView(bannerContainer);
        consentInfo = f_2.a(contextActivity);

        // The lambda captures this call's activity, so banners are created with it even if
        // getActivity later returns a different activity.
        NativeBridge.registerFunction("Adv_request", data -> request(contextActivity, data));
        NativeBridge.registerFunction("Adv_show", data -> show(data));
        NativeBridge.registerFunction("Adv_isInitialized", data -> isInitialized(data));

        NativeBridge.registerFunction("Adv_isAdAvailable", data -> isAdAvailable(data));

        NativeBridge.registerFunction("Adv_setGdprConsent", data -> setConsent(data));
        NativeBridge.registerFunction("Adv_startVideoSdk", data -> startVideoSdk(data));
        NativeBridge.registerFunction("Adv_setUserId", data -> setUserId(data));
        NativeBridge.registerFunction("Adv_setUserSegment", data -> setUserSegment(data));
        NativeBridge.registerFunction("Adv_setOfferwallConversionRate", data -> setOfferwallConversionRate(data));
        NativeBridge.registerFunction("Adv_requestOfferWallReward", data -> requestOfferWallReward(data));

        //removeBanner
        NativeBridge.registerFunction("Adv_removeBanner", data -> removeBanner(data));
        NativeBridge.registerFunction("Adv_showTestSuite", data -> showTestSuite(data));
    }

    /**
     * Placement types are compared exactly and case-sensitively; any other string matches none of
     * the four checks.
     */
    private static boolean isBannerType(String placementType) {
        return placementType.equals("banner");
    }

    private static boolean isInterstitialType(String placementType) {
        return placementType.equals("interstitial");
    }

    private static boolean isOfferwallType(String placementType) {
        return placementType.equals("offer_wall");
    }

    private static boolean isRewardedVideoType(String placementType) {
        return placementType.equals("rewarded_video");
    }

    private static boolean isSdkStarted() {
        return initialized;
    }

    /**
     * Does nothing without a banner or when it is already in the container; otherwise it first
     * detaches the view from any other parent, since adding a view that already has a parent
     * throws IllegalStateException. Must run on the UI thread.
     */
    private static void attachBanner() {
        if(bannerView==null || bannerView.getParent()==bannerContainer)
            return;
        if(bannerView.getParent()!=null)
            ((ViewGroup)bannerView.getParent()).removeView(bannerView);
        FrameLayout.LayoutParams params1 =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        bannerContainer.addView(bannerView,0, params1);

    }

    /**
     * Reads the boolean "value"; a missing or non-boolean value is printed and ignored, and the
     * reply is always an empty object.
     */
    private static JSONObject setConsent(final JSONObject data) {
        try {
            boolean value = data.getBoolean("value");
            IronSource.setConsent(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Ignores its argument and starts the consent flow, which can in turn start the SDK.
     */
    private static JSONObject startVideoSdk(final JSONObject data) {
        requestConsent();
        return new JSONObject();
    }

    /**
     * Sets the same ID on the mediation SDK and on the ad-quality SDK; if the first call throws,
     * the second is skipped.
     */
    private static JSONObject setUserId(final JSONObject data) {
        try {
            String userId = data.getString("value");
            IronSource.setUserId(userId);
            IronSourceAdQuality.getInstance().changeUserId(userId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Builds a segment carrying only the name taken from "segment".
     */
    private static JSONObject setUserSegment(final JSONObject data) {
        try {
            String segmentName = data.getString("segment");
            IronSourceSegment segment = new IronSourceSegment();
            segment.setSegmentName(segmentName);
            IronSource.setSegment(segment);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }
    
    /**
     * Stored as given; a value of zero or below turns off offerwall revenue reporting in
     * onOfferwallAdCredited.
     */
    private static JSONObject setOfferwallConversionRate(final JSONObject data) {
        try {
            double value = data.getDouble("value");
            offerwallRate = value;
        } catch (Exception e) {
            g1_2.d("ExampleAdvertiseAdapter", "Adv_setOfferwallConversionRate exception: " + e.getMessage());
        }
        return new JSONObject();
    }

    /**
     * The answer comes later through the offerwall listener's credit callbacks, not in the
     * returned object.
     */
    private static JSONObject requestOfferWallReward(final JSONObject data) {
        IronSource.getOfferwallCredits();
        return new JSONObject();
    }

    private static void clearBannerViews() {
        bannerContainer.removeAllViews();
    }

    /**
     * Acts only when a banner exists: the SDK banner is destroyed and the reference cleared right
     * away on the calling thread, the container is emptied later on the UI thread, and bannerReady
     * is cleared so show and isAdAvailable report no banner.
     */
    private static JSONObject removeBanner(final JSONObject data) {
        if(bannerView!=null) {
            IronSource.destroyBanner(bannerView);
            bannerView=null;
            runOnUiThread(() -> clearBannerViews());
            bannerReady = false;
        }
        return new JSONObject();
    }

    /**
     * If the activity cannot be reached, the stack trace is printed and an empty object is still
     * returned.
     */
    private static JSONObject showTestSuite(JSONObject data) {
        try {
            IronSource.launchTestSuite(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Before init, triggers startSdkOnce and replies loaded false with an error, also sending that
     * as a status event, so the caller must request again once init completes. After init it
     * starts a load for the type; interstitial, rewarded and banner results arrive later through
     * the listeners, while the offerwall answers loaded true in the reply itself with no status
     * event. Unknown types return an empty object.
     */
    private static JSONObject request(final Activity contextActivity, final JSONObject data) {
        final JSONObject sendObj = new JSONObject();
        if(!isSdkStarted()) {
            // allow init also from request
            try {
                startSdkOnce();
                sendObj.put("loaded", false);
                sendObj.put("error", "IronSource SDK not started properly, init");
            } catch (JSONException e) {
                g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
            }
            sendStatus(sendObj);
            return sendObj;
        }
        try {
            // Both keys are required for every type, though only banners use the name here; a
            // missing key ends in the catch and the reply carries only "error".
            final String placementType = data.getString("placement_type");
            final String placementName = data.getString("placement_name");
            if (isInterstitialType(placementType)) {
                IronSource.loadInterstitial();
            } else if (isRewardedVideoType(placementType)) {
                IronSource.loadRewardedVideo();
            } else if(isOfferwallType(placementType)) {
                sendObj.put("loaded", true);
                sendObj.put("placement_type", "offer_wall");
            } else if(isBannerType(placementType)) {
                if(bannerView==null) {
                    final ISBannerSize bannerSize = ISBannerSize.BANNER;
                    // Created hidden so that loading and attaching show nothing until Adv_show
                    // makes it visible.
                    bannerSize.setAdaptive(true);
                    bannerView = IronSource.createBanner(contextActivity, bannerSize);
                    bannerView.setPlacementName(placementName);
                    bannerView.setLevelPlayBannerListener(bannerListener);
                    bannerView.setVisibility(View.INVISIBLE);
                    IronSource.loadBanner(bannerView);
                    // Attachment is posted to the UI thread, so the load callbacks may fire before
                    // or after the view is in the container.
                    runOnUiThread(() -> {
                                attachBanner();
                            }
                    );
                }
            }
        } catch (Exception e) {
            g1_2.d("ExampleAdvertiseAdapter", "Adv_request exception: " + e.getMessage());
            try {
                sendObj.put("error", e.getMessage());
            }
            catch (JSONException exc) {
                g1_2.d("ExampleAdvertiseAdapter", exc.getMessage());
            }
        }
        return sendObj;
    }

    private static void showInterstitial(String placementName) {
        IronSource.showInterstitial(placementName);
    }

    private static void showRewardedVideo(String placementName) {
        IronSource.showRewardedVideo(placementName);
    }

    private static void showOfferwall(String placementName) {
        IronSource.showOfferwall(placementName);
    }
    /**
     * Only changes visibility; request has already attached the banner.
     */
    private static void showBanner() {
        if(bannerView!=null) {
            bannerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before init, replies loaded false with an error. After init, the ad is shown only if its
     * type matches and the SDK (or bannerReady for banners) says it is ready; the show call is
     * posted to the UI thread and the reply stays empty, with outcomes sent as listener events.
     * Not-ready ads and unknown types both get "ad not ready".
     */
    private static JSONObject show(final JSONObject data) {
        JSONObject res = new JSONObject();
        try {
            if(!isSdkStarted()) {
                res.put("loaded", false);
                res.put("error", "FairBid SDK not started properly");
                return res;
            }

            final String placementType = data.getString("placement_type");
            final String placementName = data.getString("placement_name");
            if (isInterstitialType(placementType) && IronSource.isInterstitialReady()) {
                runOnUiThread(() -> {
                            showInterstitial(placementName);
                        }
                );
            } else if (isRewardedVideoType(placementType) && IronSource.isRewardedVideoAvailable()) {
                runOnUiThread(() -> {
                            showRewardedVideo(placementName);
                        }
                );
            } else if(isOfferwallType(placementType) && IronSource.isOfferwallAvailable()){
                runOnUiThread(() -> {
                            showOfferwall(placementName);
                        }
                );
            } else if(isBannerType(placementType) && bannerReady){
                // Banner readiness comes from the bannerReady flag, not from the SDK.
                runOnUiThread(()->{showBanner(); });
            } else {
                res.put("loaded", false);
                res.put("error", "ad not ready");
            }
        } catch (Exception e) {
            g1_2.d("ExampleAdvertiseAdapter", "Adv_show exception: " + e.getMessage());
            try {
                res.put("loaded", false);
                res.put("error", "Adv_show exception: " + e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        return res;
    }

    /**
     * Reports whether the init callback has fired, not just whether init was requested.
     */
    private static JSONObject isInitialized(final JSONObject data) {
        final JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("initialized", isSdkStarted());
        } catch (JSONException e) {
            g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
        }
        return sendObj;
    }
    /**
     * Replies false before init and for unknown types; a missing placement_type throws
     * JSONException, which is caught, so the reply then has no isAdAvailable key at all.
     */
    private static JSONObject isAdAvailable(final JSONObject data) {
        final JSONObject result = new JSONObject();
        try {
            boolean res = false;
            if (isSdkStarted()) {
                final String placementType = data.getString("placement_type");
                if (isInterstitialType(placementType)) {
                    res = IronSource.isInterstitialReady();
                } else if (isRewardedVideoType(placementType)) {
                    res = IronSource.isRewardedVideoAvailable();
                } else if(isOfferwallType(placementType)) {
                    res = IronSource.isOfferwallAvailable();
                }
                else if(isBannerType(placementType)) {
                    res = bannerReady;
                }
            }

            result.put("isAdAvailable", res);
        } catch (JSONException e) {
            g1_2.d("ExampleAdvertiseAdapter", "Adv_isAdAvailable exception: " + e.getMessage());
        }
        return result;
    }

    /**
     * Logs the error if any, then starts the SDK whenever canRequestAds allows, even after an
     * error.
     */
    private static void onConsentInfoUpdated(e_2 consentError) {
        if (consentError != null) {
            g1_2.f("ExampleAdvertiseAdapter", "requestConsent: error:" +
                    String.format("%s: %s", consentError.a(),
                            consentError.b()));
        }

        if (consentInfo.canRequestAds()) {
            startSdkOnce();
        }
    }

    /**
     * Runs once the consent info update succeeds, handing onConsentInfoUpdated in as the callback
     * that receives a possibly null error.
     */
    private static void requestConsentForm(Activity contextActivity) {
        f_2.b(contextActivity,
                consentError -> onConsentInfoUpdated(consentError));
    }

    /**
     * Only logs; starting the SDK then depends on the immediate canRequestAds check in
     * requestConsent.
     */
    private static void onConsentError(e_2 consentError) {
        g1_2.f("ExampleAdvertiseAdapter", "requestConsent: error:" +
                String.format("%s: %s", consentError.a(),
                        consentError.b()));
    }

    /**
     * Called from the IronSource init listener; the only place initialized becomes true.
     */
    private static void onInitComplete() {
        initialized = true;
    }

    /**
     * Uses the app key stored by initialize, so initialize must run first.
     */
    private static void initSdk(Activity contextActivity) {
        IronSource.init(contextActivity, appKey, () -> {onInitComplete();});
    }

    /**
     * Sends one impression both as a native "onAdvStatistic" event and as an AppsFlyer revenue
     * entry, with the currency fixed to USD; a JSON failure skips only the native event.
     */
    private static void onImpression(ImpressionData impressionData) {
        try {
            JSONObject payloadObject = new JSONObject();
            payloadObject.put("ad_unit", impressionData.getAdUnit());
            payloadObject.put("ad_network", impressionData.getAdNetwork());
            payloadObject.put("instance_id", impressionData.getInstanceId());
            payloadObject.put("instance_name", impressionData.getInstanceName());
            payloadObject.put("auction_id", impressionData.getAuctionId());
            payloadObject.put("country", impressionData.getCountry());
            payloadObject.put("placement", impressionData.getPlacement());
            payloadObject.put("publisher_revenue", impressionData.getRevenue() );
            payloadObject.put("currency", "USD");
            payloadObject.put("precision", impressionData.getPrecision());
            payloadObject.put("lifetime_revenue", impressionData.getLifetimeRevenue());
            payloadObject.put("segment_name", impressionData.getSegmentName());
            NativeBridge.dispatchEvent("onAdvStatistic", payloadObject);
        } catch (JSONException e) {
            g1_2.d("ExampleAdvertiseAdapter", e.getMessage());
        }

        Map<String, String> additionalParams = new HashMap<>();
        additionalParams.put("country", impressionData.getCountry());
        additionalParams.put("ad_unit", impressionData.getAdUnit());
        additionalParams.put("placement", impressionData.getPlacement());
        additionalParams.put("accuracy", impressionData.getPrecision());
        additionalParams.put("segment_name", impressionData.getSegmentName());

        AppsFlyerAdRevenue.logAdRevenue(impressionData.getAdNetwork(), MediationNetwork.ironsource, Currency.getInstance("USD"),
                impressionData.getRevenue(), additionalParams);
    }

    /**
     * Sets up the AppsFlyer ad revenue module that onImpression and onOfferwallAdCredited log to;
     * it takes the Application rather than an activity.
     */
    public static void initAppsFlyer(final Application contextAppication) {
        AppsFlyerAdRevenue.initialize(new AppsFlyerAdRevenue.Builder(contextAppication).build());
    }

    /**
     * Lifecycle hook that does nothing until initialize has stored the activity class; it stops
     * reachability and pauses the SDK, printing any error.
     */
    public static void onPause(){
        if(activityClass != null) {
            try {
                InternetReachability.stop(getActivity());
                IronSource.onPause(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirror of onPause: restarts reachability and resumes the SDK for the current activity.
     */
    public static void onResume() {
        if(activityClass != null) {
            try {
                InternetReachability.start(getActivity());
                IronSource.onResume(getActivity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for a consent info update with success and error callbacks, then checks canRequestAds
     * at once without waiting for them; startSdkOnce keeps the two paths from initializing twice.
     */
    private static void requestConsent() {
        try {
            Activity ctx = getActivity();
            final d params =
                    new d.a_2().b(false).a();
            consentInfo.requestConsentInfoUpdate(ctx, params,
                    () -> requestConsentForm(ctx),
                    consentError -> onConsentError(consentError));

            if (consentInfo.canRequestAds()) {
                startSdkOnce();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If reflection fails, the task runs right away on the current thread; a NullPointerException
     * from a null activity class or activity is not caught and reaches the caller.
     */
    private static void runOnUiThread(Runnable r) {
        try {
            getActivity().runOnUiThread(r);
        }
        catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException exc) {
            r.run();
        }
    }

    /**
     * Logs the status and dispatches it as "onAdvChangeStatus"; used by every listener and by
     * request before init.
     */
    private static void sendStatus(JSONObject json) {
        DebugLogger.log("Adv.sendStatus: " + json.toString());

        NativeBridge.dispatchEvent("onAdvChangeStatus", json);
    }

    /**
     * The flag is set before the activity lookup, so if getActivity throws, init is never tried
     * again.
     */
    private static void startSdkOnce() {
        if(initRequested.getAndSet(true)) {
            return;
        }

        try {
            final Activity contextActivity = getActivity();
            // IronSource.init is posted to the UI thread with the activity looked up here.
            runOnUiThread(() -> {
                        initSdk(contextActivity);
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
