// Stand-in for the TradPlus SDK's banner view: a plain view. loadAd fills after a post to the main
// looper (unless a test made it fail, see adstandin.AdFill); with auto-show closed the caller places
// the view itself, and a loaded banner that is on a window makes its impression once, after a post.
package com.tradplus.ads.open.banner;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

import java.util.UUID;

import adstandin.AdFill;

public class TPBanner extends FrameLayout {
    private BannerAdListener listener;
    private TPAdInfo loaded;
    private boolean destroyed;

    public TPBanner(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0, 150, 136));
    }

    public void closeAutoShow() {
        // The stand-in never places the view itself.
    }

    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String placementId) {
        AdFill.load(placementId, () -> {
            if (destroyed || listener == null) return;
            loaded = TPAdInfo.loaded(placementId, "Banner");
            listener.onAdLoaded(loaded);
            impressionIfShown();
        }, () -> {
            if (!destroyed && listener != null) listener.onAdLoadFailed(new TPAdError(TPAdError.NO_FILL, "no fill"));
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdFill.post(this::impressionIfShown);
    }

    private void impressionIfShown() {
        if (destroyed || loaded == null || loaded.impressionId != null || !isAttachedToWindow() || listener == null) return;
        loaded.impressionId = UUID.randomUUID().toString();
        listener.onAdImpression(loaded);
    }

    public void onDestroy() {
        destroyed = true;
        listener = null;
    }
}
