package com.velsavan.tracking.manager.userltv;

import com.velsavan.tracking.manager.protocol.TKSDKEvent;

/**
 * An LTV threshold of the day (USD of ad revenue) and the event sent when it is crossed.
 */
public class TKUserLTVRecord {
    public double revenue_threshold;
    public TKSDKEvent event;
}
