// Stand-in for the IronSource SDK's placement (the SDK is not served as a jar here): a placement name and its reward.
package com.ironsource.mediationsdk.model;

/**
 * Has no reward name and no getter for the placement name.
 */
public class Placement {
    private final String placementName;
    private final int rewardAmount;

    public Placement(String placementName, int rewardAmount) {
        this.placementName = placementName;
        this.rewardAmount = rewardAmount;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    @Override
    public String toString() {
        return "Placement{name=" + placementName + ", rewardAmount=" + rewardAmount + "}";
    }
}
