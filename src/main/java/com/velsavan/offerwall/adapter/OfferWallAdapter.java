package com.velsavan.offerwall.adapter;

import android.app.Activity;

import com.velsavan.offerwall.config.OfferWallConfig;
import com.velsavan.offerwall.config.OfferWallShowOptions;
import com.velsavan.offerwall.listener.OfferWallStartCallback;
import com.velsavan.offerwall.model.VirtualCurrencyOptions;

/**
 * Interface for Offer Wall adapters.
 * <p>
 * Defines the contract for Offer Wall SDK implementations.
 */
public interface OfferWallAdapter {

    /**
     * Starts the Offer Wall SDK with the given configuration.
     * Callbacks are invoked based on success/failure.
     *
     * @param activity The activity context
     * @param config   The Offer Wall configuration
     * @param callback Callback to receive success/failure events
     */
    void start(Activity activity, OfferWallConfig config, OfferWallStartCallback callback);

    /**
     * Shows the Offer Wall UI.
     *
     * @param placementId The placement identifier (null for default)
     * @param options     Display options (null for defaults)
     */
    void show(String placementId, OfferWallShowOptions options);

    /**
     * Sets the GDPR consent and CCPA privacy string for the user.
     *
     * @param gdprConsent True if user consents to GDPR data processing
     * @param ccpaString  IAB US Privacy String (can be null)
     */
    void updateConsent(boolean gdprConsent, String ccpaString);

    /**
     * Sets the user ID for the session.
     *
     * @param userId The user ID (can be null to clear)
     */
    void updateUserId(String userId);

    /**
     * Requests virtual currency.
     * Results are provided via the reward listener.
     * Requires that virtual currency was configured during start().
     *
     * @param options Optional request configuration (null for defaults)
     */
    void requestVirtualCurrency(VirtualCurrencyOptions options);

    /**
     * Checks if the Offer Wall SDK is initialized.
     *
     * @return true if initialized, false otherwise
     */
    boolean isInitialized();
}
