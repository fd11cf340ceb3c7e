/*
 * Collects an ad query signal: it builds an ad request from the injected factory, maps the ad type
 * to an AdFormat and starts QueryInfo generation, with results delivered through a
 * PrivoRiaInfoCallback wrapping the reporter and lifecycle.
 */
package privoria;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;

import adformat.AdType;

import request.AdRequestFactory;

import signals.BaseSignalCollector;
import signals.SignalCallbackListener;
import signals.SignalsResult;

public class PrivoRiaGenerator extends BaseSignalCollector {

    /**
     * Supplies a new AdRequest for each collection call.
     */
    private AdRequestFactory requestFactory;

    public PrivoRiaGenerator(AdRequestFactory requestFactory) {
        super();
        this.requestFactory = requestFactory;
    }

    /**
     * Generation is asynchronous; the reporter and lifecycle see the result only through the
     * callback, which also carries the ad unit id.
     */
    @Override
    public void collectSignal(Context context, String adUnitId, AdType format, com.unity3d.scar.adapter.common.a_2 reporter, SignalsResult applicationLifecycle) {
        AdRequest adRequest = requestFactory.buildAdRequest();
        PrivoRiaInfoCallback callback = new PrivoRiaInfoCallback(adUnitId, new SignalCallbackListener<>(reporter, applicationLifecycle));
        QueryInfo.generate(context, toAdFormat(format), adRequest, callback);
    }

    @Override
    public void collectSignalForFormat(Context context, AdType format, com.unity3d.scar.adapter.common.a_2 reporter, SignalsResult applicationLifecycle) {
        // Resolves the ad unit id for the format through the inherited getAdUnitId, then takes the
        // same path as collectSignal.
        String adUnitId = getAdUnitId(format);
        collectSignal(context, adUnitId, format, reporter, applicationLifecycle);
    }

    /**
     * Only BANNER, INTERSTITIAL and REWARDED have a direct match; every other type maps to
     * AdFormat.UNKNOWN.
     */
    public AdFormat toAdFormat(AdType format) {
        switch (format) {
            case BANNER:
                return AdFormat.BANNER;
            case INTERSTITIAL:
                return AdFormat.INTERSTITIAL;
            case REWARDED:
                return AdFormat.REWARDED;
            default:
                return AdFormat.UNKNOWN;
        }
    }
}
