/*
 * Picks which TradPlus ad info to keep. It prefers the info passed to the callback, then the one
 * already cached, and otherwise looks it up through the TradPlus SDK by placement id. A blank id
 * or an SDK failure gives null.
 */
package com.velsavan.ad.adapter.tradplus.ad;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusSdk;
import com.velsavan.ad.common.LogTool;

final class TradPlusAdInfoSupport {
    private static final String TAG = "tortanix";

    private TradPlusAdInfoSupport() {
    }

    static TPAdInfo resolve(TPAdInfo callbackAdInfo,
                            TPAdInfo cachedAdInfo,
                            String placementId,
                            String logPrefix) {
        if (callbackAdInfo != null) {
            return callbackAdInfo;
        }
        if (cachedAdInfo != null) {
            return cachedAdInfo;
        }
        if (placementId == null || placementId.trim().isEmpty()) {
            LogTool.w(TAG, logPrefix + ": adInfo recovery skipped because adunitId is empty");
            return null;
        }
        try {
            TPAdInfo recoveredAdInfo = TradPlusSdk.getTPAdInfo(placementId);
            LogTool.d(TAG, logPrefix + ": callback adInfo is empty, recovery "
                    + (recoveredAdInfo == null ? "failed" : "succeeded"));
            return recoveredAdInfo;
        } catch (RuntimeException | LinkageError throwable) {
            LogTool.w(TAG, logPrefix + ": adInfo recovery unavailable: " + throwable.getMessage());
            return null;
        }
    }
}
