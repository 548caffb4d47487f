package com.velsavan.ad.model.bo;

/**
 * Follows one manual load (AdManager.loadAd) across the instances it starts and decides when the
 * load has succeeded or failed.
 */
public interface ManualLoadTrackerInterface {
    void onInstanceStartLoading();

    /** instance is null when nothing could be loaded at all. */
    void onInstanceLoadFailed(AdInstance instance, AdError error);

    void onInstanceLoadSucceed(AdInstance instance);

    /** A fallback load bracket has closed. */
    void onFallbackEnd();

    void setContext(AdPlacementLoadContext context);
}
