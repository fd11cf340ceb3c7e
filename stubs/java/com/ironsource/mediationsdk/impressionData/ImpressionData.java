// Stand-in for the IronSource SDK's impression data (the SDK is not served as a jar here): one shown ad and its revenue.
package com.ironsource.mediationsdk.impressionData;

import java.util.Locale;
import java.util.UUID;

/**
 * Built from arguments, with a random auction id and the device locale's country, where the SDK
 * reports the auction and location it served.
 */
public class ImpressionData {
    private final String adUnit;
    private final String adNetwork;
    private final String placement;
    private final String segmentName;
    private final double revenue;
    private final double lifetimeRevenue;
    private final String auctionId = UUID.randomUUID().toString();

    public ImpressionData(String adUnit, String adNetwork, String placement, String segmentName, double revenue, double lifetimeRevenue) {
        this.adUnit = adUnit;
        this.adNetwork = adNetwork;
        this.placement = placement;
        this.segmentName = segmentName;
        this.revenue = revenue;
        this.lifetimeRevenue = lifetimeRevenue;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    // The stand-in serves every ad from a single instance of its one network.
    public String getInstanceId() {
        return "0";
    }

    public String getInstanceName() {
        return adNetwork;
    }

    public String getAuctionId() {
        return auctionId;
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getPlacement() {
        return placement;
    }

    public double getRevenue() {
        return revenue;
    }

    // The revenue is the stand-in's set price, not a measured one.
    public String getPrecision() {
        return "estimated";
    }

    public double getLifetimeRevenue() {
        return lifetimeRevenue;
    }

    public String getSegmentName() {
        return segmentName;
    }
}
