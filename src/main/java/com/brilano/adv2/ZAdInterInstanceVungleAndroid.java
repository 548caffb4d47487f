package com.brilano.adv2;

import android.annotation.SuppressLint;
import android.util.Log;

import com.vungle.warren.Vungle;
import com.brilano.tortanix.TortaNix;

public class ZAdInterInstanceVungleAndroid extends ZAdInterInstanceBase {
    private String TAG = "VungleInter";
    String adUnitId;

    @SuppressLint("MissingPermission")
    private ZAdInterInstanceVungleAndroid(String adUnitId, long param) {
        super(param);
        this.adUnitId = adUnitId;
        // Only one instance is registered per id: a later instance with the same id replaces it.
        TortaNix.AsyncRunOnUiThread(()->{
            VungleRVListener.getInstance().addListener(adUnitId, this);

            Log.i(TAG,"init ZAdInterInstanceVungleAndroid with adUnitId: "+adUnitId);
        });
    }

    ////////////////////    Native JNI calling    ///////////////////////////////////////////////////////
    private void Cache(){
        TortaNix.AsyncRunOnUiThread(()->{
            Log.i(TAG,"request rewarded video with id: " +this.adUnitId);
            // If Vungle is not initialized, nothing is requested and a load failure is reported.
            if(!Vungle.isInitialized()){
                onAdFailedToLoadImpl("vungle not initialized");
            } else {
                Log.i(TAG,"vungle initialized, request rewarded video with id: " + this.adUnitId);
                Vungle.loadAd(this.adUnitId, VungleRVListener.getInstance().getLoadAdCallback());
            }
        });
    }

    private boolean IsReady() {
        // Readiness is asked from Vungle on each call; no local flag is kept.
        return Vungle.canPlayAd(this.adUnitId);
    }

    private void Show() {
        // Not-ready is reported right away on the calling thread.
        if(!IsReady()) {
            this.onAdShowFailedImpl("ad not ready");
            return;
        }

        TortaNix.AsyncRunOnUiThread(()->{
            Vungle.playAd(this.adUnitId, null, VungleRVListener.getInstance().getPlayAdCallback());
        });
    }

    @Override
    protected void destroy() {
        TortaNix.AsyncRunOnUiThread(()->{
            // Removes the entry for this id only while it is still this instance.
            VungleRVListener.getInstance().removeListener(this.adUnitId, this);
        });
    }

    ////////////////////    Native methods    ///////////////////////////////////////////////////////
    @Override
    protected native void onAdLoadSucceed(long param);

    @Override
    protected native void onAdShowFailed(long param, String error);

    @Override
    protected native void onAdLoadFailed(long param, String error);

    @Override
    protected native void onAdClick(long param);

    @Override
    protected native void onAdClose(long param);
}
