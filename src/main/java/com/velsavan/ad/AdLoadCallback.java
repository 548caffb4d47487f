package com.velsavan.ad;

/**
 * Result of a manual load (AdManager.loadAd): exactly one of the two methods is called.
 */
public interface AdLoadCallback {
    void onLoadSuccess();

    void onLoadFailed(int errorCode, String errorMessage);
}
