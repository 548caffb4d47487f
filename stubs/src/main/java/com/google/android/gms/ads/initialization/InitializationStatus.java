// Stand-in for the Google Mobile Ads SDK's init result: no mediation adapters, so an empty status map.
package com.google.android.gms.ads.initialization;

import java.util.Collections;
import java.util.Map;

public class InitializationStatus {
    public Map<String, String> getAdapterStatusMap() {
        return Collections.emptyMap();
    }
}
