package com.velsavan.ad;

/**
 * Callbacks of the full-screen ad types (interstitial, rewarded video, app open). Every method has
 * an empty default, so a listener implements only those it needs.
 */
public interface AdListener {
    default void onAdOpened(String slot, String customParams) {
    }

    default void onAdOpenFailed(String slot, String customParams) {
    }

    /**
     * @param isRewarded true when a rewarded video earned its reward before closing
     */
    default void onAdClosed(String slot, String customParams, boolean isRewarded) {
    }
}
