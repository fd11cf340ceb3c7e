// Stand-in for Play services' GoogleApiAvailability (not served as a jar here): Play services count as present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /** What isGooglePlayServicesAvailable answers; only a test's own call sets another code. */
    public static int availability = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** A plain framework dialog that names the error; requestCode is not used. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Unlike Play services' dialog, whose button starts a resolution under requestCode, this
        // only shows the code, and OK just closes it.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is unavailable (error " + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
