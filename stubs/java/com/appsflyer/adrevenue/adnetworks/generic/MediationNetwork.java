// Stand-in for the AppsFlyer ad revenue SDK's mediation network names (the SDK is not served as a jar here).
package com.appsflyer.adrevenue.adnetworks.generic;

public enum MediationNetwork {
    /**
     * Only this value exists here, unlike the SDK's enum, which names more networks.
     */
    ironsource
}
