/*
 * Loads and shows a full-screen rewarded ad. The constructor wires a RewardedListener to this
 * loader. The inherited load builds the request and calls doLoad, and show displays the held ad
 * while passing the listener's reward callback.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.unity3d.scar.adapter.common.b_2;
import com.unity3d.scar.adapter.common.d;
import com.unity3d.scar.adapter.common.i_2;

import adcore.AdConfig;
import adcore.AdLoadCallback;
import adcore.FullScreenAd;

public class RewardedAdLoader extends AdLoader<RewardedAd> implements FullScreenAd {

    public RewardedAdLoader(
        Context context,
        QueryInfo queryInfo,
        AdConfig adConfig,
        d errorReporter,
        i_2 scarListener
    ) {
        super(context, adConfig, queryInfo, errorReporter);
        // Assigned in the constructor because the inherited load uses eventHandler before doLoad
        // runs.
        eventHandler = new RewardedListener(scarListener, this);
    }

    /** Starts loading a SCAR ad. */
    @Override
    protected void doLoad(AdRequest adRequest, AdLoadCallback unused) {
        // The callback parameter is ignored because the inherited load already stored it on the
        // event handler; the result arrives through the listener's load callback.
        RewardedAd.load(
            context,
            adConfig.getAdUnitId(),
            adRequest,
            ((RewardedListener) eventHandler).getAdLoadCallback()
        );
    }

    /** Binds and shows the loaded ad. */
    @Override
    public void show(Activity activity) {
        if (ad != null) {
            // The reward listener from the same RewardedListener is passed so reward events go to
            // the same handler as the load events.
            ad.show(activity, ((RewardedListener) eventHandler).getRewardListener());
        } else {
            // Reached when show runs while no ad has been set; nothing is shown.
            errorReporter.handleError(b_2.a(adConfig));
        }
    }
}
