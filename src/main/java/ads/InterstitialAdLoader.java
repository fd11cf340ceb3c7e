/*
 * Loads and shows a full-screen interstitial ad. The constructor wires an InterstitialListener to
 * this loader. The inherited load builds the request and calls doLoad, and show displays whatever
 * is held in the ad field or reports an error.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.b_2;
import com.unity3d.scar.adapter.common.d;
import com.unity3d.scar.adapter.common.h_2;

import adcore.AdConfig;
import adcore.AdLoadCallback;
import adcore.FullScreenAd;

public class InterstitialAdLoader extends AdLoader<InterstitialAd> implements FullScreenAd {

    public InterstitialAdLoader(
        Context context,
        QueryInfo queryInfo,
        AdConfig adConfig,
        d errorReporter,
        h_2 scarListener
    ) {
        super(context, adConfig, queryInfo, errorReporter);
        // Assigned in the constructor because the inherited load uses eventHandler before doLoad
        // runs.
        eventHandler = new InterstitialListener(scarListener, this);
    }

    /** Starts loading a SCAR ad. */
    @Override
    protected void doLoad(AdRequest adRequest, AdLoadCallback unused) {
        // The callback parameter is ignored because the inherited load already stored it on the
        // event handler; the result comes back through the listener's load callback.
        InterstitialAd.load(
            context,
            adConfig.getAdUnitId(),
            adRequest,
            ((InterstitialListener) eventHandler).getAdLoadCallback()
        );
    }

    /** Binds and shows the loaded ad. */
    @Override
    public void show(Activity activity) {
        if (ad != null) {
            ad.show(activity);
        } else {
            // Reached when show runs while no ad has been set, for example before loading
            // finished; nothing is displayed.
            errorReporter.handleError(b_2.a(adConfig));
        }
    }
}
