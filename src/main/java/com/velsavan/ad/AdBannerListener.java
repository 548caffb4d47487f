package com.velsavan.ad;

/**
 * Banner listener: told the banner's height in dp whenever it is shown (height) or hidden (0).
 */
public interface AdBannerListener extends AdListener {
    void onAdHeightChanged(int height);
}
