/*
 * Runs periodic bidding rounds over registered bid instance groups, holding one group per ad type
 * and slot. Groups are registered once. Each call to checkCacheWithTimer starts a round only after
 * the bid interval has passed, and then asks each enabled group to cache.
 */
package com.velsavan.ad.manager;

import com.velsavan.ad.common.AdConstant;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.bo.BidInstanceGroup;
import com.velsavan.ad.model.bo.Placement;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class BiddingManager {
    public final String TAG = "tortanixBiddingManager";
    public HashMap<String, BidInstanceGroup> groups = new HashMap<>();
    public long lastCheckTime = 0;
    public static final BiddingManager instance = new BiddingManager();

    public static BiddingManager getInstance() {
        return instance;
    }

    public void registerInstanceGroup(BidInstanceGroup group) {
        if (group == null) {
            LogTool.e(TAG, "AdBiddingManager, registerInstanceGroup: failed because invalid bidInstanceGroup");
            return;
        }
        Placement placement = group.getPlacement();
        // The key is adType:slot, so registering a second group for the same placement replaces
        // the first.
        String key = placement.getAdType() + ":" + placement.getSlot();
        groups.put(key, group);
    }

    public void checkCacheWithTimer() {
        // a new round of bidding will start when
        // 1. there are some groups registered
        // 2. and the timer runs out
        if (groups.isEmpty() || Calendar.getInstance().getTimeInMillis() - lastCheckTime < AdConstant.AD_BID_INTERVAL) {
            return;
        }

        com.velsavan.core.LogTool.i(TAG, "AdBiddingManager, checkCacheWithTimer, start a new round of bidding. " + groups.size() + " groups registered.");
        for (Map.Entry<String, BidInstanceGroup> entry : groups.entrySet()) {
            if (entry.getValue() == null || !entry.getValue().getPlacement().isEnabled()) {
                LogTool.e(TAG, "AdBiddingManager, checkCacheWithTimer, skip invalid BidInstanceGroup or placement is disabled");
                continue;
            }
            entry.getValue().cache();
        }

        // The timestamp is taken after every group has been asked to cache, so the next interval
        // counts from the end of this round.
        lastCheckTime = Calendar.getInstance().getTimeInMillis();
    }
}
