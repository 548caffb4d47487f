package com.velsavan.ad.manager;

/**
 * A placement-based ad type manager (app open, interstitial, rewarded video): see
 * BasePlacementManager.
 */
public interface PlacementManager extends AdDebugProvider {
}
