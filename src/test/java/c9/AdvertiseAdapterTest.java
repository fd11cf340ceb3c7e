/*
 * Drives the ad adapter through NativeBridge calls inside a Robolectric activity. Results are read
 * from the IronSource and AppsFlyer fakes' statics and from the events NativeEngineShadow
 * collects. The helpers unwrap each reply's "result", launch activities and start the ads, and
 * each start is followed by idling the main looper, where SDK work and UI changes run. Adapter and
 * SDK state survive between tests, so the test that sees the SDK not yet started must sort first
 * by name. The tests after it rely on state it leaves behind.
 */
package c9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.glera.mobilesdk.MainActivity;
import com.google.android.ump.UserMessagingPlatform;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import gms.nativeBridge.NativeBridge;

import host.NativeEngineShadow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The ad SDK starts once a process and the adapter keeps its state in statics, so the test of the
 * start runs first (by name); the others start the ads only if no test has yet.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdvertiseAdapterTest {
    /**
     * Every placement JSON names a kind in placement_type and passes placement_name through. That
     * name turns up later as the placement of impression events.
     */
    private static final String INTERSTITIAL = "{\"placement_type\":\"interstitial\",\"placement_name\":\"DefaultInterstitial\"}";
    private static final String REWARDED = "{\"placement_type\":\"rewarded_video\",\"placement_name\":\"DefaultRewardedVideo\"}";
    private static final String BANNER = "{\"placement_type\":\"banner\",\"placement_name\":\"DefaultBanner\"}";

    /** The activity of the first start: the adapter set its banner container up in it. */
    private static MainActivity adsActivity;

    /** NativeEngineShadow's @Resetter is not run for a shadow named in robolectric.properties. */
    @Before
    public void clearNativeSide() {
        // Without this, events from earlier tests would stay in the lists and break checks by
        // index such as statuses().get(0).
        NativeEngineShadow.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject call(String name, String params) throws JSONException {
        // Every bridge reply wraps its payload in "result". The adapter reports its failures
        // inside that payload as an "error" field, not at the top level.
        return new JSONObject(NativeBridge.call(name, params)).getJSONObject("result");
    }

    private static boolean result(String name) throws JSONException {
        // Yes-or-no answers nest one more "result" boolean inside the payload.
        return call(name, "{}").getBoolean("result");
    }

    private static boolean available(String placement) throws JSONException {
        return call("Adv_isAdAvailable", placement).getBoolean("isAdAvailable");
    }

    private static List<String> statuses() throws JSONException {
        // Each status is turned into a string, so the tests compare whole events, fields included,
        // against JSON literals.
        List<String> found = new ArrayList<>();
        for (JSONObject status : NativeEngineShadow.events("onAdvChangeStatus")) {
            found.add(status.toString());
        }
        return found;
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Later launches create new activities, but the adapter's banner container belongs to the
        // activity of the first start, so only that one is kept.
        if (adsActivity == null) {
            adsActivity = activity;
        }
        return activity;
    }

    private static void startAds() throws JSONException {
        launch();
        // The start only posts its work, and the idle after it runs that work.
        call("Adv_startVideoSdk", "{}");
        idle();
    }

    @Test
    public void adsStartAfterTheConsentFlowWithTheRegularKey() throws Exception {
        MainActivity activity = launch();
        // Stores an additional-consent string in the default preferences before the start. The
        // start below then passes consent TRUE to IronSource.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("IABTCF_AddtlConsent", "2~89.2878~dv.").commit();
        assertFalse(call("Adv_isInitialized", "{}").getBoolean("initialized"));
        // A segment without a key of its own goes to IronSource, and the "regular" key is used.
        call("Adv_setUserSegment", "{\"segment\":\"whale\"}");
        assertEquals("whale", IronSource.segment.getSegmentName());

        // A switch on the consent-flow fake: while it is set, the user declines, so init never
        // runs and no app key reaches IronSource.
        UserMessagingPlatform.userDeclines = true;
        call("Adv_startVideoSdk", "{}");
        idle();
        assertFalse("no consent, no start", call("Adv_isInitialized", "{}").getBoolean("initialized"));
        assertNull(IronSource.appKey);
        UserMessagingPlatform.userDeclines = false;

        call("Adv_startVideoSdk", "{}");
        // Right after the call the key is still null, because init runs only when the consent flow
        // finishes on the main looper.
        assertNull("init waits for the consent flow", IronSource.appKey);
        idle();
        // Exactly one start event, because the declined attempt produced none.
        assertEquals(1, NativeEngineShadow.events("onAdvSDKStated").size());
        assertTrue(call("Adv_isInitialized", "{}").getBoolean("initialized"));
        assertEquals("placeholder-ironsource-key", IronSource.appKey);
        assertEquals(Boolean.TRUE, IronSource.consent);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bannerIsOneHiddenViewAtTheBottomUntilShownAndRemoved() throws Exception {
        startAds();
        // A show before any request fails, and the error comes inside the payload.
        assertEquals("ad not ready", call("Adv_show", BANNER).getString("error"));
        call("Adv_request", BANNER);
        idle();
        assertEquals(List.of("{\"loaded\":true,\"placement_type\":\"banner\",\"width\":640,\"height\":100}"), statuses());

        ViewGroup content = adsActivity.findViewById(android.R.id.content);
        // The adapter adds its container last to the content view, at bottom gravity, so the
        // banner sits over the bottom of the screen.
        FrameLayout container = (FrameLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        IronSourceBannerLayout banner = (IronSourceBannerLayout) container.getChildAt(0);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // A second request reuses the existing banner view: the container keeps one child, and it
        // is the same object.
        call("Adv_request", BANNER);
        idle();
        assertEquals(1, container.getChildCount());
        assertSame(banner, container.getChildAt(0));

        assertTrue(available(BANNER));
        assertEquals("{}", call("Adv_show", BANNER).toString());
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Removing the banner destroys the view and empties the container, so availability turns
        // false and the next request builds a new layout.
        call("Adv_removeBanner", "{}");
        idle();
        assertTrue(banner.isDestroyed());
        assertEquals(0, container.getChildCount());
        assertFalse(available(BANNER));
        call("Adv_request", BANNER);
        idle();
        assertNotSame(banner, container.getChildAt(0));
    }

    @Test
    public void consentAnswersFollowTheConsentFlowGdprAndVendor2878() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(launch());
        // With nothing stored, both answers are false.
        assertFalse(result("Adv_canRequestAds"));
        assertFalse(result("Adv_hasISConsent"));
        prefs.edit().putString("IABTCF_AddtlConsent", "2~89.2878~dv.").commit();
        assertTrue(result("Adv_hasISConsent"));

        // With gdprApplies 0 and no consent string, both answers are true.
        prefs.edit().remove("IABTCF_AddtlConsent").putInt("IABTCF_gdprApplies", 0).commit();
        assertTrue(result("Adv_canRequestAds"));
        assertTrue(result("Adv_hasISConsent"));

        // Without the GDPR flag, requests stay refused until a start runs the consent flow. After
        // that, canRequestAds turns true, but hasISConsent stays false because no consent string
        // is stored.
        prefs.edit().remove("IABTCF_gdprApplies").commit();
        assertFalse(result("Adv_canRequestAds"));
        call("Adv_startVideoSdk", "{}");
        idle();
        assertTrue(result("Adv_canRequestAds"));
        assertFalse(result("Adv_hasISConsent"));
    }

    @Test
    public void interstitialAndRewardedVideoLoadShowAndReportImpressions() throws Exception {
        startAds();
        assertFalse(available(INTERSTITIAL));
        call("Adv_request", INTERSTITIAL);
        idle();
        assertTrue(available(INTERSTITIAL));
        assertEquals("{}", call("Adv_show", INTERSTITIAL).toString());
        idle();
        // One show gives three statuses in order: loaded, show_started, then resume.
        assertEquals(List.of("{\"loaded\":true,\"placement_type\":\"interstitial\"}",
                "{\"show_started\":true,\"placement_type\":\"interstitial\"}",
                "{\"resume\":true,\"placement_type\":\"interstitial\"}"), statuses());
        // A shown interstitial is used up, so a second show with no new request fails.
        assertEquals("ad not ready", call("Adv_show", INTERSTITIAL).getString("error"));

        call("Adv_request", REWARDED);
        idle();
        assertTrue(available(REWARDED));
        call("Adv_show", REWARDED);
        idle();
        assertTrue(statuses().contains("{\"user_rewarded\":true,\"placement_type\":\"rewarded_video\"}"));
        // The rewarded flow reports a reward and still ends with resume as its last status.
        assertEquals("{\"resume\":true,\"placement_type\":\"rewarded_video\"}", statuses().get(statuses().size() - 1));

        List<JSONObject> impressions = NativeEngineShadow.events("onAdvStatistic");
        // One impression per show; the second comes from the rewarded video. It reaches native
        // code and AppsFlyerAdRevenue with the network "ironSource" and the placement name.
        assertEquals(2, impressions.size());
        assertEquals("DefaultRewardedVideo", impressions.get(1).getString("placement"));
        assertEquals("ironSource", AppsFlyerAdRevenue.monetizationNetwork);
        assertEquals("DefaultRewardedVideo", AppsFlyerAdRevenue.additionalParameters.get("placement"));

        // With a reward amount of 0 on the fake, the status reports user_rewarded false. The
        // finally block restores 1 because the static outlives this test.
        IronSource.rewardAmount = 0;
        try {
            call("Adv_request", REWARDED);
            idle();
            call("Adv_show", REWARDED);
            idle();
            assertTrue(statuses().contains("{\"user_rewarded\":false,\"placement_type\":\"rewarded_video\"}"));
        } finally {
            IronSource.rewardAmount = 1;
        }
    }

    @Test
    public void userIdTestSuiteAndLifecycleReachIronSource() throws Exception {
        // The controller is kept so that pausing and resuming the activity can be checked against
        // IronSource's paused flag.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        call("Adv_setUserId", "{\"value\":\"player-42\"}");
        // One user id call sets the id on both IronSource and IronSourceAdQuality.
        assertEquals("player-42", IronSource.userId);
        assertEquals("player-42", IronSourceAdQuality.userId);
        call("Adv_showTestSuite", "{}");
        assertTrue(IronSource.testSuiteLaunched);

        controller.pause();
        assertTrue(IronSource.paused);
        controller.resume();
        assertFalse(IronSource.paused);
    }
}
