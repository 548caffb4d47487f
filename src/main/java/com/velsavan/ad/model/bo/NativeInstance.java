/*
 * Base class for native ad instances that keep ads in per-slot state keyed by NativeAdSlot.
 * Subclasses implement loading, views, readiness, expiry, destruction and promotion for each slot.
 * The generic isReady and isExpired look only at the CURRENT slot. The cache, show and
 * timeout-protector hooks are fixed results or no-ops, and load success is marked without
 * notifying the generic listener.
 */
package com.velsavan.ad.model.bo;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.NativeInstanceLoadListener;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.core.LogTool;

public abstract class NativeInstance extends AdInstance {

    private static final String TAG = "tortanixNative ->";

    public NativeInstanceLoadListener loadListener;

    public NativeInstance(Adunit adunit, AdunitGroup adunitGroup) {
        super(adunit, null, adunitGroup);
    }

    @Override
    public String getAdType() {
        return "native";
    }

    @Override
    public void checkAndCacheImpl() {
        // Native caching is not driven from here; kept as a no-op.
        LogTool.d(TAG, "checkAndCacheImpl no-op for native");
    }

    @Override
    public boolean isReady() {
        // Only the CURRENT slot counts, so a ready PREPARED or PENDING ad does not make the
        // instance ready until it is promoted.
        return isSlotReady(NativeAdSlot.CURRENT);
    }

    @Override
    public boolean isExpired() {
        return isSlotExpired(NativeAdSlot.CURRENT);
    }

    /**
     * The slot argument is ignored, so every slot reports the instance-wide eCPM.
     */
    public float getSlotEcpm(NativeAdSlot slot) {
        return getEcpm();
    }

    public void confirmLoadSucceedForSlot(NativeAdSlot slot) {
        // The slot argument is ignored here as well, and success is marked for the whole instance.
        markLoadSucceedWithoutNotifyListener();
    }

    public void notifyNativeOpenFailed(String errMsg) {
        // A null message is replaced with a default text before the open failure is marked.
        String message = (errMsg != null) ? errMsg : "native show failed";
        markNativeOpenFailedWithoutNotifyListener(message);
    }

    @Override
    public void runOnAdThread(Runnable task) {
        Handler handler = AdManager.getInstance().getAdWorkerHandler();
        // Same threading rule as for MREC: inline on the ad worker looper, posted from any other
        // thread.
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
            return;
        }
        handler.post(task);
    }

    public void setupNativeShowInfo(String placementToken, String appStartTimeToken) {
        setupNativeShowContext(placementToken, appStartTimeToken);
    }

    public abstract void loadNativeForSlot(NativeAdSlot slot, long generation);

    public abstract View getNativeView(NativeAdSlot slot);

    public abstract boolean isSlotReady(NativeAdSlot slot);

    public abstract boolean isSlotExpired(NativeAdSlot slot);

    public abstract void destroySlot(NativeAdSlot slot);

    /**
     * Destroys the slot only if its current load token matches {@code expectedToken}.
     */
    public abstract boolean destroySlotIfToken(NativeAdSlot slot, long expectedToken);

    /**
     * Abort all in-flight load callbacks without destroying slot state.
     */
    public void cancelAllInFlightLoads() {
        // Default no-op.
    }

    /**
     * Moves a slot's loaded ad from {@code from} to {@code to}.
     */
    public abstract void promoteSlot(NativeAdSlot from, NativeAdSlot to);

    @Override
    public boolean cacheImpl() {
        return false;
    }

    @Override
    public boolean showImpl() {
        return true;
    }

    @Override
    public void startAdOpenTimeOutProtector() {
        // no-op for native
    }

    @Override
    public void startAdCloseTimeoutProtector() {
        // no-op for native
    }
};
