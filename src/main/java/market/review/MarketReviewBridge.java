/*
 * Exposes two functions to native code through NativeBridge: "Market_open" opens this app's store
 * page, and "Market_asyncAskForReview" runs an in-app review request and answers through a
 * callback. registerBridgeFunctions must run before native code can call either; its lambdas
 * capture the given activity for all later calls. The review path runs in stages: askForReview
 * checks Play services and the review classes, then starts a request whose listener calls
 * launchReviewFlow, whose own listener calls sendReviewResult. Each stage reports a JSONObject
 * holding either "error" text or, at the end, "successful": true.
 */
package market.review;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.review.ReviewInfo;

import gms.nativeBridge.NativeBridge;

import n3.a_2;

import org.json.JSONException;
import org.json.JSONObject;

import q3.d;

public class MarketReviewBridge {

    private static Class<?> activityClass;

    public static boolean isReviewApiAvailable() {
        boolean available = false;
        try {
            // Probes by loading a class by name; if it cannot be found, the empty catch leaves
            // available false.
            Class.forName("com.google.android.play.core.review.b");
            available = true;
        } catch (ClassNotFoundException e) { }
        return available;
    }

    public static boolean isPlayServicesAvailable(Activity activity) {
        try {
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
            if (result == ConnectionResult.SUCCESS) {
                return true;
            } else if (GoogleApiAvailability.getInstance().isUserResolvableError(result)) {
                // Shows a resolution dialog with request code 9000 but still returns false, so
                // askForReview reports the error while the dialog is up.
                GoogleApiAvailability.getInstance().getErrorDialog(activity, result, 9000).show();
            }
        } catch (RuntimeException e) {
            return false;
        }
        return false;
    }

    public static void registerBridgeFunctions(Activity activity) {
        // Stored as a static, so each registration replaces the class recorded by the one before.
        activityClass = activity.getClass();
        NativeBridge.registerFunction("Market_open", object -> handleMarketOpen(activity, object));
        NativeBridge.registerAsyncFunction("Market_asyncAskForReview", (object, callback) -> askForReview(activity, object, callback));
    }

    private static JSONObject handleMarketOpen(Activity activity, JSONObject obj) {
        openMarketPage(activity);
        // Market_open returns an empty object whether or not a store page actually opened.
        return new JSONObject();
    }

    private static void sendReviewResult(NativeBridge.NativeFunctionCallback callback, d task) {
        if (task.g()) {
            JSONObject result = new JSONObject();
            try {
                result.put("successful", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.call(result);
        }
        else {
            JSONObject errorResult = new JSONObject();
            try {
                errorResult.put("error", task.d().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.call(errorResult);
        }
    }

    private static void launchReviewFlow(a_2 manager, Activity activity, NativeBridge.NativeFunctionCallback callback, d task) {
        if (task.g()) {
            // The cast assumes the value from task.e() is a ReviewInfo; a different type would
            // throw ClassCastException inside the listener.
            ReviewInfo reviewInfo = (ReviewInfo) task.e();
            d<Void> flow = manager.b(activity, reviewInfo);
            // The native callback is only answered once this second asynchronous stage reports
            // back.
            flow.a(r -> sendReviewResult(callback, r));
        } else {
            // report error
            JSONObject errorResult = new JSONObject();
            try {
                errorResult.put("error", task.d().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            callback.call(errorResult);
        }
    }

    private static void askForReview(Activity activity, JSONObject obj, NativeBridge.NativeFunctionCallback callback) {

        // The Play services check runs first, so a user-resolvable problem can show its dialog
        // even when the review classes are missing.
        if (!isPlayServicesAvailable(activity) || !isReviewApiAvailable()) {
            // Play services unavailable
            try {
                JSONObject errorResult = new JSONObject();
                errorResult.put("error", "Play services is unavailable");
                callback.call(errorResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        // Fully qualified because the imported a_2 comes from n3 and has the same simple name as
        // this class.
        final a_2 manager = com.google.android.play.core.review.a_2.a(activity);
        d<ReviewInfo> request = manager.a();
        request.a(r -> launchReviewFlow(manager, activity, callback, r));
    }

    protected static void openMarketPage(Activity activity) {
        try {
            String appId = activity.getPackageName();
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
            } catch (ActivityNotFoundException anfe) {
                // Falls back to the web page when no app handles the market: scheme.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appId)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
