/*
 * Shows IronSource demand-only rewarded videos for one native peer, using adUnitId as the
 * IronSource instance id. Registering with ZAdInterRVInstanceIronSourceListener ties SDK events
 * for that id to this object. Cache only logs: no load is started here, and availability arrives
 * through the shared listener's availability callback.
 */
package com.brilano.adv2;

import android.annotation.SuppressLint;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.brilano.tortanix.TortaNix;

public class ZAdInterRVInstanceIronSourceAndroid extends ZAdInterRVInstanceBase {
    private String TAG = "IronSourceRV";
    String adUnitId;

    @SuppressLint("MissingPermission")
    private ZAdInterRVInstanceIronSourceAndroid(final String adUnitId, final long cppPointer) {
        super(cppPointer);
        this.adUnitId = adUnitId;
        TortaNix.AsyncRunOnUiThread(() -> {
            // The latest instance registered for an adUnitId is mapped, replacing an earlier one.
            ZAdInterRVInstanceIronSourceListener.getInstance().addListener(adUnitId, this);
            Log.i(TAG, "init ZAdInterRVInstanceIronSourceAndroid with adUnitId: " + adUnitId);
        });
    }

    private void Cache() {
        Log.i(TAG, "(No use with IronSource) request rewarded video with id: " + adUnitId);
    }

    /**
     * Availability is asked of the SDK directly instead of being read from m_isReady.
     */
    private boolean IsReady() {
        return IronSource.isISDemandOnlyRewardedVideoAvailable(adUnitId);
    }

    /**
     * When no video is available, the failure goes through onAdShowFailedImpl, the same path the
     * shared listener uses for an SDK show failure.
     */
    private void Show() {
        if (!IsReady()) {
            onAdShowFailedImpl("ad not ready");
            return;
        }

        TortaNix.AsyncRunOnUiThread(() -> IronSource.showISDemandOnlyRewardedVideo(adUnitId));
    }

    @Override
    protected void destroy() {
        TortaNix.AsyncRunOnUiThread(() -> {
            // Removes the entry for this id only while it is still this instance.
            ZAdInterRVInstanceIronSourceListener.getInstance().removeListener(adUnitId, this);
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
