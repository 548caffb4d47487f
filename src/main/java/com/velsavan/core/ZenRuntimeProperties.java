package com.velsavan.core;

import org.greenrobot.eventbus.EventBus;

/**
 * Process-wide ids that modules share (user id, Adjust id, Google advertising id). Setting the
 * user id or the Adjust id posts a sticky update event, so late subscribers still get the last
 * value.
 */
public class ZenRuntimeProperties {
    private static volatile String userId;
    private static volatile String adjustId = "";
    private static volatile String gpsAdid;

    public static class RuntimeUserIdUpdated {
        public final String userId;

        public RuntimeUserIdUpdated(String userId) {
            this.userId = userId;
        }
    }

    public static class RuntimeAdjustIdUpdated {
        public final String adjustId;

        public RuntimeAdjustIdUpdated(String adjustId) {
            this.adjustId = adjustId;
        }
    }

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String id) {
        userId = id;
        EventBus.getDefault().postSticky(new RuntimeUserIdUpdated(id));
    }

    public static String getAdjustId() {
        return adjustId;
    }

    public static void setAdjustId(String id) {
        adjustId = id;
        EventBus.getDefault().postSticky(new RuntimeAdjustIdUpdated(id));
    }

    public static String getGpsAdid() {
        return gpsAdid;
    }

    public static void setGpsAdid(String id) {
        gpsAdid = id;
    }
}
