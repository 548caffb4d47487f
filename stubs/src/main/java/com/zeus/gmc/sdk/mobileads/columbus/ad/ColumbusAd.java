// Part of the Columbus stand-in (no SDK class of this name): loading, shared by the banner,
// interstitial and rewarded video. A load fills after a post to the main looper (unless a test made it
// fail, see adstandin.AdFill); with a bid's markup (adm) it fills only from markup that the Columbus
// auction gave for this placement, and empty markup means there was no bid.
package com.zeus.gmc.sdk.mobileads.columbus.ad;

import org.json.JSONObject;

import adstandin.AdFill;

public abstract class ColumbusAd {
    public static final int NO_FILL = 1001;
    public static final int INVALID_BID = 1002;

    public interface Failure {
        void failed(int code, String message);
    }

    protected String placeId;
    private boolean loaded;
    protected boolean destroyed;

    protected void load(String adm, Runnable filled, Failure failure) {
        loaded = false;
        AdFill.load(placeId, () -> {
            if (destroyed) return;
            if (adm != null && !isBidFor(adm, placeId)) {
                failure.failed(INVALID_BID, adm.isEmpty() ? "no bid" : "bid is not for placement " + placeId);
                return;
            }
            loaded = true;
            filled.run();
        }, () -> {
            if (!destroyed) failure.failed(NO_FILL, "no fill");
        });
    }

    private static boolean isBidFor(String adm, String placeId) {
        try {
            return placeId.equals(new JSONObject(adm).optString("tagId"));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isAdLoaded() {
        return loaded && !destroyed;
    }

    /** True, once, when a loaded ad is there to show. */
    protected boolean takeLoaded() {
        boolean wasLoaded = isAdLoaded();
        loaded = false;
        return wasLoaded;
    }

    public void destroy() {
        destroyed = true;
    }
}
