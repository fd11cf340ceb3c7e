// Stand-in for the IronSource mediation SDK (not served as a jar here): records, logs and serves its own ads; callbacks are posted to the main looper.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Every load succeeds and every show plays out at once on the main looper; unlike the IronSource
 * SDK, nothing touches the network or draws an ad, and each impression earns the fixed
 * impressionRevenue.
 */
public class IronSource {
    private static final String TAG = "IronSource";
    // The stand-in itself is the one network that fills every ad.
    private static final String AD_NETWORK = "ironSource";

    public static String appKey;
    public static String userId;
    public static IronSourceSegment segment;
    public static Boolean consent;
    public static final Map<String, String> metaData = new HashMap<>();
    public static boolean interstitialReady;
    public static boolean rewardedVideoAvailable;
    public static boolean testSuiteLaunched;
    public static boolean paused;
    /** The reward that every rewarded placement grants. */
    public static int rewardAmount = 1;
    /** What each impression earns, in USD; lifetimeRevenue adds them up. */
    public static double impressionRevenue = 0.01;
    public static double lifetimeRevenue;

    private static LevelPlayInterstitialListener interstitialListener;
    private static LevelPlayRewardedVideoListener rewardedVideoListener;
    private static final Set<ImpressionDataListener> impressionListeners = new LinkedHashSet<>();

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void init(Activity activity, String appKey, InitializationListener listener) {
        Log.d(TAG, "init appKey=" + appKey);
        if (appKey == null || appKey.isEmpty()) {
            Log.e(TAG, "init failed: no app key");
            return;
        }
        IronSource.appKey = appKey;
        post(listener::onInitializationComplete);
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "setUserId " + userId);
        IronSource.userId = userId;
    }

    public static void setSegment(IronSourceSegment segment) {
        Log.d(TAG, "setSegment " + segment.getSegmentName());
        IronSource.segment = segment;
    }

    public static void setConsent(boolean consent) {
        Log.d(TAG, "setConsent " + consent);
        IronSource.consent = consent;
    }

    public static void setMetaData(String key, String value) {
        Log.d(TAG, "setMetaData " + key + "=" + value);
        metaData.put(key, value);
    }

    /**
     * Only sets a flag; unlike the SDK, no test suite screen opens.
     */
    public static void launchTestSuite(Context context) {
        Log.d(TAG, "launchTestSuite");
        testSuiteLaunched = true;
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
        paused = true;
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
        paused = false;
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        impressionListeners.add(listener);
    }

    public static void loadInterstitial() {
        Log.d(TAG, "loadInterstitial");
        // Always fills, so onAdLoadFailed is never called, unlike the SDK, where a load can fail.
        post(() -> {
            interstitialReady = true;
            if (interstitialListener != null) interstitialListener.onAdReady(new AdInfo("interstitial", AD_NETWORK));
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void showInterstitial(String placementName) {
        Log.d(TAG, "showInterstitial " + placementName + (interstitialReady ? "" : ": not ready"));
        final AdInfo adInfo = new AdInfo("interstitial", AD_NETWORK);
        final boolean ready = interstitialReady;
        interstitialReady = false;
        // Opened, show succeeded and closed fire back to back in one posted task, where the SDK
        // sends closed only when the user dismisses the ad.
        post(() -> {
            if (interstitialListener == null) return;
            if (!ready) {
                interstitialListener.onAdShowFailed(new IronSourceError(1, "no interstitial ready for " + placementName), adInfo);
                return;
            }
            interstitialListener.onAdOpened(adInfo);
            interstitialListener.onAdShowSucceeded(adInfo);
            interstitialListener.onAdClosed(adInfo);
            reportImpression("interstitial", placementName);
        });
    }

    public static void loadRewardedVideo() {
        Log.d(TAG, "loadRewardedVideo");
        post(() -> {
            rewardedVideoAvailable = true;
            if (rewardedVideoListener != null) rewardedVideoListener.onAdAvailable(new AdInfo("rewarded_video", AD_NETWORK));
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static void showRewardedVideo(String placementName) {
        Log.d(TAG, "showRewardedVideo " + placementName + (rewardedVideoAvailable ? "" : ": not available"));
        final AdInfo adInfo = new AdInfo("rewarded_video", AD_NETWORK);
        final boolean available = rewardedVideoAvailable;
        rewardedVideoAvailable = false;
        // Follows the same fixed sequence as interstitials; the reward is always rewardAmount and
        // always comes before closed, whatever reward the placement has in the SDK.
        post(() -> {
            if (rewardedVideoListener == null) return;
            if (!available) {
                rewardedVideoListener.onAdShowFailed(new IronSourceError(1, "no rewarded video available for " + placementName), adInfo);
                return;
            }
            rewardedVideoListener.onAdOpened(adInfo);
            rewardedVideoListener.onAdRewarded(new Placement(placementName, rewardAmount), adInfo);
            rewardedVideoListener.onAdClosed(adInfo);
            reportImpression("rewarded_video", placementName);
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        Log.d(TAG, "createBanner " + size);
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        Log.d(TAG, "loadBanner " + banner.placementName);
        // Only onAdLoaded is ever sent, and the banner stays empty.
        post(() -> {
            // A banner destroyed before its load completes hears nothing more.
            if (!banner.destroyed && banner.listener != null) banner.listener.onAdLoaded(new AdInfo("banner", AD_NETWORK));
        });
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
        Log.d(TAG, "destroyBanner " + banner.placementName);
        banner.destroyed = true;
    }

    private static void reportImpression(String adUnit, String placementName) {
        lifetimeRevenue += impressionRevenue;
        final ImpressionData data = new ImpressionData(adUnit, AD_NETWORK, placementName,
                segment != null ? segment.getSegmentName() : null, impressionRevenue, lifetimeRevenue);
        Log.d(TAG, "impression " + adUnit + " " + placementName + " revenue=" + impressionRevenue);
        for (ImpressionDataListener listener : impressionListeners) {
            listener.onImpressionSuccess(data);
        }
    }
}
