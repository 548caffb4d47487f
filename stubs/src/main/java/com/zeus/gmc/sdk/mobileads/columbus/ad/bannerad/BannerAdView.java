// Stand-in for the Columbus SDK's banner view: a plain view of the first requested size, loaded as in
// ColumbusAd; a loaded banner that is on a window logs its impression once, after a post.
package com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.zeus.gmc.sdk.mobileads.columbus.ad.ColumbusAd;

import java.util.List;

import adstandin.AdFill;

public class BannerAdView extends FrameLayout {
    private final Loader loader = new Loader();
    private List<AdSize> sizes;
    private BannerAdListener listener;
    private boolean impressionLogged;

    public BannerAdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(255, 193, 7));
    }

    public void setPlaceId(String placeId) {
        loader.setPlaceId(placeId);
    }

    public void setAdSizeList(List<AdSize> sizes) {
        this.sizes = sizes;
    }

    public void setAdEventListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAdWithBid(String adm) {
        loader.loadWithBid(adm);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdFill.post(this::logImpressionIfShown);
    }

    private void logImpressionIfShown() {
        if (!loader.isAdLoaded() || impressionLogged || !isAttachedToWindow() || listener == null) return;
        impressionLogged = true;
        listener.onLoggingImpression();
    }

    public void destroy() {
        loader.destroy();
    }

    private class Loader extends ColumbusAd {
        void setPlaceId(String id) {
            placeId = id;
        }

        void loadWithBid(String adm) {
            load(adm, () -> {
                impressionLogged = false;
                AdSize size = sizes == null || sizes.isEmpty() ? new AdSize(320, 50) : sizes.get(0);
                if (listener != null) listener.onAdLoaded(size.width, size.height);
                logImpressionIfShown();
            }, (code, message) -> {
                if (listener != null) listener.onAdError(new BannerAdError(code, message));
            });
        }
    }
}
