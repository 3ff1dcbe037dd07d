// Stand-in for Alibaba UT's Tracker (com.ut.mini), not served: sends nothing.
package com.ut.mini;

public class Tracker {
    private String trackingId;

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }
}
