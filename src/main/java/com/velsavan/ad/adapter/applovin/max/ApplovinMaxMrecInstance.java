/*
 * Builds, loads and tears down one MAX MREC view for MrecInstance. loadMrec captures a generation
 * number and posts to the main thread. There it disposes of the previous view and its listener
 * context, then builds a new view whose AdViewContext routes callbacks into the handle methods.
 * Those methods act only while isCurrentContext holds. releaseAd clears the fields on the calling
 * thread at once, then disposes of views on the main thread. The disposal also removes a view that
 * a load task may have installed in between. ready, maxAd and loadedSizePx are filled only by a
 * successful load.
 */
package com.velsavan.ad.adapter.applovin.max;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.MrecLayoutMode;
import com.velsavan.ad.model.MediationInfoSnapshot;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.MrecInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

import java.lang.ref.WeakReference;

/**
 * MAX MREC instance.
 *
 * <p>This class creates and owns a real MAX {@link MaxAdView}. The MAX view
 * construction is done on the Android main Thread. Load callbacks carry a weak
 * owner reference, and loads are tagged with a generation, so stale callbacks
 * from released instances are ignored.
 */
public class ApplovinMaxMrecInstance extends MrecInstance implements ZMediationInfo {

    /**
     * Published only together with activeContext, on the main thread, after both generation checks
     * pass.
     */
    private volatile MaxAdView adView;
    private volatile AdViewContext activeContext;
    private volatile MaxAd maxAd;
    private volatile boolean released;
    private volatile boolean ready;
    /**
     * Always replaced, never mutated, and getLoadedAdSizePx hands out copies.
     */
    private volatile Point loadedSizePx = new Point();
    /**
     * Bumped by every loadMrec and releaseAd; posted tasks compare it with the value they
     * captured.
     */
    private volatile int loadGeneration;

    public ApplovinMaxMrecInstance(Adunit adunit, AdunitGroup adunitGroup) {
        super(adunit, adunitGroup);
    }

    @Override
    public void loadMrec(Point targetSizePx, MrecLayoutMode mode) {
        // While a load is pending or after success, further calls are ignored; releaseAd resets
        // both flags so a new load can start.
        if (isLoading || ready) {
            return;
        }
        isLoading = true;
        startCacheTime = System.currentTimeMillis();
        released = false;
        // For example, a load captures 3; if releaseAd runs before the posted task, loadGeneration
        // becomes 4 and the task exits at its first check.
        final int generation = ++loadGeneration;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (released || generation != loadGeneration) return;
            // The old context is deactivated before the new view exists, so late callbacks from
            // the old view find no owner.
            MaxAdView oldView = adView;
            AdViewContext oldContext = activeContext;
            adView = null;
            activeContext = null;
            maxAd = null;
            ready = false;
            if (oldContext != null) oldContext.deactivate();
            disposeViewOnUiThread(oldView);

            Context context = AdManager.getInstance().getContext();
            MaxAdViewConfiguration configuration = null;
            if (mode == MrecLayoutMode.ADAPTIVE) {
                // Adaptive width is at least 1 dp and maximum height at least 32 dp; for example,
                // a 900x60 px target at density 3 gives 300 dp wide and a 20 dp height raised to
                // 32 dp.
                int widthDp = Math.max(1, AppLovinSdkUtils.pxToDp(context, targetSizePx.x));
                int maxHeightDp = Math.max(32, AppLovinSdkUtils.pxToDp(context, targetSizePx.y));
                configuration = MaxAdViewConfiguration.builder()
                        .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.INLINE)
                        .setAdaptiveWidth(widthDp)
                        .setInlineMaximumHeight(maxHeightDp)
                        .build();
            }
            MaxAdView nextView = configuration == null
                    ? new MaxAdView(adunit.id, MaxAdFormat.MREC)
                    : new MaxAdView(adunit.id, MaxAdFormat.MREC, configuration);
            AdViewContext nextContext = new AdViewContext(this, nextView);
            nextView.setListener(nextContext);
            nextView.setRevenueListener(nextContext);
            // Auto refresh stays off until startAutoRefresh, which acts only after a successful
            // load.
            nextView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            nextView.stopAutoRefresh();
            // Fixed mode ignores the target and uses 300x250 dp; adaptive mode uses the target in
            // pixels, with the height raised to at least 32 dp.
            int widthPx = mode == MrecLayoutMode.ADAPTIVE
                    ? Math.max(1, targetSizePx.x)
                    : AppLovinSdkUtils.dpToPx(context, 300);
            int heightPx = mode == MrecLayoutMode.ADAPTIVE
                    ? Math.max(AppLovinSdkUtils.dpToPx(context, 32), targetSizePx.y)
                    : AppLovinSdkUtils.dpToPx(context, 250);
            nextView.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx));

            // Checked again because releaseAd or another loadMrec may run on another thread while
            // the view is built; the new view is then discarded and never published.
            if (released || generation != loadGeneration) {
                nextContext.deactivate();
                disposeViewOnUiThread(nextView);
                return;
            }
            activeContext = nextContext;
            adView = nextView;
            LogTool.i("tortanix", "load MAX MREC unit=%s mode=%s target=%dx%d",
                    adunit.id, mode.getConfigValue(), targetSizePx.x, targetSizePx.y);
            nextView.loadAd();
        });
    }

    @Override
    public View getMrecView() {
        return adView;
    }

    @Override
    public Point getLoadedAdSizePx() {
        // A copy, so callers cannot change the stored size.
        return new Point(loadedSizePx);
    }

    @Override
    public boolean isMrecReady() {
        return ready && adView != null && maxAd != null;
    }

    @Override
    public float getMrecEcpm() {
        // Revenue per impression times 1000 gives eCPM; for example, 0.002 becomes 2.0.
        return maxAd == null ? 0f : (float) (maxAd.getRevenue() * 1000);
    }

    @Override
    public void startAutoRefresh() {
        // Conditions are read when the task runs, so a release or reset posted earlier prevents
        // the restart.
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAdView view = adView;
            if (!released && ready && view != null) {
                view.startAutoRefresh();
            }
        });
    }

    @Override
    public void stopAutoRefresh() {
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAdView view = adView;
            if (view != null) {
                view.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
                view.stopAutoRefresh();
            }
        });
    }

    @Override
    public void releaseAd() {
        // Fields are cleared on the calling thread so isMrecReady and getMrecView report the
        // release at once; the generation bump makes any pending load task quit.
        released = true;
        final int generation = ++loadGeneration;
        ready = false;
        isLoading = false;
        isLoaded = false;
        loadedSizePx = new Point();
        MaxAdView oldView = adView;
        AdViewContext oldContext = activeContext;
        adView = null;
        activeContext = null;
        maxAd = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (oldContext != null) oldContext.deactivate();
            disposeViewOnUiThread(oldView);
            // Runs only if no loadMrec came after this release, and sweeps any view and context a
            // load task published after the fields above were cleared.
            if (released && generation == loadGeneration) {
                AdViewContext replacementContext = activeContext;
                MaxAdView replacementView = adView;
                activeContext = null;
                adView = null;
                maxAd = null;
                // The identity checks keep the same context or view from being deactivated or
                // destroyed twice.
                if (replacementContext != oldContext && replacementContext != null) {
                    replacementContext.deactivate();
                }
                if (replacementView != oldView) {
                    disposeViewOnUiThread(replacementView);
                }
            }
        });
    }

    /**
     * Must run on the main thread: it stops refresh, removes the listeners, detaches the view from
     * its parent and destroys it, and logs any exception rather than throwing.
     */
    private void disposeViewOnUiThread(MaxAdView view) {
        if (view == null) return;
        try {
            view.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            view.stopAutoRefresh();
            view.setListener(null);
            view.setRevenueListener(null);
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.destroy();
        } catch (Exception e) {
            LogTool.e("tortanix", "release MAX MREC failed: " + e.getMessage());
        }
    }

    private boolean isCurrentContext(AdViewContext context) {
        // The pair check context.view == adView, together with the active flag, rejects callbacks
        // from any view replaced or released since.
        return !released && context != null && context.active && context == activeContext && context.view == adView;
    }

    private void handleAdLoaded(AdViewContext context, MaxAd ad) {
        if (!isCurrentContext(context)) return;
        maxAd = ad;
        Context appContext = AdManager.getInstance().getContext();
        // When the size is missing or not positive, it falls back to 300x250 dp per side; for
        // example, a 320x0 size becomes 320x250 dp.
        int widthDp = ad.getSize() != null && ad.getSize().getWidth() > 0 ? ad.getSize().getWidth() : 300;
        int heightDp = ad.getSize() != null && ad.getSize().getHeight() > 0 ? ad.getSize().getHeight() : 250;
        loadedSizePx = new Point(
                AppLovinSdkUtils.dpToPx(appContext, widthDp),
                AppLovinSdkUtils.dpToPx(appContext, heightDp));
        ready = true;
        if (loadListener != null) loadListener.onMrecLoaded(this);
    }

    /**
     * Leaves ready false, so isMrecReady stays false after a failure.
     */
    private void handleAdLoadFailed(AdViewContext context, String adUnitId, MaxError error) {
        if (!isCurrentContext(context)) return;
        if (loadListener != null) {
            loadListener.onMrecLoadFailed(this, "mrec load failed unit " + adUnitId + ": " + error);
        }
    }
    @Override
    public String getProvider() { return "max"; }

    @Override
    public String getNetworkName() { return maxAd == null ? null : maxAd.getNetworkName(); }

    @Override
    public String getNetworkPlacementId() { return maxAd == null ? null : maxAd.getNetworkPlacement(); }

    @Override
    public String getCreativeId() { return maxAd == null ? null : maxAd.getCreativeId(); }

    @Override
    public String getAdReviewCreativeId() { return maxAd == null ? null : maxAd.getAdReviewCreativeId(); }

    @Override
    public String getAdFormat() { return maxAd == null ? null : maxAd.getFormat().getDisplayName(); }

    @Override
    public String getWaterfallName() {
        return maxAd == null || maxAd.getWaterfall() == null ? null : maxAd.getWaterfall().getName();
    }

    @Override
    public double getRevenue() { return maxAd == null ? 0 : maxAd.getRevenue(); }

    @Override
    public ZMediationInfo getMediationInfo() { return this; }

    private void handleAdClicked(AdViewContext context, MaxAd ad) {
        if (!isCurrentContext(context)) return;
        // The snapshot describes the ad passed to this callback rather than the stored maxAd.
        MediationInfoSnapshot snapshot = mediationSnapshotForAd(ad);
        if (loadListener != null) loadListener.onMrecClicked(this, snapshot);
    }

    private void handleAdRevenuePaid(AdViewContext context, MaxAd ad) {
        if (!isCurrentContext(context)) return;
        MediationInfoSnapshot snapshot = mediationSnapshotForAd(ad);
        if (loadListener != null) loadListener.onMrecRevenuePaid(this, ad.getRevenue(), snapshot);
    }

    private MediationInfoSnapshot mediationSnapshotForAd(MaxAd ad) {
        // Returns null for a null ad; a missing waterfall or format gives a null field, not an
        // exception.
        if (ad == null) return null;
        String waterfallName = ad.getWaterfall() == null ? null : ad.getWaterfall().getName();
        String adFormat = ad.getFormat() == null ? null : ad.getFormat().getDisplayName();
        return new MediationInfoSnapshot(
                "max",
                ad.getNetworkName(),
                ad.getNetworkPlacement(),
                ad.getCreativeId(),
                adFormat,
                waterfallName,
                ad.getAdReviewCreativeId(),
                ad.getRevenue());
    }

    /**
     * One per MaxAdView. After deactivate, owner() returns null, so every callback from that view
     * is dropped. The weak reference does not keep the instance alive.
     */
    private static final class AdViewContext implements MaxAdViewAdListener, MaxAdRevenueListener {
        private final WeakReference<ApplovinMaxMrecInstance> ownerRef;
        private volatile boolean active = true;
        private volatile MaxAdView view;

        AdViewContext(ApplovinMaxMrecInstance owner, MaxAdView view) {
            ownerRef = new WeakReference<>(owner);
            this.view = view;
        }

        void deactivate() {
            active = false;
            view = null;
        }

        private ApplovinMaxMrecInstance owner() {
            return active ? ownerRef.get() : null;
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            ApplovinMaxMrecInstance owner = owner();
            if (owner != null) owner.handleAdLoaded(this, ad);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            ApplovinMaxMrecInstance owner = owner();
            if (owner != null) owner.handleAdLoadFailed(this, adUnitId, error);
        }

        @Override
        public void onAdRevenuePaid(MaxAd ad) {
            ApplovinMaxMrecInstance owner = owner();
            if (owner != null) owner.handleAdRevenuePaid(this, ad);
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            ApplovinMaxMrecInstance owner = owner();
            if (owner != null) owner.handleAdClicked(this, ad);
        }

        /**
         * Display, hide, expand and collapse events are not forwarded.
         */
        @Override
        public void onAdDisplayed(MaxAd ad) {}

        @Override
        public void onAdHidden(MaxAd ad) {}

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {}

        @Override
        public void onAdExpanded(MaxAd ad) {}

        @Override
        public void onAdCollapsed(MaxAd ad) {}
    }
}
