// Stand-in for the IronSource SDK's ad info (the SDK is not served as a jar here): the ad unit and network of an ad.
package com.ironsource.mediationsdk.adunit.adapter.utility;

/**
 * Exposes no getters; only toString shows its fields.
 */
public class AdInfo {
    private final String adUnit;
    private final String adNetwork;

    public AdInfo(String adUnit, String adNetwork) {
        this.adUnit = adUnit;
        this.adNetwork = adNetwork;
    }

    @Override
    public String toString() {
        return "AdInfo{adUnit=" + adUnit + ", adNetwork=" + adNetwork + "}";
    }
}
