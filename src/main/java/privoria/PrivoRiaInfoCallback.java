/*
 * Adapts QueryInfo generation results to a SignalCallback, tagging each success with the ad unit
 * id given at construction.
 */
package privoria;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

import signals.SignalCallback;

public class PrivoRiaInfoCallback extends QueryInfoGenerationCallback {

    private String adUnitId;
    private SignalCallback callback;

    public PrivoRiaInfoCallback(String adUnitId, SignalCallback callback) {
        this.adUnitId = adUnitId;
        this.callback = callback;
    }

    @Override
    public void onFailure(String error) {
        // The error string is passed on unchanged.
        callback.onFailure(error);
    }

    @Override
    public void onSuccess(QueryInfo queryInfo) {
        // Sends the query string and the full QueryInfo along with the stored ad unit id.
        callback.onSuccess(adUnitId, queryInfo.getQuery(), queryInfo);
    }
}
