package ads;

import android.content.Context;

import adcore.AdConfig;
import adcore.AdLoadCallback;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.AdInfo;
import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.b_2;
import com.unity3d.scar.adapter.common.d;

/**
 * Base ad loader class to load an SCAR ad
 *
 * @param <T> Type of the ad that is being loaded
 */
public abstract class AdLoader<T> {
    /** The context this ad is being loaded under. */
    protected Context context;
    /**
     * Must provide getAdString() and getAdUnitId(); load() and the subclasses read both.
     */
    protected AdConfig adConfig;
    protected QueryInfo queryInfo;
    /**
     * Null until setAd() is called. The show() methods check for that and report an error instead
     * of showing.
     */
    protected T ad;
    /**
     * Not set here: each subclass constructor assigns it, and load() dereferences it whenever a
     * callback is given.
     */
    protected AdEventHandler eventHandler;
    /** Receives the errors raised while loading or showing. */
    protected d errorReporter;

    public AdLoader(
        Context context,
        AdConfig adConfig,
        QueryInfo queryInfo,
        d errorReporter
    ) {
        this.context = context;
        this.adConfig = adConfig;
        this.queryInfo = queryInfo;
        this.errorReporter = errorReporter;
    }

    public void setAd(T ad) {
        this.ad = ad;
    }

    /**
     * Without queryInfo no request is built. The error goes to errorReporter and doLoad() is never
     * reached.
     */
    public void load(AdLoadCallback callback) {
        if (queryInfo != null) {
            AdInfo adInfo = new AdInfo(queryInfo, adConfig.getAdString());
            AdRequest adRequest = new AdRequest.Builder().setAdInfo(adInfo).build();
            // A null callback leaves the handler's earlier callback in place, and doLoad() still
            // runs.
            if (callback != null) {
                eventHandler.setLoadCallback(callback);
            }
            doLoad(adRequest, callback);
        } else {
            errorReporter.handleError(b_2.g(adConfig));
        }
    }

    /** To be implemented by subclass. */
    protected abstract void doLoad(AdRequest adRequest, AdLoadCallback callback);
}
