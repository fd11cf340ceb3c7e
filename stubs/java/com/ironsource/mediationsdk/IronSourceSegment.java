// Stand-in for the IronSource SDK's user segment (the SDK is not served as a jar here).
package com.ironsource.mediationsdk;

/**
 * Holds only a segment name.
 */
public class IronSourceSegment {
    private String segmentName;

    public void setSegmentName(String segmentName) {
        this.segmentName = segmentName;
    }

    public String getSegmentName() {
        return segmentName;
    }
}
