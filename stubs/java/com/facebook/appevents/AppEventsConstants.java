// Stand-in for the Facebook SDK's app event names (not served as a jar here).
package com.facebook.appevents;

public final class AppEventsConstants {
    public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";

    private AppEventsConstants() {}
}
