/*
 * Callbacks a NativeInstance uses to report per-slot loads, failures with a description, and
 * expiry, with a costTime value on loads and failures, plus paid revenue and clicks.
 */
package com.velsavan.ad.model;

import com.velsavan.ad.model.bo.NativeAdSlot;
import com.velsavan.ad.model.bo.NativeInstance;

public interface NativeInstanceLoadListener {

    void didLoadSlot(NativeInstance nativeInstance, NativeAdSlot slot, long costTime);

    void didFailSlot(NativeInstance nativeInstance, NativeAdSlot slot, long costTime, String desc);

    void didPayRevenue(NativeInstance nativeInstance, double revenue);

    void didExpireSlot(NativeInstance nativeInstance, NativeAdSlot slot);

    void didClick(NativeInstance nativeInstance);
}
