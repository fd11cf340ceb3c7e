/*
 * Gathers ad request signals by asking the Google Mobile Ads SDK to generate query info
 * asynchronously. d builds a default AdRequest, maps the format with toAdFormat, and wraps the
 * placement id and callbacks in a QueryInfoCallback that receives the result. c, which has no
 * placement id, passes a fixed message to f instead of generating anything.
 */
package scar.query;

import android.content.Context;

import b8.d;

import c8.e_2;
import c8.f_2;
import c8.g_2;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

public class ScarSignalProvider extends e_2
{
    private g_2<QueryInfo> queryCallback;

    public ScarSignalProvider(g_2<QueryInfo> middleCallback)
    {
        queryCallback = middleCallback;
    }

    @Override
    public void c(Context context, d adFormat, com.unity3d.scar.adapter.common.a_2 adUnitId, f_2 signal)
    {
        f("GMA v2000 - SCAR signal retrieval without a placementId not relevant", adUnitId, signal);
    }

    @Override
    public void d(Context context, String placementId, d adFormat, com.unity3d.scar.adapter.common.a_2 adUnitId, f_2 signal)
    {
        AdRequest request = new AdRequest.Builder().build();
        // The placementId, not the adUnitId parameter, becomes the id the success callback
        // reports.
        QueryInfoCallback queryInfoCallback = new QueryInfoCallback(placementId, new c8.d<>(adUnitId, queryCallback, signal));

        QueryInfo.generate(context, toAdFormat(adFormat), request, queryInfoCallback);
    }

    /**
     * Maps the given ad format to the matching GMA ad format.
     *
     * @return the GMA ad format to use, banner by default
     */
    public AdFormat toAdFormat(d adFormat) {
        // A null format would throw NullPointerException when switched on.
        switch (adFormat) {
            case BANNER:
                return AdFormat.BANNER;
            case INTERSTITIAL:
                return AdFormat.INTERSTITIAL;
            case REWARDED:
                return AdFormat.REWARDED;
        }

        // Any format beyond the three listed falls back to banner.
        return AdFormat.BANNER;
    }
}
