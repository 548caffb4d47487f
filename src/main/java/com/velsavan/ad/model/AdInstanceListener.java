package com.velsavan.ad.model;

import com.velsavan.ad.model.bo.AdError;
import com.velsavan.ad.model.bo.AdInstance;

/**
 * What an AdInstance reports to its owner (the AdInstanceGroup that created it).
 */
public interface AdInstanceListener {
    void onAdLoadSucceed(AdInstance adInstance);

    void onAdLoadFailed(AdInstance adInstance, AdError error);

    void onAdOpened(AdInstance adInstance);

    void onAdOpenFailed(AdInstance adInstance, String errMsg);

    void onAdClicked(AdInstance adInstance);

    void onAdRewarded(AdInstance adInstance);

    void onAdClosed(AdInstance adInstance);
}
