package com.velsavan.ad;

/**
 * AdMrecListener of the SDK
 */
public interface AdMrecListener extends AdListener {
    /**
     * Called when the size of the Adview has been changed
     *
     * @param height - AdView height
     */
    default void onAdHeightChanged(int height) {
    }
}
