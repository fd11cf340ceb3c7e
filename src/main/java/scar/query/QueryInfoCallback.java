/*
 * Adapts the ads SDK's query-info callback to a c8.a_2 callback: failures pass through with their
 * message, and a success hands over the stored ad unit id together with the query string and the
 * full QueryInfo.
 */
package scar.query;

import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

/**
 * Helper class for handling callbacks of the signal request.
 */
public class QueryInfoCallback extends QueryInfoGenerationCallback
{
    private String adUnitId;
    private c8.a_2 signalCallback;

    public QueryInfoCallback(String adUnitId, c8.a_2 signalCallback)
    {
        this.adUnitId = adUnitId;
        this.signalCallback = signalCallback;
    }

    @Override
    public void onFailure(String errorMessage)
    {
        signalCallback.onFailure(errorMessage);
    }

    @Override
    public void onSuccess(QueryInfo queryInfo)
    {
        signalCallback.a(adUnitId, queryInfo.getQuery(), queryInfo);
    }
}
