// Stand-in for the IronSource SDK's banner view (the SDK is not served as a jar here): an empty FrameLayout of the banner size.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener;

/**
 * Draws no ad; it only sets its minimum size to the dp size times density, so 320x50 at density
 * 2.0 gives 640x100 px.
 */
public class IronSourceBannerLayout extends FrameLayout {
    private final ISBannerSize size;
    String placementName;
    LevelPlayBannerListener listener;
    boolean destroyed;

    IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        this.size = size;
        final float density = activity.getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(size.getWidth() * density));
        setMinimumHeight(Math.round(size.getHeight() * density));
    }

    public ISBannerSize getSize() {
        return size;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public void setLevelPlayBannerListener(LevelPlayBannerListener listener) {
        this.listener = listener;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
