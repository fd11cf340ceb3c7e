// Stand-in for AppsFlyer's consent data (not served as a jar here).
package com.appsflyer;

public final class AppsFlyerConsent {
    public final boolean subjectToGdpr;
    /** Null when GDPR does not apply. */
    public final Boolean dataUsageConsent;
    public final Boolean adsPersonalizationConsent;

    private AppsFlyerConsent(boolean subjectToGdpr, Boolean dataUsageConsent, Boolean adsPersonalizationConsent) {
        this.subjectToGdpr = subjectToGdpr;
        this.dataUsageConsent = dataUsageConsent;
        this.adsPersonalizationConsent = adsPersonalizationConsent;
    }

    public static AppsFlyerConsent forGDPRUser(boolean hasConsentForDataUsage, boolean hasConsentForAdsPersonalization) {
        return new AppsFlyerConsent(true, hasConsentForDataUsage, hasConsentForAdsPersonalization);
    }

    public static AppsFlyerConsent forNonGDPRUser() {
        return new AppsFlyerConsent(false, null, null);
    }

    @Override
    public String toString() {
        return "gdpr=" + subjectToGdpr + " dataUsage=" + dataUsageConsent + " adsPersonalization=" + adsPersonalizationConsent;
    }
}
