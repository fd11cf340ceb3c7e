// Stand-in for Google's User Messaging Platform consent form (not served as a jar here): its
// dismissed listener.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
