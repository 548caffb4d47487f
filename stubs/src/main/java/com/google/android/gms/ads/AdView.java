// Stand-in for the Google Mobile Ads SDK's banner view (AdView): a plain view of the banner's size.
// loadAd fills after a post to the main looper (see adstandin.AdFill); a loaded banner that is on a
// window logs its impression and pays once, after a post.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import adstandin.AdFill;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener paidEventListener;
    private ResponseInfo responseInfo;
    private boolean impressionLogged;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(66, 133, 244));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Unlike the Google Mobile Ads SDK, which throws when the ad size or ad unit id is unset, this
     * stub loads with whatever is set.
     */
    public void loadAd(AdRequest request) {
        AdFill.load(adUnitId, () -> {
            // With no listener set, the result is dropped and the banner stays unloaded, whereas
            // the SDK loads it anyway.
            if (destroyed || adListener == null) return;
            if (request.isBelowFloor(adUnitId)) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
                return;
            }
            responseInfo = new ResponseInfo(adUnitId);
            impressionLogged = false;
            adListener.onAdLoaded();
            logImpressionIfShown();
        }, () -> {
            if (!destroyed && adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdFill.post(this::logImpressionIfShown);
    }

    private void logImpressionIfShown() {
        if (destroyed || responseInfo == null || impressionLogged || !isAttachedToWindow()) return;
        impressionLogged = true;
        if (adListener != null) adListener.onAdImpression();
        if (paidEventListener != null) {
            paidEventListener.onPaidEvent(new AdValue(Math.round(AdFill.revenueFor(adUnitId) * 1_000_000)));
        }
    }

    public void destroy() {
        destroyed = true;
        responseInfo = null;
    }
}
