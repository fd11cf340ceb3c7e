// Stand-in for the IronSource ad quality SDK (not served as a jar here): records and logs the user id.
package com.ironsource.adqualitysdk.sdk;

import android.util.Log;

/**
 * Only keeps the id in a static field; nothing is tracked.
 */
public class IronSourceAdQuality {
    private static final IronSourceAdQuality instance = new IronSourceAdQuality();

    public static String userId;

    public static IronSourceAdQuality getInstance() {
        return instance;
    }

    public void changeUserId(String userId) {
        Log.d("IronSourceAdQuality", "changeUserId " + userId);
        IronSourceAdQuality.userId = userId;
    }
}
