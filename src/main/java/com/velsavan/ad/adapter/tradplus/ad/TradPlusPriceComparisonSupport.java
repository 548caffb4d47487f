/*
 * Asks the TradPlus SDK whether a given eCPM in dollars beats what the SDK holds for a placement,
 * and maps the answer onto a three-way result.
 */
package com.velsavan.ad.adapter.tradplus.ad;

import com.tradplus.ads.mgr.TPOutcome;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdPriceComparing;

final class TradPlusPriceComparisonSupport {
    private static final String TAG = "tortanix";

    private TradPlusPriceComparisonSupport() {
    }

    static AdPriceComparing.Result compare(double priceEcpmDollars, String placementId) {
        // Non-finite or negative prices and blank placement ids are never passed to the SDK. They
        // give UNAVAILABLE, as does any runtime or linkage error thrown by the SDK call.
        if (Double.isNaN(priceEcpmDollars) || Double.isInfinite(priceEcpmDollars)
                || priceEcpmDollars < 0 || placementId == null || placementId.trim().isEmpty()) {
            LogTool.w(TAG, "TradPlus price comparison unavailable, placementId="
                    + placementId + ", ecpm=" + priceEcpmDollars);
            return AdPriceComparing.Result.UNAVAILABLE;
        }
        try {
            return new TPOutcome().isTPW(priceEcpmDollars, placementId)
                    ? AdPriceComparing.Result.HIGHER
                    : AdPriceComparing.Result.NOT_HIGHER;
        } catch (RuntimeException | LinkageError throwable) {
            LogTool.w(TAG, "TradPlus price comparison unavailable: " + throwable.getMessage());
            return AdPriceComparing.Result.UNAVAILABLE;
        }
    }
}
