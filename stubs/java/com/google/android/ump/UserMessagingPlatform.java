// Stand-in for Google's User Messaging Platform (not served as a jar here): the consent form is
// taken as the user's consent, and no IABTCF_* key is written.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class UserMessagingPlatform {
    /** Set only by a test: the user closes the form without consenting. */
    public static boolean userDeclines;

    private UserMessagingPlatform() {}

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    /** Shows the form only while consent is REQUIRED; the listener is called in every case. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation info = getConsentInformation(activity);
        if (info.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED && !userDeclines) {
            Log.i("UserMessagingPlatform", "consent form: the user consents");
            info.recordObtained();
        }
        // Called at once with a null error; the UMP SDK calls it only after its form closes or
        // fails.
        listener.onConsentFormDismissed(null);
    }
}
