/*
 * Drives Chartboost rewarded videos for one native peer. The constructor registers this object
 * with ZAdInterInstanceChartboostListener under adUnitId, and destroy removes it. Caching, the
 * readiness check and showing all use the fixed Chartboost location "Default". Events that arrive
 * through the base-class *Impl callbacks end in the native hooks declared at the bottom.
 */
package com.brilano.adv2;

import android.annotation.SuppressLint;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.brilano.tortanix.TortaNix;

public class ZAdInterRVInstanceChartboostAndroid extends ZAdInterRVInstanceBase {
    private String TAG = "ChartboostRV";
    String adUnitId;

    @SuppressLint("MissingPermission")
    private ZAdInterRVInstanceChartboostAndroid(final String adUnitId, final long cppPointer) {
        super(cppPointer);
        this.adUnitId = adUnitId;
        // Registration runs later on the UI thread. An existing entry for the same adUnitId is
        // replaced.
        TortaNix.AsyncRunOnUiThread(() -> {
            ZAdInterInstanceChartboostListener.getInstance().addListener(adUnitId, this);
            Log.i(TAG, "init ZAdInterRVInstanceChartboostAndroid with adUnitId: " + adUnitId);
        });
    }

    private void Cache() {
        Log.i(TAG, "request rewarded video with id: " + adUnitId);
        // onStart and the cache request run together in one UI task, with onStart first and the
        // current activity passed to it.
        TortaNix.AsyncRunOnUiThread(() -> {
            Chartboost.onStart(TortaNix.getActivity());
            Chartboost.cacheRewardedVideo("Default");
        });
    }

    private boolean IsReady() {
        return Chartboost.hasRewardedVideo("Default");
    }

    /**
     * Readiness is checked on the calling thread. If nothing is cached, the failure goes through
     * onAdShowFailedImpl, so it reaches the native onAdShowFailed by the same deferred path as a
     * network error.
     */
    private void Show() {
        if (!IsReady()) {
            onAdShowFailedImpl("ad not ready");
            return;
        }

        TortaNix.AsyncRunOnUiThread(() -> Chartboost.showRewardedVideo("Default"));
    }

    @Override
    protected void destroy() {
        TortaNix.AsyncRunOnUiThread(() -> {
            // Removes the entry for this id only while it is still this instance.
            ZAdInterInstanceChartboostListener.getInstance().removeListener(adUnitId, this);
        });
    }

    /**
     * Native hooks that receive the pointer from the base class. onAdLogImpression and onAdExpired
     * keep the base class's empty bodies.
     */
    @Override
    protected native void onAdLoadFailed(final long cppPointer, final String info);

    @Override
    protected native void onAdLoadSucceed(final long cppPointer);

    @Override
    protected native void onAdClick(final long cppPointer);

    @Override
    protected native void onAdClose(final long cppPointer);

    @Override
    protected native void onAdRewarded(final long cppPointer);

    @Override
    protected native void onAdShowFailed(final long cppPointer, final String info);

}
