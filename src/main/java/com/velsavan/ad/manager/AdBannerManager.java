/*
 * Manages a single banner placement: init builds it from the default slot of the banner config
 * map, showBanner takes the top ready instance and shows it in an activity on the main thread, and
 * instances the placement later reports through onAdInstanceAdded can replace the one on screen.
 * The fields shown, showOffset, activity and currentBanner are shared between these paths; shown
 * is set before any instance exists, so an instance that arrives later is displayed automatically.
 * While a banner is up the manager is registered with the default EventBus so it can release the
 * banner when its activity is destroyed. Registered listeners get the banner height on each show
 * and 0 on hide or cleanup.
 */
package com.velsavan.ad.manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.velsavan.ad.AdBannerListener;
import com.velsavan.ad.AdListener;
import com.velsavan.ad.AdLoadCallback;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.AdConstant;
import com.velsavan.ad.manager.banner.BannerHeightMode;
import com.velsavan.ad.message.ActivityDestroyedMessage;
import com.velsavan.ad.model.bo.AdError;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.BannerInstance;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.ad.model.po.AdPlacement;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.ad.ui.listviewadapter.AdTypeListItem;
import com.velsavan.core.LogTool;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.util.DeviceTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * AdBannerManager - 横幅广告管理器
 *
 * Banner 依赖 activity 进行展示；activity 销毁后需要释放对 banner 的引用，防止内存泄漏。
 */
public class AdBannerManager implements Placement.Listener, AdDebugProvider {
    /**
     * Manager-specific log tag, used for most lines here instead of AdConstant.TAG.
     */
    private static final String TAG = "tortanixBanner ->";

    /**
     * Loaded from preferences in the constructor and persisted only through setEnabled; cache()
     * checks it, but showBanner does not.
     */
    public boolean enabled;
    /**
     * Guards init so that the placement is built at most once.
     */
    public boolean initialized = false;
    public SharedPreferences sharedPreferences = null;
    public Placement placement;
    /**
     * Plain ArrayList iterated by the for-each loops that notify listeners; a listener that adds
     * or removes listeners inside onAdHeightChanged would make that loop throw
     * ConcurrentModificationException.
     */
    public List<AdBannerListener> listeners = new ArrayList<>();

    /**
     * True from a show request until hide or cleanup, even when no instance is displayed yet;
     * isShowing() instead checks whether currentBanner is non-null.
     */
    public boolean shown = false;
    /// 是否正在展示

    public boolean fullWidth = false;
    /// banner 是否采用全宽模式

    public int showOffset = 0;
    /// 展示时的位置偏移量

    public Activity activity;
    /// 当前触发展示的 activity

    public BannerInstance currentBanner;
    /// 当前展示的 banner 实体

    //region ======================= Init & Destroy =======================
	public boolean init(AdConfigManager adConfigManager, long interval) {
		// The flag is set before the config is read, so a call that finds no default slot still
		// counts as done and leaves placement null for the lifetime of the manager.
		if (initialized) return false;
		initialized = true;

		Map<String, AdPlacement> adPlacementMap = adConfigManager.getBanner2Map();
		// Without a default slot in the banner map, placement stays null and the show, hide and
		// query methods below return early or report zero or false.
		if (adPlacementMap != null && adPlacementMap.containsKey(AdConstant.AD_PLACEMENT_SLOT_DEFAULT)) {
			LogTool.i(TAG, "banner2 config detected, using banner2 logic.");
			this.fullWidth = adConfigManager.isBannerFullWidth();
			// Placement.create may yield null, so the listener is attached only to a real
			// placement.
			placement = Placement.create(AdConstant.AD_TYPE_BANNER, adPlacementMap.get(AdConstant.AD_PLACEMENT_SLOT_DEFAULT));
			if (placement != null) placement.addListener(this);
		}
		// banner 不做定时缓存

		LogTool.d(TAG, "Banner Height by Mode: Standard: " + getAdBannerHeightByMode(BannerHeightMode.BannerStandardMode)
				+ " AdaptiveBanner: " + getAdBannerHeightByMode(BannerHeightMode.BannerAdaptiveMode));

		// Returns true even when no placement was created; only a repeated call returns false.
		return true;
	}

    /**
     * pref must be non-null because it is read right away; the default of false keeps banners
     * disabled until setEnabled(true) is called.
     */
    public AdBannerManager(SharedPreferences pref) {
        sharedPreferences = pref;
        enabled = pref.getBoolean(AdConstant.AD_TYPE_BANNER, false);
    }
    //endregion

    //region ======================= Listeners =======================
    public final void addBannerListener(AdBannerListener listener) {
        listeners.add(listener);
    }

    public final void removeBannerListener(AdBannerListener listener) {
        listeners.remove(listener);
    }

    public List<AdBannerListener> getAdBannerListeners() {
        return listeners;
    }
    //endregion

    // ===================== 广告业务相关 =====================
	public Placement getPlacement() {
		return placement;
	}

    /**
     * 展示 banner，slot 与 placement 参数对 banner 无意义，偏移量固定为 0
     */
    @Override
    public void show(String slot, String placement, Activity activity) {
        // Slot and placement name are ignored, and the offset is always 0.
        showBanner(0, activity);
    }

    public void showBanner(int offset, Activity activity) {
        // Off the main thread, the call re-posts itself to the main looper and returns at once, so
        // the show happens later and the caller does not wait for it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // A separate local is needed because the parameter is reassigned below, which makes it
            // unusable inside the lambda.
            Activity targetActivity = activity;
            new Handler(Looper.getMainLooper()).post(() -> {
                showBanner(offset, targetActivity);
            });
            return;
        }
        //未传入 activity 时使用 AdManager 当前的 activity
        if (activity == null) activity = AdManager.getInstance().getActivity();
        com.velsavan.ad.common.LogTool.e(TAG, "showBanner with: " + offset + " : " + activity);

        if (placement == null) {
            com.velsavan.ad.common.LogTool.e(TAG, "showBanner failed, invalid placement");
            return;
        }

        // A second request while shown is true is ignored, including the case where no instance
        // has appeared yet, so the offset and activity of the first request stay in use.
        if (isShown()) {
            com.velsavan.ad.common.LogTool.e(TAG, "showBanner failed, banner is already shown.");  //TODO: 是否将此种情况置为新的广告展示？
            return;
        }

        // 记录展示状态、偏移量与 activity，之后有新广告加入时沿用
        shown = true;
        showOffset = offset;
        this.activity = activity;

        //1.0 prepare a new instance for show
        BannerInstance instanceForShow = (BannerInstance) placement.prepareTopReadyAdInstanceForShow();

        //2.0 判断合法性 & 开始展示
        if (null == instanceForShow) {    //没有广告，需要重新加载
            // Returns with shown still true; a later onAdInstanceAdded call finds shown set and
            // displays the new instance with the saved offset and activity.
            placement.cacheWithoutLoadInterval();
            return;
        }
        currentBanner = instanceForShow;

        //初始化缓存广告的 Activity，并展示
        currentBanner.setActivity(this.activity);
        currentBanner.setShowOffset(showOffset);
        boolean showSuccess = currentBanner.show(AdConstant.AD_PLACEMENT_SLOT_DEFAULT, "", this.activity);
        // A rejected show resets all three state fields, unlike the no-instance case, so
        // onAdInstanceAdded will not show anything until showBanner is called again.
        if (!showSuccess) {
            com.velsavan.ad.common.LogTool.e(TAG, "showBanner failed, banner instance rejected show.");
            //show 失败，将 currentBanner 置null，并进行下一轮缓存
            currentBanner = null;
            this.activity = null;
            shown = false;
            placement.cacheWithoutLoadInterval();
            return;
        }

        // show() 的异步回调可能已将 currentBanner 置空
        BannerInstance shownBanner = currentBanner;
        // Returning here skips EventBus registration and listener notification while shown stays
        // true.
        if (shownBanner == null) {
            com.velsavan.ad.common.LogTool.e(TAG, "showBanner: currentBanner became null after show(), possibly cleared by async callback");
            return;
        }

        //3.0 成功展示之后的通用流程
        LogTool.i(TAG, "showBanner: offset %d, height: %f, getBannerHeight():%f getBannerHeightInPixels: %f",
                showOffset, shownBanner.getBannerHeight(), AdManager.getInstance().getBannerHeight(), AdManager.getInstance().getBannerHeightInPixels());

        //监听 Activity 销毁事件
        listenForActivityDestroyed();

        //notify listeners
        for (AdBannerListener listener : getAdBannerListeners()) {
            // The cast truncates the instance's float height, for example 50.7 becomes 50; this is
            // the instance's own height, not the mode-based size from getBannerAdSizeHeight.
            listener.onAdHeightChanged((int) shownBanner.getBannerHeight());
        }
    }

    /**
     * The isRegistered check makes this idempotent across repeated shows and replacements, since
     * EventBus throws when one subscriber is registered twice. Any exception is logged rather than
     * rethrown.
     */
    private void listenForActivityDestroyed() {
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                LogTool.i(TAG, "registered subscriber for ActivityDestroyedMessage");
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            com.velsavan.ad.common.LogTool.e(TAG, e.toString());
        }
    }

    public void cache()
    {
        // Caches only while the manager is enabled and a show is requested or active, and not
        // while the displayed instance is a mediation instance; before any showBanner call this
        // does nothing.
        if (isEnabled() && isShown() && placement != null && !(currentBanner != null && currentBanner.isMediationInstance())) {
            placement.cache();
            LogTool.d(TAG, this.getAdInfo());
        }
    }

    /**
     * 隐藏/关闭 banner
     */
    public void hideBanner()
    {
        LogTool.i(TAG, "hideBanner, isShown:" + shown);
        // Cleared before the null checks, so even when nothing is on screen a pending show request
        // is cancelled and later instances are not displayed.
        shown = false;

        if (null == placement) {
            com.velsavan.ad.common.LogTool.e(TAG, "hideBanner skipped, placement is null, not successfully initialized.");
            return; //banner manager has not initialized correctly
        }

        if (null == currentBanner) {
            com.velsavan.ad.common.LogTool.e(TAG, "hideBanner failed, self.currentBanner is empty (no banner was shown now.)");
            return; //banner is never showed
        }

        // Order: the instance is hidden, the activity-destroyed subscription is dropped, listeners
        // are told the height is 0, and the references are released last so the log line below can
        // still print them.
        this.currentBanner.hide();

        //stop listen activityDestroyedEvent
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Exception e) {
            com.velsavan.ad.common.LogTool.e(TAG, e.toString());
        }

        //notify listeners
        for (AdBannerListener listener : getAdBannerListeners()) {
            listener.onAdHeightChanged(0);
        }

        LogTool.i(TAG, "hideBanner finished, currentActivity = " + activity + " currentBanner = " + currentBanner);
        activity = null;
        currentBanner = null;
    }

    public boolean isShown()
    {
        return this.shown;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Exits without writing when the value is unchanged; when there are no preferences, the
        // in-memory flag is not changed either.
        if (this.enabled == enabled)
        {
            return;
        }

        if (sharedPreferences == null)
        {
            com.velsavan.ad.common.LogTool.e(AdConstant.TAG, "AdBannerManager setEnabled, no valid sharedPreferences.");
            return;
        }

        this.enabled = enabled;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(AdConstant.AD_TYPE_BANNER, enabled);
        // commit() writes synchronously on the calling thread; its boolean result is ignored.
        editor.commit();
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Reports a navigation bar only when the device has neither a permanent menu key nor a
     * hardware back key; the check runs against AdManager's current activity.
     */
    public boolean hasNavigationBar()
    {
        ViewConfiguration vc = ViewConfiguration.get(AdManager.getInstance().getActivity());
        boolean hasNavigationBar = !vc.hasPermanentMenuKey();
        boolean deviceHasKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        return hasNavigationBar && !deviceHasKey;
    }

    /**
     * Returns a height in dp. Standard mode picks the tablet or standard constant for the device.
     * Adaptive mode asks the partner manager for a supporting partner, truncates its height to
     * int, and returns 0 when none exists. Any other mode returns AD_BANNER_HEIGHT. init calls
     * this for logging, so AdManager must already provide an activity and a partner manager at
     * that point.
     */
    public int getAdBannerHeightByMode(BannerHeightMode bannerHeightMode)
    {
        if (bannerHeightMode == BannerHeightMode.BannerStandardMode) {
            if (DeviceTool.checkIsTablet(AdManager.getInstance().getActivity())) {
                return BannerInstance.AD_BANNER_HEIGHT_TABLET;
            } else {
                return BannerInstance.AD_BANNER_HEIGHT_STANDARD;
            }
        } else if (bannerHeightMode == BannerHeightMode.BannerAdaptiveMode) {
            PartnerInstance partnerInstance = AdManager.getInstance().getPartnerManager().getPartnerWithAdaptiveBannerSupported();
            if (partnerInstance == null) {
                com.velsavan.ad.common.LogTool.e(AdConstant.TAG, "getAdSizeBannerHeight, failed, no partner with adaptive banner supported exist. Need init first! And check Applovin/Admob adapter integrated!");
                return 0;
            }
            return (int) partnerInstance.getAdaptiveBannerHeight();
        } else {
            return BannerInstance.AD_BANNER_HEIGHT;
        }
    }

    public int getBannerAdSizeHeight()
    {
        BannerHeightMode bannerHeightMode = getBannerHeightMode();

        int bannerAdSizeHeight = getAdBannerHeightByMode(bannerHeightMode);
        return bannerAdSizeHeight;
    }

    public BannerHeightMode getBannerHeightMode()
    {
        //如果没有 partner with adaptive banner supported，那么不应该使用 BannerAdaptiveMode
        BannerHeightMode bannerHeightMode = AdConfigManager.getInstance().getBannerHeightMode();
        if (bannerHeightMode == BannerHeightMode.BannerAdaptiveMode) {
            PartnerInstance partnerInstance = AdManager.getInstance().getPartnerManager().getPartnerWithAdaptiveBannerSupported();
            // Falling back here keeps getBannerAdSizeHeight from taking the adaptive branch that
            // returns 0.
            if (partnerInstance == null) {
                LogTool.w(AdConstant.TAG, "Banner mode is adaptive, but no partner with adaptive banner support is installed. Fallback to standard mode.");
                return BannerHeightMode.BannerStandardMode;
            }
        }

        return bannerHeightMode;
    }

    public boolean isFullWidth()
    {
        return fullWidth;
    }

    public float getBannerHeight()
    {
        if (null == this.placement)
        {
            return 0;
        }

        boolean shown = this.isShown();
        // Yields the mode-based size rather than the instance's reported height; because shown
        // turns true at request time, this is non-zero while a show is still waiting for an ad.
        if (shown)
        {
            return getBannerAdSizeHeight();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Unlike getBannerHeightInPixels, this ignores placement and shown state and always converts
     * the configured mode's size.
     */
    public float getPredefinedBannerHeightInPixels() {
        BannerHeightMode bannerHeightMode = getBannerHeightMode();
        int predefinedHeightInDpi = getAdBannerHeightByMode(bannerHeightMode);
        return dpToPixels(predefinedHeightInDpi);
    }

    public float getBannerHeightInPixels() {
        return dpToPixels(getBannerHeight());
    }

    /**
     * Converts with the display density of the current activity, for example 50 dp at density 2.0
     * gives 100 px; returns 0 when AdManager has no activity.
     */
    public final float dpToPixels(float dip) {
        if (AdManager.getInstance().getActivity() == null) {
            return 0;
        } else {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, AdManager.getInstance().getActivity().getResources().getDisplayMetrics());
        }
    }

    @Override
    public void setPlacementEnabled(String slot, boolean enabled) {
        //AdBannerManager 里面只有一个 placement，是否需要通过slot处理
        if (placement != null && placement.getSlot().equals(slot)) {
            placement.setEnabled(enabled);
            LogTool.w(TAG, "AdBannerManager setPlacementEnabled, slot %s enabled: %s", slot, enabled);
        } else {
            LogTool.w(TAG, "AdBannerManager setPlacementEnabled, slot %s ");
        }
    }

    @Override
    public boolean isPlacementEnabled(String slot) {
        if (placement != null && placement.getSlot().equals(slot)) {
            return placement.isEnabled();
        } else {
            LogTool.w(TAG, "AdBannerManager.isPlacementEnabled: slot %s does not exist.", slot);
        }
        return false;
    }

    @Override
    public void notifyAdShowFailed(String slot, AdInstance adInstance, String errorMessage, String placementName, Activity activity) {
        // banner 不处理展示失败通知
    }

    @Override
    public boolean hasAd(String slot) {
        if (placement != null && placement.getSlot().equals(slot)) {
            return placement.hasAd();
        }
        return false;
    }

    @Override
    public void loadManually(String slot, AdLoadCallback callback) {
        // Always fails at once through the callback; a null callback is simply skipped.
        if (callback != null) callback.onLoadFailed(AdError.ERROR_CODE_INVALID_OPERATION, "Manual load not supported for banner ads");
    }

    @Override
    public String getAdType() {return AdConstant.AD_TYPE_BANNER;}

    @Override
    public boolean isShowing() {
        // Stricter than isShown(): true only while an instance is actually assigned.
        return this.currentBanner != null;
    }

    @Override
    public boolean isInitialized() {return this.initialized;}

    @Override
    public String getAdInfo()
    {
        if (null == this.placement)
        {
            return "\nbanner manager not init successfully.";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("\n===============================");
        builder.append("\nBanner : shown = " + this.shown + " isEnabled: " + isEnabled() + "bannerMode:" + getBannerHeightMode().getDescription() +
                " bannerHeight: " + getBannerAdSizeHeight());
        builder.append(this.placement.getAdInfo());

        if (this.currentBanner != null) {
            // Appends the partner, unit id and ecpm of the instance currently assigned to the
            // banner.
            builder.append("\nCurrentBanner:").append(this.currentBanner.adunit.partner).
                    append(" : ").append(this.currentBanner.adunit.id)
                    .append(" , ecpm : ").append(this.currentBanner.adunit.ecpm);
        }

        builder.append("\nBanner height in pixel:" + getBannerHeightInPixels());
        builder.append("\n===============================");
        return builder.toString();
    }

    public void startAutoRefresh() {
        if (!this.shown) return;
        if (this.currentBanner != null) {
            this.currentBanner.startAutoRefresh();
        }
    }

    public void stopAutoRefresh() {
        if (this.currentBanner != null) {
            this.currentBanner.stopAutoRefresh();
        }
    }

    @Override
    public float getEcpm(String slot) {
        if (placement != null && placement.getSlot().equals(slot)) {
            // Reads the placement's top instance, which may differ from the banner on screen;
            // returns 0 when the slot does not match or there is no instance.
            AdInstance adInstance = placement.getTopAdInstance();
            if (adInstance != null)
                return adInstance.getEcpm();
        }
        return 0.0f;
    }

    @Override
    public boolean isEmpty() {
        // Reports false, not empty, when no placement was built.
        return placement != null ? placement.isEmptyPlacement() : false;
    }

    public void printAdInfo() {
        com.velsavan.ad.common.LogTool.e(TAG, getAdInfo());
    }

    @Override
    public void setAutoCacheEnabled(boolean autoCacheEnabled) {
        // Banner always auto-caches, this method is a no-op
        LogTool.i(TAG, "setAutoCacheEnabled ignored for banner ads, always auto-cache");
    }

    @Override
    public void addAdListener(AdListener listener) {
        // Listeners that are not AdBannerListener are ignored without notice.
        if (listener instanceof AdBannerListener) {
            addBannerListener((AdBannerListener) listener);
        }
    }

    @Override
    public void removeAdListener(AdListener listener) {
        if (listener instanceof AdBannerListener) {
            removeBannerListener((AdBannerListener) listener);
        }
    }

    @Override
    public ListItem createAdTypeUIItem()
    {
        String desc = getBannerHeightMode().getDescription() + ", height(for this device): " + getBannerAdSizeHeight();
        return new AdTypeListItem(AdConstant.AD_TYPE_BANNER, desc);
    }

    @Override
    public void onAdInstanceAdded(Placement placement, AdInstance adInstance) {
        // The placement may report from any thread, so the handling is moved to the main looper
        // like showBanner.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                onAdInstanceAdded(placement, adInstance);
            });
            return;
        }

        // Acts only while a show is requested; instances that arrive after hideBanner or cleanup
        // just stay in the placement.
        if (!isShown()) {
            com.velsavan.ad.common.LogTool.e(TAG, "onAdInstanceAdded, do nothing with isShown() == false");
            return;
        }

        BannerInstance adInstanceForShow = null;
        if (currentBanner != null) {
            // With a banner on screen, its ecpm and the instance itself are passed, so the choice
            // is made relative to what is displayed; a null result leaves the current banner
            // untouched.
            adInstanceForShow = (BannerInstance) this.placement.prepareTopReadyAdInstanceForShow(currentBanner.getEcpm(), currentBanner);
        } else {
            adInstanceForShow = (BannerInstance) this.placement.prepareTopReadyAdInstanceForShow();
        }

        if (null == adInstanceForShow) {
            com.velsavan.ad.common.LogTool.e(TAG, "onAdInstanceAdded, failed to get top ad instance from placement: " + this.placement);
            return;
        }
        // The old banner is hidden only after a replacement is found, but before the new one is
        // shown, so a rejected show leaves nothing on screen until the next added instance.
        if (currentBanner != null) {
            currentBanner.hide();
        }

        currentBanner = adInstanceForShow;
        currentBanner.setActivity(activity);
        currentBanner.setShowOffset(showOffset);
        // show() 返回 false 表示拒绝展示
        boolean showSuccess = currentBanner.show(AdConstant.AD_PLACEMENT_SLOT_DEFAULT, "", activity);
        if (!showSuccess) {
            com.velsavan.ad.common.LogTool.e(TAG, "showBanner(onAdInstanceAdded) failed, banner instance rejected show.");
            // Unlike showBanner, shown and activity are kept, so the next onAdInstanceAdded tries
            // again with the same offset and activity.
            currentBanner = null;
            this.placement.cacheWithoutLoadInterval();
            return;
        }

        // show() 的异步回调可能已将 currentBanner 置空
        BannerInstance shownBanner = currentBanner;
        if (shownBanner == null) {
            com.velsavan.ad.common.LogTool.e(TAG, "showBanner(onAdInstanceAdded): currentBanner became null after show(), possibly cleared by async callback");
            return;
        }

        //3.0 成功展示之后的通用流程
        LogTool.i(TAG, "showBanner(onAdInstanceAdded): offset %d, height: %f, getBannerHeight():%f getBannerHeightInPixels: %f",
                showOffset, shownBanner.getBannerHeight(), AdManager.getInstance().getBannerHeight(), AdManager.getInstance().getBannerHeightInPixels());

        //监听 Activity 销毁事件
        listenForActivityDestroyed();

        //notify listeners
        for (AdBannerListener listener : getAdBannerListeners()) {
            // Same float-to-int truncation as in showBanner.
            listener.onAdHeightChanged((int) shownBanner.getBannerHeight());
        }
    }

    @Override
    public void onAdInstanceRemoved(Placement placement) {
        // no need to do anything
    }

    @Override
    public List<Placement> getPlacementsArray() {
        // Returns an immutable singleton list when a placement exists, otherwise a new mutable
        // empty list.
        return (placement != null) ? Collections.singletonList(placement) : new ArrayList<>();
    }

    @Override
    public boolean isAutoCacheEnabled() {
        // Banner always auto-caches
        return true;
    }

    @Override
    public boolean isAdLoading(String slot) {
        // Always false; banner loading is not tracked here.
        return false;
    }

    //region ======================= Subscribe Method =======================

    //在activity destroy的时候，只清理依赖于该 activity 的 banner
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityDestroyed(ActivityDestroyedMessage event) {
        com.velsavan.ad.common.LogTool.e(TAG, "onActivityDestroyed : " + event);
        // Compares by reference, so destroy events for any other activity are ignored.
        if (event.getActivity() == activity) {
            com.velsavan.ad.common.LogTool.e(TAG, "activity: " + event.getActivity().getClass().getName() + " destroyed.");
            onActivityDestroyedCleanup();
        }
    }

    /**
     * Activity destroy 后的独立清理流程。
     *
     * <p>与 hideBanner() 的区别：
     * <ul>
     *   <li>不调用 currentBanner.hide()</li>
     *   <li>延迟释放：如果 currentBanner 需要延迟销毁，只停止刷新并标记，再从 placement 中移除而不重置</li>
     * </ul>
     */
    public final void onActivityDestroyedCleanup() {
        LogTool.i(TAG, "onActivityDestroyedCleanup, currentBanner=" + currentBanner);

        // Clears shown as hideBanner does, so instances added later are not shown in another
        // activity.
        shown = false;

        //notify listeners
        for (AdBannerListener listener : getAdBannerListeners()) {
            listener.onAdHeightChanged(0);
        }

        //stop listen activityDestroyedEvent
        try {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
        } catch (Exception e) {
            com.velsavan.ad.common.LogTool.e(TAG, e.toString());
        }

        //clean banner
        if (currentBanner != null) {
            // Runs for both branches, before the instance is either kept for a deferred destroy or
            // removed from the placement.
            currentBanner.clearBannerReferences();
            // A deferred instance is removed without reset and marked so it can be released later;
            // otherwise removeInstance takes it out normally. Neither path calls hide().
            if (currentBanner.needsDeferredDestroy()) {
                // 延迟释放：保留 instance，不能立即 close
                currentBanner.stopAutoRefresh();
                currentBanner.clearLoadAndShowStateWithoutRelease();
                currentBanner.markPendingDestroyAfterActivityDestroyed();
                if (placement != null) {
                    placement.removeInstanceWithoutReset(currentBanner);
                }
            } else {
                if (placement != null) {
                    placement.removeInstance(currentBanner);
                }
            }
        }

        // Dropping both references keeps the destroyed activity from being retained through this
        // manager.
        activity = null;
        currentBanner = null;
        LogTool.i(TAG, "onActivityDestroyedCleanup finished.");
    }
    //endregion
}
