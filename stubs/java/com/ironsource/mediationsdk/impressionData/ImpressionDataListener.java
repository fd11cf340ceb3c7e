// Stand-in for the IronSource SDK's impression listener (the SDK is not served as a jar here).
package com.ironsource.mediationsdk.impressionData;

public interface ImpressionDataListener {
    void onImpressionSuccess(ImpressionData impressionData);
}
