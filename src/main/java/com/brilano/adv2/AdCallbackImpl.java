/*
 * Declares package-private hooks for loading, load or show failure with an error text, clicks,
 * impressions, expiry and closing.
 */
package com.brilano.adv2;

/**
 * Callback interface for listening ad events.
 */
interface AdCallbackImpl {
    void onAdClosedImpl();

    void onAdLoadedImpl();

    void onAdFailedToLoadImpl(String error);

    void onAdClickedImpl();

    void onAdExpiredImpl();

    void onAdShowFailedImpl(String error);

    void onAdLogImpression();
}
