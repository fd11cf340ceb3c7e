// Stand-in for Google's User Messaging Platform consent information (not served as a jar here):
// NOT_REQUIRED when the default SharedPreferences hold IABTCF_gdprApplies 0, else REQUIRED until
// the consent form records OBTAINED in the app's SharedPreferences.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

public class ConsentInformation {
    private static final String KEY_STATUS = "consent_status";

    public @interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private final Context context;

    ConsentInformation(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    void recordObtained() {
        prefs().edit().putInt(KEY_STATUS, ConsentStatus.OBTAINED).apply();
    }

    public int getConsentStatus() {
        if (PreferenceManager.getDefaultSharedPreferences(context).getInt("IABTCF_gdprApplies", -1) == 0) {
            return ConsentStatus.NOT_REQUIRED;
        }
        // With no record this gives REQUIRED rather than UNKNOWN, which the UMP SDK gives before
        // any update.
        return prefs().getInt(KEY_STATUS, ConsentStatus.REQUIRED);
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    /**
     * The update is posted to the main looper, as the real request answers later, after the
     * caller has read the current status.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        Log.i("ConsentInformation", "requestConsentInfoUpdate underAge=" + params.tagForUnderAgeOfConsent
                + " status=" + getConsentStatus());
        // Always succeeds: nothing is fetched and onFailure is never called, unlike the UMP SDK,
        // whose request can fail and then calls onFailure.
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }
}
