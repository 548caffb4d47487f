// Stand-in for the InMobi SDK's banner view: a plain view of the set size. load fills after a post to
// the main looper (unless a test made it fail, see adstandin.AdFill); a loaded banner that is on a
// window records its impression once, after a post.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import adstandin.AdFill;

public class InMobiBanner extends FrameLayout {
    private final String placementId;
    private BannerAdEventListener listener;
    private boolean loaded;
    private boolean impressionRecorded;
    private boolean destroyed;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = String.valueOf(placementId);
        setBackgroundColor(Color.rgb(255, 112, 67));
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setBannerSize(int widthDp, int heightDp) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(widthDp * density));
        setMinimumHeight(Math.round(heightDp * density));
    }

    public void load() {
        AdFill.load(placementId, () -> {
            if (destroyed || listener == null) return;
            loaded = true;
            impressionRecorded = false;
            listener.onAdLoadSucceeded(this, new AdMetaInfo());
            recordImpressionIfShown();
        }, () -> {
            if (!destroyed && listener != null) listener.onAdLoadFailed(this, new InMobiAdRequestStatus("No fill"));
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdFill.post(this::recordImpressionIfShown);
    }

    private void recordImpressionIfShown() {
        if (destroyed || !loaded || impressionRecorded || !isAttachedToWindow() || listener == null) return;
        impressionRecorded = true;
        listener.onAdImpression(this);
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
