/*
 * Listener for native ads that may be told of a height change.
 */
package com.velsavan.ad;

public interface AdNativeListener extends AdListener {

    /**
     * Default does nothing, so implementers override it only when they need the new height.
     */
    default void onAdHeightChanged(int height) {}
}
