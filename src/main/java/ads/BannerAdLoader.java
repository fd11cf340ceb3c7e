/*
 * Loads a banner ad into a caller-supplied layout. The constructor creates the AdView and a
 * BannerListener. The inherited load builds the request and calls doLoad, which attaches,
 * configures and loads the view; destroy detaches it again.
 */
package ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.d;
import com.unity3d.scar.adapter.common.g_2;

import adcore.AdConfig;
import adcore.AdLoadCallback;

public class BannerAdLoader extends AdLoader<AdView> {
    /**
     * Layout that receives the banner on load and loses it in destroy; when null, both do nothing
     * and no error is reported.
     */
    private RelativeLayout container;
    private AdView bannerView;
    /**
     * Width and height go unchanged into AdSize, which reads them as density-independent pixels.
     */
    private int width;
    private int height;

    public BannerAdLoader(
        Context context,
        QueryInfo queryInfo,
        RelativeLayout container,
        AdConfig adConfig,
        int width,
        int height,
        d errorReporter,
        g_2 scarListener
    ) {
        super(context, adConfig, queryInfo, errorReporter);
        this.container = container;
        this.width = width;
        this.height = height;

        bannerView = new AdView(context);
        // Set here because the inherited load calls setLoadCallback on eventHandler before doLoad
        // runs.
        eventHandler = new BannerListener(scarListener, this);
    }

    /** Starts loading a SCAR ad. */
    @Override
    protected void doLoad(AdRequest adRequest, AdLoadCallback callback) {
        if (container != null && bannerView != null) {
            container.addView(bannerView);
            bannerView.setAdSize(new AdSize(width, height));
            bannerView.setAdUnitId(adConfig.getAdUnitId());
            // The listener is attached before loadAd so the load outcome reaches the
            // BannerListener.
            bannerView.setAdListener(((BannerListener) eventHandler).getAdListener());
            bannerView.loadAd(adRequest);
        }
    }

    // Should be used when user wants to remove banner from the view.
    public void destroy() {
        if (container != null && bannerView != null) {
            container.removeView(bannerView);
        }
    }
}
