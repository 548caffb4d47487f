// Stand-in for the TradPlus SDK's price comparison: true when the placement's loaded ad pays more than
// the given price (USD per thousand impressions).
package com.tradplus.ads.mgr;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusSdk;

public class TPOutcome {
    public boolean isTPW(double priceEcpmDollars, String placementId) {
        TPAdInfo info = TradPlusSdk.getTPAdInfo(placementId);
        return info != null && Double.parseDouble(info.ecpm) > priceEcpmDollars;
    }
}
