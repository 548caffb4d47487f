package com.velsavan.ad.adapter.tradplus;

import com.tradplus.ads.base.bean.TPAdError;

/**
 * Turns a TradPlus error into the message the ad instances report, e.g. "TradPlus error 12: no fill".
 */
public final class TradPlusErrorUtil {
    private TradPlusErrorUtil() {
    }

    public static String formatError(TPAdError error) {
        if (error == null) {
            return "TradPlus error: unknown";
        }
        return "TradPlus error " + error.getErrorCode() + ": " + error.getErrorMsg();
    }
}
