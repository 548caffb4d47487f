/*
 * Names the three slots a native instance can hold ads in; promoteSlot moves a loaded ad between
 * them.
 */
package com.velsavan.ad.model.bo;

public enum NativeAdSlot {
    PREPARED,
    CURRENT,
    PENDING
};
