/*
 * Loads and shows Vungle rewarded ads for one native peer whose placement id is adUnitId. The
 * object registers with VungleRVListener under that id, and destroy unregisters it. Cache and Show
 * hand the SDK the load and play callbacks obtained from that listener. Readiness is asked of
 * Vungle.canPlayAd rather than tracked locally.
 */
package com.brilano.adv2;

import android.annotation.SuppressLint;
import android.util.Log;

import com.vungle.warren.Vungle;
import com.brilano.tortanix.TortaNix;

public class ZAdInterRVInstanceVungleAndroid extends ZAdInterRVInstanceBase {
    private String TAG = "VungleRV";
    String adUnitId;

    @SuppressLint("MissingPermission")
    private ZAdInterRVInstanceVungleAndroid(final String adUnitId, final long cppPointer) {
        super(cppPointer);
        this.adUnitId = adUnitId;
        TortaNix.AsyncRunOnUiThread(() -> {
            // An existing registration for this adUnitId is replaced.
            VungleRVListener.getInstance().addListener(adUnitId, this);
            Log.i(TAG, "init ZAdInterRVInstanceVungleAndroid with adUnitId: " + adUnitId);
        });
    }

    /**
     * The log calls and the initialization check all run in the deferred UI task, not on the
     * caller's thread.
     */
    private void Cache() {
        TortaNix.AsyncRunOnUiThread(() -> {
            Log.i(TAG, "request rewarded video with id: " + adUnitId);
            // If Vungle is not initialized, a load failure is reported to the native side.
            if (!Vungle.isInitialized()) {
                onAdFailedToLoadImpl("vungle not initialized");
                return;
            }
            Log.i(TAG, "vungle initialized, request rewarded video with id: " + adUnitId);
            // The load callback comes from the VungleRVListener singleton rather than from this
            // object.
            Vungle.loadAd(adUnitId, VungleRVListener.getInstance().getLoadAdCallback());
        });
    }

    private boolean IsReady() {
        return Vungle.canPlayAd(adUnitId);
    }

    /**
     * An ad that cannot be played is reported through onAdShowFailedImpl before any UI task is
     * queued. playAd receives a null config together with the singleton's play callback.
     */
    private void Show() {
        if (!IsReady()) {
            onAdShowFailedImpl("ad not ready");
            return;
        }

        TortaNix.AsyncRunOnUiThread(() ->
                Vungle.playAd(adUnitId, null, VungleRVListener.getInstance().getPlayAdCallback()));
    }

    @Override
    protected void destroy() {
        TortaNix.AsyncRunOnUiThread(() -> {
            // Removes the entry for this id only while it is still this instance.
            VungleRVListener.getInstance().removeListener(adUnitId, this);
        });
    }

    /**
     * Native hooks. onAdLogImpression and onAdExpired keep the base class's empty bodies.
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
