package com.brilano.adv2;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.brilano.tortanix.TortaNix;

public class ZAdInterInstanceChartboostAndroid extends ZAdInterInstanceBase {

    private static String TAG = "ChartboostInterstitial";
    private String adUnitId;

    /**
     * Only one instance is registered per adUnitId: a later instance with the same id takes the
     * callbacks over.
     */
    private ZAdInterInstanceChartboostAndroid(String adUnitId, long cppPointer) {
        super(cppPointer);
        this.adUnitId = adUnitId;

        TortaNix.AsyncRunOnUiThread(() -> {
            ZAdInterInstanceChartboostListener.getInstance().addListener(adUnitId, this);

            Log.i(TAG, "init ZAdInterInstanceChartboostAndroid with adUnitId: " + adUnitId);
        });
    }

    private boolean IsReady() {
        // Readiness comes from the Chartboost cache for the fixed "Default" location, not from
        // m_isReady. Every instance shares that location.
        return Chartboost.hasInterstitial("Default");
    }

    /**
     * Loading is not started by the constructor. Cache must be called before IsReady can become
     * true.
     */
    private void Cache() {
        TortaNix.AsyncRunOnUiThread(() -> {
            Chartboost.cacheInterstitial("Default");
        });
    }

    private void Show() {
        if (!IsReady()) {
            onAdShowFailedImpl("ad not ready");
            return;
        }

        TortaNix.AsyncRunOnUiThread(() -> {
            Chartboost.showInterstitial("Default");
        });
    }

    /**
     * Removes the registration under adUnitId if this instance made it. Registration and removal
     * both run on the UI thread.
     */
    protected void destroy() {
        TortaNix.AsyncRunOnUiThread(() -> {
            // Removes the entry for this id only while it is still this instance.
            ZAdInterInstanceChartboostListener.getInstance().removeListener(adUnitId, this);
        });
    }

    @Override
    protected native void onAdClose(long cppPointer);

    @Override
    protected native void onAdClick(long cppPointer);

    @Override
    protected native void onAdLoadFailed(long cppPointer, String errorMessage);

    @Override
    protected native void onAdLoadSucceed(long cppPointer);

    @Override
    protected native void onAdShowFailed(long cppPointer, String errorMessage);
}
