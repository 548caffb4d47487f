/*
 * Manages an AppLovin MAX banner view for one ad unit and passes its callbacks on to the
 * BannerInstance base. The MaxAdView is created lazily on the UI thread in cacheImpl, sized to
 * full width and the banner height, and reused for later loads until destroyAdView drops it. When
 * the host Activity is destroyed, markPendingDestroyAfterActivityDestroyed flags the old view; the
 * next cacheImpl destroys it before loading, and a 30-second main-thread timeout destroys it if no
 * load comes first. A generation counter makes stale timeouts do nothing. Each listener callback
 * that carries a MaxAd stores it, and that ad backs the ZMediationInfo getters.
 */
package com.velsavan.ad.adapter.applovin.max;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.banner.BannerHeightMode;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.BannerInstance;
import com.velsavan.ad.model.po.Adunit;

public class ApplovinMaxBannerInstance extends BannerInstance implements MaxAdViewAdListener, MaxAdRevenueListener, ZMediationInfo {

    /**
     * Null before the first load and after destroyAdView; getBanner and getBannerHeight expose it
     * directly.
     */
    protected MaxAdView adView;
    protected MaxAd maxAd;

    // 标记：原 Activity 已 destroy，下一次 cache 先销毁旧 MaxAdView 再加载
    // destroyGeneration 用于识别是哪一次标记，超时任务只处理自己对应的那一次
    private boolean pendingDestroyAfterActivityDestroyed = false;
    /**
     * Incremented on each mark and on each consumption; a timeout task acts only if the value
     * still equals the one it captured. Example: marking sets 1 and posts a task for 1; cacheImpl
     * consuming the mark raises the value to 2, so the task finds 2 and does nothing.
     */
    private int destroyGeneration = 0;
    // 兜底超时：若 Activity 已 destroy 但 cache 长时间未触发，到点强制销毁旧 adView
    private static final long DEFERRED_DESTROY_TIMEOUT_MS = 30_000L;

    public ApplovinMaxBannerInstance(Adunit adunit, AdInstanceListener instanceListener) {
        super(adunit, instanceListener);
    }

    @Override
    public View getBanner() {
        return adView;
    }

    @Override
    public float getBannerHeight() {
        // Height in pixels as laid out, so 0 until the view has been measured and placed.
        return adView == null ? 0 : adView.getHeight();
    }

    protected void setupBannerView() {
        if (adView == null) {
            // Adaptive mode uses an anchored adaptive configuration; other modes use a plain view
            // for the ad unit.
            if (AdManager.getInstance().getBannerManager().getBannerHeightMode() == BannerHeightMode.BannerAdaptiveMode) {
                MaxAdViewConfiguration configuration = MaxAdViewConfiguration.builder()
                        .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                        .build();
                adView =
                        new MaxAdView(adunit.id, configuration);
            } else {
                adView =
                        new MaxAdView(adunit.id);
            }
            adView.setListener(this);
            adView.setRevenueListener(this);
            int widthPx = ViewGroup.LayoutParams.MATCH_PARENT;
            // The banner height from the base is in dp and is converted here; for example 50 dp on
            // a density-2.0 screen gives 100 px.
            int heightPx = AppLovinSdkUtils.dpToPx(AdManager.getInstance().getContext(), getAdSizeBannerHeight());
            adView.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx));
        }
    }

    // 标记旧 adView 待销毁，并记录本次标记的代数
    @Override
    public void markPendingDestroyAfterActivityDestroyed() {
        pendingDestroyAfterActivityDestroyed = true;
        // Each mark makes earlier timeout tasks stale, so only the newest mark can force a
        // destroy.
        final int generation = ++destroyGeneration;
        LogTool.d("tortanix", "MaxBanner: marked pendingDestroyAfterActivityDestroyed, generation=" + generation);
        // 启动兜底超时 runnable，30 秒后仍未被 cache() 消费且 generation 未被覆盖 → 强制销毁旧 adView
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (pendingDestroyAfterActivityDestroyed && destroyGeneration == generation) {
                LogTool.w("tortanix", "MaxBanner: deferred destroy timeout (gen=" + generation + "), force destroying old adView.");
                destroyAdView();
                // The flag is cleared after the destroy so a later cacheImpl won't destroy the
                // next view.
                pendingDestroyAfterActivityDestroyed = false;
            }
        }, DEFERRED_DESTROY_TIMEOUT_MS);
    }

    @Override
    public boolean cacheImpl() {
        runOnUiThread(() -> {
            // Cleared so the mediation getters return null until the new load reports its ad.
            maxAd = null;
            // 若有待销毁标记，先销毁旧 adView 再加载
            if (pendingDestroyAfterActivityDestroyed) {
                LogTool.d("tortanix", "MaxBanner: consuming deferred destroy from Activity destroyed, gen=" + destroyGeneration);
                destroyAdView();
                pendingDestroyAfterActivityDestroyed = false;
                // 叠加 generation，使本次标记对应的超时任务失效
                destroyGeneration++;
            }
            // Runs after any deferred destroy, so a view from the destroyed Activity is replaced
            // with a new one.
            setupBannerView();
            adView.loadAd();
        });
        // Returns before the load starts; results arrive through onAdLoaded or onAdLoadFailed.
        return true;
    }

    // 如果第三方组件支持，自动刷新开关
    @Override
    public void onAdShown() {
        LogTool.d("on max banner ad show");
        startAutoRefresh();
    }

    @Override
    public void onAdHidden() {
        LogTool.d("on max banner ad hide");
        stopAutoRefresh();
    }

    // 如果第三方组件支持，自动刷新开关
    @Override
    public void startAutoRefresh() {
        LogTool.d("max adView startAutoRefresh");
        // Copied to a local because destroyAdView may null the field from another thread.
        MaxAdView adView = this.adView;
        if (adView != null) {
            adView.startAutoRefresh();
        }
    }

    // 如果第三方组件支持，自动刷新开关
    @Override
    public void stopAutoRefresh() {
        LogTool.d("max adView stopAutoRefresh");
        MaxAdView adView = this.adView;
        if (adView != null) {
            // Set before stopping, in the same way doDestroyAdView does it.
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        }
    }

    // 销毁AdView
    @Override
    public void releaseAd() {
        destroyAdView();
    }

    private void destroyAdView() {
        // 置空字段以避免重入销毁；后续所有需要访问原 adView 的地方都用本地变量 adToDestroy
        MaxAdView adToDestroy = this.adView;
        // Fields are cleared first, so a second call finds null and returns, and the getters stop
        // seeing the old ad.
        this.adView = null;
        this.maxAd = null;
        if (adToDestroy == null) return;
        // MaxAdView 是 android.view.View 子类，必须在主线程调用 stopAutoRefresh() 等触及 View 操作
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the work runs at once; from other threads it is posted and runs
            // later.
            doDestroyAdView(adToDestroy);
        } else {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> doDestroyAdView(adToDestroy));
        }
    }

    private void doDestroyAdView(MaxAdView view) {
        try {
            // 只做 stopAutoRefresh，引用已置空
            view.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            view.stopAutoRefresh();
        } catch (Exception e) {
            // Failures are only logged; the reference is already gone, so nothing retries.
            LogTool.e("tortanix", "MaxBanner destroyAdView failed: " + e.getMessage());
        }
    }

    // ==================== MaxAdListener ====================

    @Override
    public void onAdLoaded(final MaxAd ad) {
        LogTool.v("tortanix", "onAdLoaded: " + ad.toString());

        this.maxAd = ad;
        onAdLoadSucceed();
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        LogTool.v("tortanix", "onAdLoadFailed: " + adUnitId + " error: " + error);
        maxAd = null;
        onAdLoadFailed(String.format("ApplovinMaxBanner adLoadFailed: %s: %s", adUnitId, error));
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        LogTool.v("tortanix", "onAdHidden: " + ad.toString());
        this.maxAd = ad;
        onAdClosed();
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        LogTool.v("tortanix", "onAdDisplayFailed: " + ad.toString() + " error: " + error);
        this.maxAd = ad;
        onAdOpenFailed(error.getMessage());
    }

    // ==================== MAX AdView Ad Listener ====================

    @Override
    public void onAdDisplayed(MaxAd ad) {
        LogTool.v("tortanix", "onAdDisplayed: " + ad.toString());
        maxAd = ad;
        onAdOpened();
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        LogTool.v("tortanix", "onAdClicked: " + ad.toString());
        this.maxAd = ad;
        onAdClicked();
    }

    @Override
    public void onAdExpanded(final MaxAd ad) {
        LogTool.v("tortanix", "onAdExpanded: " + ad.toString());
        // Expand and collapse only refresh the stored ad; nothing is reported to the base.
        this.maxAd = ad;
    }

    @Override
    public void onAdCollapsed(final MaxAd ad) {
        LogTool.v("tortanix", "onAdCollapsed: " + ad.toString());
        this.maxAd = ad;
    }

    // ==================== MAX Ad Revenue Listener ====================

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        LogTool.v("tortanix", "onAdRevenuePaid: " + ad.getRevenue());
        this.maxAd = ad;
        onAdRevenuePaid(ad.getRevenue());
    }

    @Override
    public String getProvider() {
        return "max";
    }

    @Override
    public String getNetworkName() {
        if (maxAd == null) return null;
        return maxAd.getNetworkName();
    }

    @Override
    public String getNetworkPlacementId() {
        if (maxAd == null) return null;
        // Reports the ad's network placement, whereas the app-open instance reports the ad unit
        // id.
        return maxAd.getNetworkPlacement();
    }

    @Override
    public String getCreativeId() {
        if (maxAd == null) return null;
        return maxAd.getCreativeId();
    }

    @Override
    public String getAdReviewCreativeId() {
        if (maxAd == null) return null;
        return maxAd.getAdReviewCreativeId();
    }

    @Override
    public String getAdFormat() {
        try {
            // A null maxAd or missing format throws here and is caught, giving null.
            return maxAd.getFormat().getDisplayName();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getWaterfallName() {
        try {
            return maxAd.getWaterfall().getName();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public double getRevenue() {
        if (maxAd == null) return 0;
        return maxAd.getRevenue();
    }

    @Override
    public ZMediationInfo getMediationInfo() { return this; }

    /**
     * Tells the caller this view must go through the deferred destroy path above.
     */
    @Override
    public boolean needsDeferredDestroy() { return true; }
}
