/*
 * Drives the market module through NativeBridge under Robolectric, as the native side would, and
 * checks what follows: the store intents, the async review callbacks and the error dialog. Each
 * test gets a fresh MainActivity, calls a bridge entry by name with JSON params, then inspects
 * either what the activity started or what NativeEngineShadow recorded for the callback id. Async
 * calls answer "{}" at once, and their result arrives only after the main looper is idled.
 * GoogleApiAvailability.availability is a static that one test lowers, so the @After hook puts
 * SUCCESS back before later tests run.
 */
package market.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.glera.mobilesdk.MainActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import gms.nativeBridge.NativeBridge;

import host.NativeEngineShadow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MarketReviewBridgeTest {
    private static final String MARKET = "market://details?id=com.glera.mobilesdk";
    private static final String WEB = "http://play.google.com/store/apps/details?id=com.glera.mobilesdk";

    /**
     * JUnit makes a new instance per test, so each test gets its own activity; setup() takes it
     * through create, start and resume, so shadowOf(activity) sees the intents the bridge starts.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After
    public void restorePlayServices() {
        GoogleApiAvailability.availability = ConnectionResult.SUCCESS;
    }

    @Test
    public void marketOpenStartsTheStorePage() {
        // Market_open answers synchronously with an empty result object, and its intent is already
        // recorded when the call returns.
        assertEquals("{\"result\":{}}", NativeBridge.call("Market_open", "{}"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(MARKET, started.getDataString());
    }

    @Test
    public void marketOpenFallsBackToTheWebPageWhenNothingHandlesMarket() {
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);

        NativeBridge.call("Market_open", "{}");
        assertEquals(WEB, shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void askForReviewRunsTheFlow() throws Exception {
        // The reply here is only the immediate "{}"; the review flow's outcome reaches callback id
        // 7 once the main looper runs what was posted.
        assertEquals("{}", NativeBridge.callAsync("Market_asyncAskForReview", "{}", 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NativeEngineShadow.callback("7").getBoolean("successful"));
    }

    @Test
    public void askForReviewWithoutPlayServicesAnswersAnErrorAndShowsTheDialog() throws Exception {
        GoogleApiAvailability.availability = ConnectionResult.SERVICE_MISSING;
        NativeBridge.callAsync("Market_asyncAskForReview", "{}", 8);
        shadowOf(Looper.getMainLooper()).idle();
        // One idle delivers both the error callback and the dialog, so both are checked after it.
        assertEquals("Play services is unavailable", NativeEngineShadow.callback("8").getString("error"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
