/*
 * Base for banner ad instances. Subclasses supply the view and its height, and this class attaches
 * that view to the bottom of the activity's content root on the main thread. hide detaches it
 * later through the UI thread. Show state lives in currentActivity and shownBannerView, so
 * setActivity must precede showImpl, and hide clears both before posting the removal. Paid revenue
 * is recorded on the ad thread into a daily recorder and an accumulating tracker before listeners
 * are notified.
 */
package com.velsavan.ad.model.bo;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.AdBannerManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.tracking.recorder.AdRevenueTimeRecorder;
import com.velsavan.ad.tracking.trackers.AdRevenueAccuTracker;
import com.velsavan.ad.tracking.trackers.AdTracker;

public abstract class BannerInstance extends AdInstance {
    private static final String TAG = "tortanixBannerV2 ->";
    public static final int AD_BANNER_HEIGHT = 42;
    public static final int AD_BANNER_HEIGHT_STANDARD = 50;
    public static final int AD_BANNER_HEIGHT_TABLET = 90;
    /**
     * Widths in dp: getAdSizeBannerWidth picks the largest of 728, 600 and 320 that the screen
     * width reaches.
     */
    public static final int AD_BANNER_WIDTH = 320;
    public static final int AD_BANNER_WIDTH_TABLET_LARGE = 728;
    public static final int AD_BANNER_WIDTH_TABLET_MIDDLE = 600;
    /**
     * Threshold handed to AdRevenueAccuTracker in onAdRevenuePaid for each banner revenue event.
     */
    private static final double BANNER_REVENUE_REPORT_THRESHHOLD = 0.005D;
    protected Activity currentActivity;
    protected int showOffset;
    /**
     * Set only after showImpl has added the view to the root; hide reads it to know which view to
     * remove.
     */
    private View shownBannerView;

    public BannerInstance(Adunit adunit, AdInstanceListener adInstanceListener) {
        super(adunit, adInstanceListener);
    }

    @Override
    public void checkAndCacheImpl() {
        // Banners are cached straight away with no readiness check.
        this.cache();
    }

    public abstract View getBanner();

    public abstract float getBannerHeight();

    /**
     * Drops references without touching the view hierarchy; an attached view stays attached.
     */
    public void clearBannerReferences() {
        this.shownBannerView = null;
        this.currentActivity = null;
    }

    /**
     * Resets load and show flags and cancels the load timeout, but leaves the ad object unreleased
     * for reuse.
     */
    public void clearLoadAndShowStateWithoutRelease() {
        this.isLoading = false;
        this.isLoaded = false;
        this.clearShowSessionState();
        if (this.adLoadTimeoutProtector != null) {
            this.adLoadTimeoutProtector.cancel();
        }
    }

    /**
     * 创建 banner 的布局参数，停靠在容器底部，showOffset 大于 0 时设置底部边距。
     */
    public ViewGroup.LayoutParams createBannerLayoutParams(Activity activity, ViewGroup container) {

        // The offset has the maximum banner height (dp) converted to pixels subtracted from it.
        // For example, showOffset 200, height 50 and density 2 give 200 - 100 = 100 px of bottom
        // margin, applied only when showOffset > 0.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int maxBannerHeight = AdManager.getInstance().getBannerManager().getBannerAdSizeHeight();
        int adjustedShowOffset = (int) (this.showOffset - maxBannerHeight * metrics.density);
        if (container instanceof FrameLayout) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int) AdManager.getInstance().getBannerHeightInPixels(),
                    Gravity.BOTTOM);
            if (this.showOffset > 0) {
                layoutParams.bottomMargin = adjustedShowOffset;
            }

            return layoutParams;
        }

        if (container instanceof RelativeLayout) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) AdManager.getInstance().getBannerHeightInPixels());
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            if (this.showOffset > 0) {
                layoutParams.setMargins(0, 0, 0, adjustedShowOffset);
            }

            return layoutParams;
        }

        // Any other container gets plain full-width params with no bottom alignment and no offset.
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) AdManager.getInstance().getBannerHeightInPixels());
    }

    public int getAdSizeBannerHeight() {
        return this.getBannerManager().getBannerAdSizeHeight();
    }

    /**
     * Needs a non-null activity from AdManager. Width is pixels divided by density, e.g. 1600 px
     * at density 2 is 800 dp, which gives 728, and 1080 px at 2.625 is about 411 dp, which gives
     * 320. Full-width mode returns the raw dp width instead.
     */
    public int getAdSizeBannerWidth() {
        Activity activity = AdManager.getInstance().getActivity();

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float width = (float) metrics.widthPixels / metrics.density;

        // fullWidth 开启时返回屏幕宽度（dp）
        if (this.getBannerManager().isFullWidth()) return (int) width;

        if (width >= AD_BANNER_WIDTH_TABLET_LARGE) {
            return AD_BANNER_WIDTH_TABLET_LARGE;
        } else if (width >= AD_BANNER_WIDTH_TABLET_MIDDLE) {
            return AD_BANNER_WIDTH_TABLET_MIDDLE;
        }

        return AD_BANNER_WIDTH;
    }

    @Override
    public String getAdType() {
        return "banner";
    }

    public AdBannerManager getBannerManager() {
        return AdManager.getInstance().getBannerManager();
    }

    /**
     * Fields are captured and cleared before posting, so a later showImpl works on fresh state.
     * Without an activity the view is left in place and onAdHidden is not called.
     */
    public void hide() {
        View bannerToHide = this.shownBannerView;
        Activity hideActivity = this.currentActivity;
        this.shownBannerView = null;
        this.currentActivity = null;
        this.clearShowSessionState();

        if (hideActivity == null) {
            LogTool.e("tortanix", "BannerInstance.hide skipped view removal, no valid hideActivity.");
            return;
        }

        try {
            // View removal, stopping refresh and the onAdHidden hook all run on the UI thread,
            // where view changes are allowed.
            hideActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BannerInstance.this.stopAutoRefresh();
                        if (bannerToHide != null) {
                            if (bannerToHide.getParent() != null) {
                                ((ViewGroup) bannerToHide.getParent()).removeView(bannerToHide);
                            }
                            bannerToHide.setVisibility(View.INVISIBLE);
                        }

                        BannerInstance.this.onAdHidden();
                    } catch (Exception exception) {
                        com.velsavan.core.LogTool.e("tortanix", "BannerInstance.hide view removal failed: %s",
                                new Object[]{exception.getLocalizedMessage()});
                    }
                }
            });
        } catch (Exception exception) {
            com.velsavan.core.LogTool.e("tortanix", "BannerInstance.hide runOnUiThread failed: %s",
                    new Object[]{exception.getLocalizedMessage()});
        }
    }

    @Override
    public boolean isReady() {
        // Readiness reflects only the loaded flag.
        return this.isLoaded;
    }

    public void markPendingDestroyAfterActivityDestroyed() {
    }

    public boolean needsDeferredDestroy() {
        return false;
    }

    /**
     * Hook called from hide on the UI thread after the view has been removed.
     */
    public void onAdHidden() {
    }

    @Override
    public void onAdRevenuePaid(double revenue) {
        // The work runs on the ad thread. An exception in recording or tracking is logged and
        // skips notifyAdRevenuePaid, because notification comes last.
        this.runOnAdThread(() -> {
            try {
                Context context = AdManager.getInstance().getContext();
                AdRevenueTimeRecorder dialyRecorder = AdRevenueTimeRecorder.Recorders.getDefaultDialyRecorder(context);
                dialyRecorder.recordRevenueForType(revenue, getAdType());

                new AdRevenueAccuTracker(BANNER_REVENUE_REPORT_THRESHHOLD, getAdType() + "_revenue_paid", AdManager.getInstance().getContext())
                        .addRevenue(revenue).setAdRevenueDailyRecord(dialyRecorder)
                        .addProperty("currentRevenue", revenue)
                        .addProperty("adType", getAdType())
                        .setAdInstance(this)
                        .setDynamicFloorInfo(getAdInstanceGroup())
                        .setEcpmInstanceMetrics(this)
                        .send();

                notifyAdRevenuePaid(revenue);
            } catch (Exception e) {
                e.printStackTrace();
                com.velsavan.core.LogTool.e("tortanix", "onAdRevenuePaid, error occurred: %s",
                        new Object[]{e.getLocalizedMessage()});
            }
        });
    }

    @Override
    public void releaseAd() {
    }

    public void setActivity(Activity activity) {
        this.currentActivity = activity;
    }

    public void setShowOffset(int showOffset) {
        this.showOffset = showOffset;
    }

    @Override
    public boolean showImpl() {
        // View changes below must happen on the main thread. Every failure path clears references
        // so a later hide does not act on a stale view.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            LogTool.e(TAG, "showImpl must run on main thread.");
            this.clearBannerReferences();
            return false;
        }

        try {
            if (this.currentActivity == null) {
                LogTool.e(TAG, "showImpl failed, no valid currentActivity.");
                this.clearBannerReferences();
                return false;
            }

            View banner = this.getBanner();
            if (banner == null) {
                LogTool.e(TAG, "showImpl failed, no valid banner view.");
                this.clearBannerReferences();
                return false;
            }

            Activity activity = this.currentActivity;
            if (activity.isFinishing() || activity.isDestroyed()) {
                LogTool.e(TAG, "showImpl failed, activity is finishing or destroyed.");
                this.clearBannerReferences();
                return false;
            }

            ViewGroup rootView = activity.findViewById(android.R.id.content);
            if (rootView == null) {
                LogTool.e(TAG, "showImpl failed, rootView is null.");
                this.clearBannerReferences();
                return false;
            }

            // 显示banner
            banner.setVisibility(View.VISIBLE);
            // addView throws if the view already has a parent, so it is detached from any earlier
            // container first.
            if (banner.getParent() != null) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }

            rootView.addView(banner, this.createBannerLayoutParams(activity, rootView));
            // Keeps the banner drawn above content added to the root before it.
            rootView.bringChildToFront(banner);
            this.shownBannerView = banner;
            // Called only after the view is attached and recorded; the base hook is empty.
            this.onAdShown();

            return true;
        } catch (Exception exception) {
            com.velsavan.core.LogTool.e("tortanix", "showImpl failed with error: %s",
                    new Object[]{exception.getLocalizedMessage()});
            this.clearBannerReferences();
            return false;
        }
    }

    @Override
    public void startAdCloseTimeoutProtector() {
    }

    @Override
    public void startAdOpenTimeOutProtector() {
    }

    public void startAutoRefresh() {
    }

    /**
     * Called by hide before view removal; a no-op unless a subclass overrides it.
     */
    public void stopAutoRefresh() {
    }

    /**
     * Banner 不生成实例追踪器。
     *
     * @param trackerName 追踪器名称
     * @return null
     */
    @Override
    public AdTracker generateInstanceTracker(String trackerName) {
        return null;
    }

    public void onAdShown() {
    }
}
