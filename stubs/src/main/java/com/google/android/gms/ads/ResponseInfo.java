// Stand-in for the Google Mobile Ads SDK's response info (ResponseInfo): one response id per filled ad.
package com.google.android.gms.ads;

import java.util.UUID;

public class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();
    private final AdapterResponseInfo loadedAdapter;

    ResponseInfo(String adUnitId) {
        loadedAdapter = new AdapterResponseInfo(adUnitId);
    }

    public String getResponseId() {
        return responseId;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapter;
    }
}
