/*
 * Runs one native ad as a popup laid over the top of an activity's content view, using three slots
 * held by the NativeInstance: PREPARED (preloaded cache), CURRENT (on screen) and PENDING (next
 * refresh). Most state changes run on the ad worker handler, and view placement and fades run on
 * the main thread, which posts results back to the worker. Each delayed or cross-thread task
 * captures a sequence counter (prepareSeq, cacheSeq, refreshSeq, swapSeq, currentSeq, pendingSeq,
 * showSeq) or loadToken and quits when it has moved. A show promotes or loads CURRENT and mounts
 * it; the open is reported once layout gives a height. Timed PENDING loads then cross-fade in
 * until the refresh limit, and finishDisplay or handleOpenFailed tear the session down.
 */
package com.velsavan.ad.manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velsavan.ad.AdListener;
import com.velsavan.ad.AdLoadCallback;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.AdNativeListener;
import com.velsavan.ad.common.AdConstant;
import com.velsavan.ad.message.ActivityDestroyedMessage;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.ad.model.NativeInstanceLoadListener;
import com.velsavan.ad.model.bo.AdError;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.ad.model.bo.NativeAdSlot;
import com.velsavan.ad.model.bo.NativeInstance;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.ad.model.po.AdPlacement;
import com.velsavan.ad.tracking.trackers.AdTracker;
import com.velsavan.ad.ui.listviewadapter.AdTypeListItem;
import com.velsavan.core.LogTool;
import com.velsavan.core.ui.listview.ListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdNativeManager implements Placement.Listener, AdDebugProvider, NativeInstanceLoadListener {

    /**
     * The single native placement; set by attachPlacement and dropped by rebindPlacement.
     */
    public Placement placement;
    /**
     * First NativeInstance found in the placement, picked lazily by pickNativeInstance and kept
     * until rebindPlacement clears it; its loadListener points back here.
     */
    public NativeInstance nativeInstance;
    /**
     * Activity the popup is shown in; set by showNativeTopPopup and nulled when a session ends,
     * and lifecycle callbacks only act when their activity is this one.
     */
    public Activity currentActivity;
    public boolean initialized = false;
    public volatile boolean enabled;
    /**
     * True from an accepted show request until finishDisplay or handleOpenFailed, including the
     * time before the view is mounted.
     */
    public volatile boolean shown = false;
    /**
     * True only once the CURRENT view has been laid out with a positive height (see
     * onMountLayoutReady), so the open has actually been reported.
     */
    public volatile boolean mounted = false;
    public final SharedPreferences prefs;
    public final List<AdListener> adListeners = new ArrayList<>();

    /**
     * Snapshot fields below are recomputed by refreshStatus and served by the AdDebugProvider
     * getters, hence volatile.
     */
    public volatile boolean adAvailable = false;
    public volatile float ecpm = 0f;
    public volatile boolean showing = false;
    public volatile int preparedCacheCount = 0;
    public volatile String debugSlotStatus = "Prepared cache: 0/0 (empty), Current: empty, Pending: empty";

    // 悬浮广告布局参数
    public int topOffset = 0;
    public String placementSlot = AdConstant.AD_PLACEMENT_SLOT_DEFAULT;
    public String showDetail = "";

    /**
     * Gate allowing one slot load at a time; cleared by a matching load callback, by the watchdog
     * and by the teardown paths.
     */
    public volatile boolean loadingNext = false;
    public NativeAdSlot loadingSlot = NativeAdSlot.PREPARED;
    public long loadStartTime = 0L;
    /**
     * Incremented for each new load and by every invalidation; load callbacks carrying another
     * value are treated as stale.
     */
    public long loadToken = 0L;
    /**
     * Wall-clock time before which PREPARED preloading must not retry; set by
     * increaseCacheBackoff.
     */
    public long retryAt = 0L;
    public int retryStep = 0;
    /**
     * Set when a show arrives while PREPARED is still loading, so that load is promoted straight
     * to CURRENT when it lands.
     */
    public boolean waitingForShow = false;
    public volatile boolean inBackground = false;
    public volatile boolean paused = false;
    public int refreshSeq = 0;
    /**
     * elapsedRealtime at which the next refresh swap is due; 0 means no refresh timer is armed,
     * and scheduleRefresh will not arm a second one while it is non-zero.
     */
    public long pendingReadyAt = 0L;
    public int swapBackoffStep = 0;
    public int swapSeq = 0;
    /**
     * True while a swap retry task is queued, so only one retry chain exists at a time.
     */
    public boolean swapScheduled = false;
    public int prepareSeq = 0;
    public int cacheSeq = 0;
    public volatile int showSeq = 0;
    public volatile int currentSeq = 0;
    public volatile int pendingSeq = 0;
    /**
     * mounting covers the gap between starting a mount and its layout report; swapping covers a
     * cross-fade in progress, and each blocks duplicate requests.
     */
    public volatile boolean mounting = false;
    public volatile boolean swapping = false;
    /**
     * Ensures onAdOpened/onAdClosed are sent once per display and close is only sent after an
     * open.
     */
    public boolean openReported = false;
    /**
     * PENDING-to-CURRENT swaps done in the current display, compared against getMaxRefreshCount.
     */
    public int refreshCount = 0;
    /**
     * Set when a full config replacement must wait for the current display to end; finishDisplay
     * then runs rebindPlacement, and loads and shows are refused meanwhile.
     */
    public boolean rebinding = false;

    /**
     * Display statistics for the native_display_summary event; visible time counts only while the
     * ad is shown, mounted and not paused.
     */
    public boolean trackingActive = false;
    public int displayCount = 0;
    public int intervalCount = 0;
    public long intervalTotalMs = 0L;
    public long intervalMinMs = 0L;
    public long intervalMaxMs = 0L;
    public int configuredIntervalSec = 0;
    public long accumulatedVisibleMs = 0L;
    public long visibleStartMs = 0L;
    public long summaryBaseMs = 0L;
    public long lastVisibleMs = 0L;

    /**
     * The enabled flag is restored from the "native" preference key, defaulting to disabled.
     */
    public AdNativeManager(SharedPreferences prefs) {
        this.prefs = prefs;
        enabled = prefs.getBoolean("native", false);
    }

    private Handler getWorkerHandler() {
        return AdManager.getInstance().getAdWorkerHandler();
    }

    /**
     * On the main thread the task runs inline, synchronously and before the caller continues;
     * otherwise it is queued, so order relative to the caller differs by thread.
     */
    private void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
            return;
        }
        new Handler(Looper.getMainLooper()).post(task);
    }

    private void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void postToWorker(Runnable task) {
        getWorkerHandler().post(task);
    }

    public final void postToWorkerDelayed(Runnable task, long delayMs) {
        getWorkerHandler().postDelayed(task, delayMs);
    }

    /**
     * Same inline-or-post rule as runOnMainThread, applied to the ad worker looper.
     */
    public final void runOnWorker(Runnable task) {
        if (Looper.myLooper() == getWorkerHandler().getLooper()) {
            task.run();
            return;
        }
        postToWorker(task);
    }

    private void bumpPrepareSeq() {
        prepareSeq++;
    }

    public final void bumpCacheSeq() {
        cacheSeq++;
    }

    /**
     * An uninitialized manager needs a live, non-finishing activity before it initializes; once
     * initialized it proceeds regardless. Partners are ensured first, then init, then a worker
     * pass of evaluateSlots.
     */
    private void ensureInitializedAndPreload() {
        Activity activity = AdManager.getInstance().getCurrentActivity();
        if (!initialized && (activity == null || activity.isFinishing() || activity.isDestroyed())) {
            LogTool.w("tortanixNative ->", "ensureInitializedAndPreload: no active Activity, defer native initialization.");
            return;
        }
        AdManager.getInstance().getPartnerManager().ensurePartnersInitialized();
        if (!initialized) {
            init(AdConfigManager.getInstance(), 0);
        }
        postToWorker(this::evaluateSlots);
    }

    /**
     * Preloads only the PREPARED slot and only when nothing is being shown. While the backoff time
     * is in the future it schedules a delayed retry instead, and it skips loading when PREPARED
     * already holds an unexpired ad.
     */
    private void preloadIfNeeded() {
        if (!enabled || isDisplayPaused() || shown || rebinding || AdConfigManager.getInstance().getNativeCacheCount() <= 0 || placement == null || !placement.isEnabled()) {
            return;
        }
        if (retryAt > System.currentTimeMillis()) {
            scheduleCachePreload();
            return;
        }
        NativeInstance instance = pickNativeInstance();
        if (instance == null) {
            return;
        }
        NativeAdSlot slot = NativeAdSlot.PREPARED;
        if (instance.isSlotReady(slot) && !instance.isSlotExpired(slot)) {
            return;
        }
        startLoadForSlot(slot, instance);
    }

    /**
     * Returns true only for the first successful attach; a config without the default native key
     * or an unusable placement leaves the manager uninitialized.
     */
    public boolean init(AdConfigManager config, long defer) {
        if (initialized) {
            return false;
        }
        Map<String, AdPlacement> nativeMap = config.getNativeMap();
        if (nativeMap == null || !nativeMap.containsKey(AdConstant.AD_PLACEMENT_SLOT_DEFAULT)) {
            com.velsavan.ad.common.LogTool.e("tortanixNative ->", "AdNativeManager.init, no native config exist. check ad_config.json");
            return false;
        }

        Placement p = createPlacement(config);
        if (p == null) {
            com.velsavan.ad.common.LogTool.e("tortanixNative ->", "AdNativeManager.init, no usable native placement could be created.");
            return false;
        }
        attachPlacement(p);
        LogTool.i("tortanixNative ->", "initialize AdNativeManager, refreshIntervalSec: %d, nativeCacheCount: %d, nativeMaxRefreshCount: %d",
                config.getNativeRefreshIntervalSec(),
                config.getNativeCacheCount(),
                config.getNativeMaxRefreshCount());
        postToWorker(this::preloadIfNeeded);
        return true;
    }

    /**
     * Returns null when the default key is missing, Placement.create yields null, or the created
     * placement is empty.
     */
    public final Placement createPlacement(AdConfigManager config) {
        Map<String, AdPlacement> nativeMap = config.getNativeMap();
        if (nativeMap != null && nativeMap.containsKey(AdConstant.AD_PLACEMENT_SLOT_DEFAULT)) {
            AdPlacement adPlacement = nativeMap.get(AdConstant.AD_PLACEMENT_SLOT_DEFAULT);
            Placement placement = Placement.create("native", adPlacement);
            if (placement != null && !placement.isEmptyPlacement()) {
                return placement;
            }
        }
        return null;
    }

    public final void attachPlacement(Placement p) {
        placement = p;
        placement.addListener(this);
        initialized = true;
        runOnWorker(this::refreshStatus);
    }

    /**
     * Runs on the worker and re-checks enabled, so re-enabling before it runs cancels the stop. It
     * kills every timer, sequence and load, and keeps only a CURRENT ad that is already mounted
     * and ready; PENDING and PREPARED are always destroyed.
     */
    public final void stopLoading() {
        postToWorker(() -> {
            if (enabled) {
                return;
            }
            endDisplaySegment("disabled");
            cancelPendingRefresh();
            bumpPrepareSeq();
            bumpCacheSeq();
            invalidateSlotSeqs();
            // token is the last issued load token; loadToken moves past it so callbacks for that
            // load become stale.
            long token = loadToken++;
            loadingNext = false;
            waitingForShow = false;
            retryAt = 0L;
            retryStep = 0;
            NativeInstance instance = nativeInstance;
            boolean keepCurrent = shown && mounted && instance != null && instance.isSlotReady(NativeAdSlot.CURRENT);
            // A show that has not finished mounting cannot continue once disabled, so it is
            // reported as an open failure.
            if (shown && !keepCurrent) {
                failOpen("native disabled before mount");
            }
            if (instance != null) {
                instance.cancelAllInFlightLoads();
                if (keepCurrent) {
                    // The mounted CURRENT view stays; only any half-faded PENDING view is removed
                    // and the CURRENT view is restored to full opacity.
                    cleanupSwappedViews(instance.getNativeView(NativeAdSlot.CURRENT), instance.getNativeView(NativeAdSlot.PENDING));
                } else {
                    mounted = false;
                    // Deferred to a later worker turn and limited to the CURRENT ad tied to token
                    // via destroySlotIfToken.
                    postToWorker(() -> destroySlotIfCurrentToken(instance, NativeAdSlot.CURRENT, token));
                }
                destroySlot(instance, NativeAdSlot.PENDING);
                destroySlot(instance, NativeAdSlot.PREPARED);
            }
            LogTool.d("tortanixNative ->", "stopLoadingKeepCurrent: stopped, keepCurrent %s", keepCurrent);
        });
    }

    public final boolean isDisplayPaused() {
        return inBackground || paused;
    }

    /**
     * Moving both sequences makes any queued mount or swap task fail its sequence check, and
     * clearing the flags lets new ones start.
     */
    public final void invalidateSlotSeqs() {
        currentSeq++;
        pendingSeq++;
        mounting = false;
        swapping = false;
    }

    /**
     * Advancing refreshSeq cancels the queued refresh timer and zeroing pendingReadyAt lets
     * scheduleRefresh arm a new one; any swap retry is cancelled too.
     */
    public final void cancelPendingRefresh() {
        refreshSeq++;
        pendingReadyAt = 0L;
        resetSwapBackoff();
    }

    public final void resetSwapBackoff() {
        swapSeq++;
        swapScheduled = false;
        swapBackoffStep = 0;
    }

    /**
     * A non-positive configured interval falls back to 20 s, e.g. 0 gives 20000 ms and 15 gives
     * 15000 ms.
     */
    public final long getRefreshIntervalMs() {
        int sec = AdConfigManager.getInstance().getNativeRefreshIntervalSec();
        int refreshSec = sec > 0 ? sec : 20;
        return refreshSec * 1000L;
    }

    /**
     * Watchdog window is the larger of the refresh interval and load timeout, with defaults 20 s
     * and 30 s; e.g. refresh 45, timeout 0 gives max(45, 30) = 45.
     */
    public final int getLoadWindowSec() {
        int refresh = AdConfigManager.getInstance().getNativeRefreshIntervalSec();
        int loadTimeout = AdConfigManager.getInstance().getNativeLoadTimeoutSec();
        int refreshSec = refresh > 0 ? refresh : 20;
        int timeoutSec = loadTimeout > 0 ? loadTimeout : 30;
        return Math.max(refreshSec, timeoutSec);
    }

    /**
     * Closed segments plus the open one, if any, measured on elapsedRealtime and clamped at zero.
     */
    public final long getVisibleDurationMs() {
        long base = accumulatedVisibleMs;
        if (visibleStartMs > 0) {
            base += Math.max(0L, SystemClock.elapsedRealtime() - visibleStartMs);
        }
        return base;
    }

    public final void resetDisplayStats() {
        trackingActive = false;
        displayCount = 0;
        intervalCount = 0;
        intervalTotalMs = 0L;
        intervalMinMs = 0L;
        intervalMaxMs = 0L;
        configuredIntervalSec = 0;
        accumulatedVisibleMs = 0L;
        visibleStartMs = 0L;
        summaryBaseMs = 0L;
        lastVisibleMs = 0L;
    }

    /**
     * Opens a visible segment only if tracking already started, none is open, and the ad is
     * enabled, shown, mounted and not paused.
     */
    public final void startVisibleTimer() {
        if (!trackingActive || visibleStartMs > 0 || !enabled || !shown || !mounted || isDisplayPaused()) {
            return;
        }
        visibleStartMs = SystemClock.elapsedRealtime();
    }

    /**
     * Closes the open segment into the accumulated total, then flushes a summary; the summary is
     * skipped when nothing was displayed.
     */
    public final void endDisplaySegment(String reason) {
        if (visibleStartMs > 0) {
            accumulatedVisibleMs += Math.max(0L, SystemClock.elapsedRealtime() - visibleStartMs);
            visibleStartMs = 0L;
        }
        sendDisplaySummary(reason);
    }

    /**
     * The first call starts tracking and the visible clock; later calls only reopen a closed
     * segment. For a refresh the interval is visible time since the previous display, e.g.
     * lastVisibleMs 20000 and visibleMs 41500 give 21500 ms. Ten displays trigger a summary.
     */
    public final void recordDisplayRefresh(boolean refreshed) {
        if (!trackingActive) {
            resetDisplayStats();
            trackingActive = true;
            configuredIntervalSec = (int) (getRefreshIntervalMs() / 1000L);
            visibleStartMs = SystemClock.elapsedRealtime();
        } else {
            startVisibleTimer();
        }

        long visibleMs = getVisibleDurationMs();
        displayCount++;
        if (refreshed) {
            long intervalMs = Math.max(0L, visibleMs - lastVisibleMs);
            boolean first = intervalCount == 0;
            intervalCount++;
            intervalTotalMs += intervalMs;
            intervalMinMs = first ? intervalMs : Math.min(intervalMinMs, intervalMs);
            intervalMaxMs = Math.max(intervalMaxMs, intervalMs);
        }
        lastVisibleMs = visibleMs;

        if (displayCount >= 10) {
            sendDisplaySummary("threshold");
        }
    }

    /**
     * Reports the counters gathered since the last summary, with visible time measured from
     * summaryBaseMs. It then clears the counters but keeps the visible totals and lastVisibleMs,
     * so the next refresh interval still spans the flush.
     */
    public final void sendDisplaySummary(String reason) {
        if (!trackingActive || displayCount <= 0) {
            return;
        }
        long visibleMs = getVisibleDurationMs();
        long phaseVisibleMs = Math.max(0L, visibleMs - summaryBaseMs);
        new AdTracker("native_display_summary")
                .addProperty("displayCount", displayCount)
                .addProperty("refreshCount", intervalCount)
                .addProperty("intervalTotalMs", intervalTotalMs)
                .addProperty("intervalMinMs", intervalCount > 0 ? intervalMinMs : 0L)
                .addProperty("intervalMaxMs", intervalCount > 0 ? intervalMaxMs : 0L)
                .addProperty("configuredIntervalSec", configuredIntervalSec)
                .addProperty("visibleDurationMs", phaseVisibleMs)
                .addProperty("reportReason", reason == null ? "unknown" : reason)
                .send();
        displayCount = 0;
        intervalCount = 0;
        intervalTotalMs = 0L;
        intervalMinMs = 0L;
        intervalMaxMs = 0L;
        summaryBaseMs = visibleMs;
    }

    /**
     * A negative configured value means 100; 0 allows no refreshes because refreshCount starts at
     * 0.
     */
    public final int getMaxRefreshCount() {
        int limit = AdConfigManager.getInstance().getNativeMaxRefreshCount();
        return limit >= 0 ? limit : 100;
    }

    public final boolean isRefreshLimitReached() {
        return refreshCount >= getMaxRefreshCount();
    }

    /**
     * Iterates a copy, so a listener may add or remove listeners from inside the callback.
     */
    public final void notifyHeightChanged(int height) {
        for (AdListener listener : new ArrayList<>(adListeners)) {
            if (listener instanceof AdNativeListener) {
                ((AdNativeListener) listener).onAdHeightChanged(height);
            }
        }
    }

    /**
     * Scans groups and their instance lists in order and takes the first NativeInstance, wiring
     * its loadListener to this manager; returns null if the placement has none.
     */
    public final NativeInstance pickNativeInstance() {
        if (nativeInstance != null) {
            return nativeInstance;
        }
        Placement p = placement;
        if (p == null) {
            return null;
        }
        for (AdInstanceGroup adInstanceGroup : p.getAdInstanceGroups()) {
            for (AdInstance adInstance : adInstanceGroup.getAdInstanceList()) {
                if (adInstance instanceof NativeInstance) {
                    NativeInstance found = (NativeInstance) adInstance;
                    found.loadListener = this;
                    nativeInstance = found;
                    refreshStatus();
                    return found;
                }
            }
        }
        com.velsavan.ad.common.LogTool.e("tortanixNative ->", "AdNativeManager.pickNativeInstance, no NativeInstance found in placement.");
        return null;
    }

    /**
     * Single entry point for slot loads. It refuses while disabled, paused or rebinding, turns a
     * PENDING load at the refresh limit into onRefreshLimitReached, and drops the request if any
     * load is already running. It then records the slot, issues a new token and arms the watchdog.
     */
    public final void startLoadForSlot(NativeAdSlot slot, NativeInstance instance) {
        if (!enabled || isDisplayPaused() || rebinding) {
            LogTool.v("tortanixNative ->", "startLoadForSlot: skip, native disabled or app background");
            return;
        }
        if (slot == NativeAdSlot.PENDING && isRefreshLimitReached()) {
            onRefreshLimitReached(instance);
            return;
        }
        if (loadingNext) {
            LogTool.v("tortanixNative ->", "startLoadForSlot: skip, isLoadingNext true");
            return;
        }
        loadingNext = true;
        loadingSlot = slot;
        loadStartTime = System.currentTimeMillis();
        // The token is incremented inside this log call's argument list, and loadNativeForSlot
        // below relies on that new value.
        LogTool.d("tortanixNative ->", "startLoadForSlot: slot %s token %d", slot, ++loadToken);
        refreshStatus();
        instance.loadNativeForSlot(slot, loadToken);
        scheduleWatchdog(slot);
    }

    /**
     * Called on the main thread once the mounted view has a height; the work moves to the worker,
     * where every captured sequence and session flag must still match before the open counts.
     */
    public final void onMountLayoutReady(NativeInstance instance, View nativeView, int mountSeq, int showSeqAtMount, int height) {
        postToWorker(() -> {
            if (mountSeq != currentSeq || !mounting || showSeqAtMount != showSeq || !shown || !enabled || isDisplayPaused()) {
                LogTool.w("tortanixNative ->", "mountCurrentView: session changed, hidden or background after mount, skip open report");
                return;
            }
            // The CURRENT slot may have been replaced while layout was pending; the stale view
            // must not be reported as opened.
            if (instance.getNativeView(NativeAdSlot.CURRENT) != nativeView) {
                mounting = false;
                LogTool.w("tortanixNative ->", "mountCurrentView: current view changed, skip open report");
                return;
            }
            // Order matters: mounted must be set before recordDisplayRefresh and scheduleRefresh,
            // both of which require it.
            mounting = false;
            mounted = true;
            refreshStatus();
            if (enabled) {
                recordDisplayRefresh(false);
                scheduleRefresh();
            }
            reportOpened(instance);
            notifyHeightChanged(height);
        });
    }

    /**
     * The captured value is prepareSeq after both increments, e.g. 4 becomes 6; any later bump by
     * a load callback, a new watchdog or a teardown makes this timeout a no-op.
     */
    public final void scheduleWatchdog(NativeAdSlot slot) {
        bumpPrepareSeq();
        int scheduledSeq = ++prepareSeq;
        postToWorkerDelayed(() -> {
            if (scheduledSeq != prepareSeq) {
                return;
            }
            handleLoadWatchdogTimeout(slot);
        }, getLoadWindowSec() * 1000L);
    }

    /**
     * Acts only if a load is still outstanding. Bumping the token turns a late callback stale, and
     * the slot's ad is destroyed. A PREPARED load awaited by a show fails the open, while a
     * cache-only one backs off. A CURRENT timeout fails the open, and a PENDING timeout schedules
     * a swap retry.
     */
    public final void handleLoadWatchdogTimeout(NativeAdSlot slot) {
        if (!loadingNext) {
            return;
        }
        LogTool.w("tortanixNative ->", "native load watchdog timeout, slot %s purpose %s, self-heal", slot, loadingSlot);
        invalidateLoadToken();
        NativeInstance instance = nativeInstance;
        if (instance != null) {
            instance.cancelAllInFlightLoads();
            destroySlot(instance, slot);
        }
        if (slot == NativeAdSlot.PREPARED) {
            if (waitingForShow && shown) {
                waitingForShow = false;
                failOpen("prepared preload watchdog timeout");
            } else {
                increaseCacheBackoff();
                scheduleCachePreload();
            }
        } else if (slot == NativeAdSlot.CURRENT) {
            failOpen("current load watchdog timeout");
        } else {
            scheduleSwapRetry();
        }
    }

    /**
     * Waits until retryAt, or runs at once when it has passed; cacheSeq lets a newer schedule, a
     * successful PREPARED load or a show cancel this one.
     */
    public final void scheduleCachePreload() {
        if (!enabled || shown || rebinding || AdConfigManager.getInstance().getNativeCacheCount() <= 0) {
            return;
        }
        long delay = Math.max(0L, retryAt - System.currentTimeMillis());
        int scheduledSeq = ++cacheSeq;
        postToWorkerDelayed(() -> {
            if (scheduledSeq != cacheSeq || !enabled || shown || isDisplayPaused() || rebinding) {
                return;
            }
            preloadIfNeeded();
        }, delay);
    }

    /**
     * The step is capped at 6 and the delay is 2 s times 2^(step-1), capped at 64 s: 2, 4, 8, 16,
     * 32, 64 s.
     */
    public final void increaseCacheBackoff() {
        retryStep = Math.min(retryStep + 1, 6);
        long delay = Math.min((1L << (retryStep - 1)) * 2000L, 64000L);
        retryAt = System.currentTimeMillis() + delay;
    }

    /**
     * Arms one refresh timer per interval and starts loading PENDING right away so it is ready
     * when the timer fires. An armed timer (pendingReadyAt > 0) makes further calls no-ops, and at
     * the refresh limit it stops refreshing instead.
     */
    public final void scheduleRefresh() {
        if (!enabled || !shown || !mounted || isDisplayPaused() || rebinding) {
            return;
        }
        if (isRefreshLimitReached()) {
            onRefreshLimitReached(nativeInstance);
            return;
        }
        if (pendingReadyAt > 0) {
            return;
        }
        // Clears old timer and swap-retry state before capturing the new refreshSeq, so only this
        // timer survives.
        cancelPendingRefresh();
        pendingReadyAt = SystemClock.elapsedRealtime() + getRefreshIntervalMs();
        int scheduledSeq = ++refreshSeq;
        postToWorkerDelayed(() -> {
            if (scheduledSeq != refreshSeq) {
                return;
            }
            onPendingRefreshTimeout();
        }, getRefreshIntervalMs());

        NativeInstance instance = nativeInstance;
        if (instance == null) {
            return;
        }
        NativeAdSlot slot = NativeAdSlot.PENDING;
        // An unexpired PENDING is kept for the timer; an expired one is replaced by a fresh load.
        if (instance.isSlotReady(slot)) {
            if (!instance.isSlotExpired(slot)) {
                return;
            }
            destroySlot(instance, slot);
        }
        if (!loadingNext) {
            startLoadForSlot(slot, instance);
        }
    }

    /**
     * The refreshSeq bump retires this timer. pendingReadyAt stays set, so a PENDING ad that lands
     * later is swapped in immediately by didLoadSlot.
     */
    public final void onPendingRefreshTimeout() {
        refreshSeq++;
        if (isRefreshLimitReached()) {
            onRefreshLimitReached(nativeInstance);
            return;
        }
        if (!enabled || !shown || !mounted || rebinding || swapping || isDisplayPaused()) {
            return;
        }
        NativeInstance instance = nativeInstance;
        if (instance == null) {
            return;
        }
        NativeAdSlot slot = NativeAdSlot.PENDING;
        if (instance.isSlotReady(slot)) {
            if (!instance.isSlotExpired(slot)) {
                swapPendingToCurrent(instance);
                return;
            }
            destroySlot(instance, slot);
        }
        // A queued swap retry owns the next attempt, so no load is started here while one is
        // scheduled.
        if (!loadingNext && !swapScheduled) {
            startLoadForSlot(slot, instance);
        }
    }

    /**
     * Retries a failed swap or PENDING load with the same 2 to 64 s backoff as cache preloads.
     * When it fires it reloads PENDING if missing or expired, and otherwise swaps only once the
     * refresh time has come.
     */
    public final void scheduleSwapRetry() {
        if (!enabled || !mounted || !shown || rebinding || isDisplayPaused() || swapScheduled || isRefreshLimitReached()) {
            return;
        }
        swapBackoffStep = Math.min(swapBackoffStep + 1, 6);
        long delay = Math.min((1L << (swapBackoffStep - 1)) * 2000L, 64000L);
        int scheduledSeq = ++swapSeq;
        swapScheduled = true;
        postToWorkerDelayed(() -> {
            if (scheduledSeq != swapSeq) {
                return;
            }
            swapScheduled = false;
            if (!enabled || !shown || !mounted || rebinding || isDisplayPaused() || swapping || isRefreshLimitReached()) {
                return;
            }
            NativeInstance instance = nativeInstance;
            if (instance == null || loadingNext) {
                return;
            }
            NativeAdSlot slot = NativeAdSlot.PENDING;
            if (!instance.isSlotReady(slot) || instance.isSlotExpired(slot)) {
                startLoadForSlot(slot, instance);
                return;
            }
            if (SystemClock.elapsedRealtime() < pendingReadyAt) {
                return;
            }
            swapPendingToCurrent(instance);
        }, delay);
    }

    @Override
    public void didClick(NativeInstance instance) {
        refreshStatus();
        LogTool.d("tortanixNative ->", "native clicked, slot %s", placementSlot);
    }

    /**
     * Slot expiry may be reported from any thread, so handling moves to the worker. A PREPARED
     * expiry reloads the cache and a PENDING expiry discards the ad and reloads it. A CURRENT
     * expiry ends the display when rebinding or at the limit, and otherwise forces an immediate
     * refresh.
     */
    @Override
    public void didExpireSlot(NativeInstance instance, NativeAdSlot slot) {
        runOnWorker(() -> {
            LogTool.d("tortanixNative ->", "native didExpireSlot %s", slot);
            if (slot == NativeAdSlot.PREPARED) {
                destroySlot(instance, slot);
                preloadIfNeeded();
            } else if (slot == NativeAdSlot.CURRENT) {
                if (rebinding) {
                    finishDisplay("configRebindExpired", false, true);
                    return;
                }
                if (isRefreshLimitReached()) {
                    finishDisplay("refreshLimitCurrentExpired", true, true);
                    return;
                }
                NativeAdSlot pendingSlot = NativeAdSlot.PENDING;
                boolean pendingReady = instance.isSlotReady(pendingSlot) && !instance.isSlotExpired(pendingSlot);
                if (enabled && shown && mounted && !isDisplayPaused() && !swapping) {
                    // Marks the refresh as due now, so a PENDING ad that finishes later is swapped
                    // in on arrival.
                    pendingReadyAt = SystemClock.elapsedRealtime();
                    if (pendingReady) {
                        swapPendingToCurrent(instance);
                    } else if (!loadingNext) {
                        resetSwapBackoff();
                        startLoadForSlot(pendingSlot, instance);
                    }
                }
            } else if (slot == NativeAdSlot.PENDING) {
                // A PENDING ad may expire mid cross-fade, so any partly shown PENDING view is
                // removed and CURRENT restored before the slot is destroyed.
                cleanupSwappedViews(instance.getNativeView(NativeAdSlot.CURRENT), instance.getNativeView(NativeAdSlot.PENDING));
                destroySlot(instance, slot);
                if (enabled && shown && mounted && !isDisplayPaused() && !loadingNext && !isRefreshLimitReached()) {
                    resetSwapBackoff();
                    startLoadForSlot(slot, instance);
                }
            }
            refreshStatus();
        });
    }

    @Override
    public void didFailSlot(NativeInstance instance, NativeAdSlot slot, long token, String error) {
        runOnWorker(() -> {
            if (token != loadToken) {
                return;
            }
            LogTool.w("tortanixNative ->", "native didFailSlot %s: %s", slot, error);
            loadingNext = false;
            // Retires the watchdog armed for this load.
            bumpPrepareSeq();
            refreshStatus();
            if (slot == NativeAdSlot.PREPARED) {
                if (waitingForShow && shown) {
                    waitingForShow = false;
                    LogTool.w("tortanixNative ->", "native prepared failed while waiting for show, treat as open failed");
                    failOpen(error);
                } else {
                    increaseCacheBackoff();
                    scheduleCachePreload();
                }
            } else if (slot == NativeAdSlot.CURRENT) {
                failOpen(error);
            } else if (slot == NativeAdSlot.PENDING) {
                scheduleSwapRetry();
            }
        });
    }

    @Override
    public void didLoadSlot(NativeInstance instance, NativeAdSlot slot, long token) {
        runOnWorker(() -> {
            if (token != loadToken) {
                LogTool.w("tortanixNative ->", "native didLoadSlot: stale token (%d vs %d), discard slot %s", token, loadToken, slot);
                destroySlotIfCurrentToken(instance, slot, token);
                return;
            }
            loadingNext = false;
            bumpPrepareSeq();
            // A success resets the backoff for its own slot kind and cancels any queued cache
            // preload.
            if (slot == NativeAdSlot.PREPARED) {
                bumpCacheSeq();
                retryStep = 0;
                retryAt = 0L;
            } else if (slot == NativeAdSlot.PENDING) {
                resetSwapBackoff();
            }
            if (!enabled) {
                LogTool.w("tortanixNative ->", "native didLoadSlot %s: disabled, discard", slot);
                destroySlot(instance, slot);
                return;
            }
            // Confirmation happens only after the enabled check, so an ad discarded above is never
            // confirmed.
            instance.confirmLoadSucceedForSlot(slot);
            refreshStatus();
            // A PREPARED ad stays cached unless a show is waiting for it; while paused it stays
            // put and evaluateSlots promotes it on resume.
            if (slot == NativeAdSlot.PREPARED) {
                LogTool.d("tortanixNative ->", "native prepared loaded");
                if (waitingForShow && shown) {
                    if (isDisplayPaused()) {
                        LogTool.d("tortanixNative ->", "native prepared loaded while display paused, defer mount until resume");
                        return;
                    }
                    waitingForShow = false;
                    LogTool.d("tortanixNative ->", "native prepared arrived while waiting for show, promote to current");
                    promoteSlot(instance, slot, NativeAdSlot.CURRENT);
                    mountCurrentView(instance);
                }
                return;
            }
            // CURRENT and PENDING loads only matter for a live session; without one the ad is
            // destroyed.
            if (!shown) {
                LogTool.w("tortanixNative ->", "native didLoadSlot %s: not shown, discard", slot);
                destroySlot(instance, slot);
                return;
            }
            if (isDisplayPaused()) {
                LogTool.d("tortanixNative ->", "native %s loaded while display paused, keep slot and defer display", slot);
                return;
            }
            if (slot == NativeAdSlot.CURRENT) {
                mountCurrentView(instance);
            } else if (slot == NativeAdSlot.PENDING) {
                // PENDING is swapped in only when the refresh time has already passed; otherwise
                // the refresh timer performs the swap.
                if (isRefreshLimitReached()) {
                    onRefreshLimitReached(instance);
                } else if (pendingReadyAt > 0 && SystemClock.elapsedRealtime() >= pendingReadyAt) {
                    swapPendingToCurrent(instance);
                }
            }
        });
    }

    @Override
    public void didPayRevenue(NativeInstance instance, double revenue) {
        refreshStatus();
    }

    /**
     * Bumping the token turns any in-flight callback stale, and clearing loadingNext lets a new
     * load start.
     */
    public final void invalidateLoadToken() {
        loadingNext = false;
        loadToken++;
    }

    public final void reportOpened(NativeInstance instance) {
        if (instance == null || openReported) {
            return;
        }
        openReported = true;
        instance.onAdOpened();
        notifyOpened(placementSlot, showDetail);
    }

    public final void failOpen(String detail) {
        handleOpenFailed(detail, true);
    }

    /**
     * Stops refreshing but leaves CURRENT on screen: the refresh timer is cancelled, a PENDING
     * load in flight is aborted, and any PENDING ad is destroyed. Loads for other slots keep
     * running.
     */
    public final void onRefreshLimitReached(NativeInstance instance) {
        if (!isRefreshLimitReached()) {
            return;
        }
        LogTool.d("tortanixNative ->", "native refresh limit reached: %d/%d", refreshCount, getMaxRefreshCount());
        cancelPendingRefresh();
        if (loadingNext && loadingSlot == NativeAdSlot.PENDING) {
            invalidateLoadToken();
            bumpPrepareSeq();
            if (instance != null) {
                instance.cancelAllInFlightLoads();
            }
        }
        destroySlot(instance, NativeAdSlot.PENDING);
        refreshStatus();
    }

    /**
     * Ends a display completely. showSeq moves first, so queued main-thread tasks fail their
     * session checks, then timers, sequences and the load token are invalidated. CURRENT and
     * PENDING are destroyed while a cached PREPARED ad survives. Close callbacks fire only if the
     * open was reported. A pending rebind runs instead of the optional preload.
     */
    public final void finishDisplay(String reason, boolean scheduleNext, boolean closedBySdk) {
        LogTool.d("tortanixNative ->", "finish native display: %s, isShown %s", reason, shown);
        boolean shouldNotifyClosed = openReported;
        openReported = false;
        showSeq++;
        shown = false;
        mounted = false;
        refreshCount = 0;
        endDisplaySegment(reason);
        resetDisplayStats();
        cancelPendingRefresh();
        bumpPrepareSeq();
        bumpCacheSeq();
        invalidateSlotSeqs();
        invalidateLoadToken();
        waitingForShow = false;
        retryAt = 0L;
        retryStep = 0;
        NativeInstance instance = nativeInstance;
        if (instance != null) {
            if (shouldNotifyClosed) {
                instance.onAdClosed(closedBySdk);
            }
            instance.cancelAllInFlightLoads();
            destroySlot(instance, NativeAdSlot.CURRENT);
            destroySlot(instance, NativeAdSlot.PENDING);
        } else if (shouldNotifyClosed) {
            com.velsavan.ad.common.LogTool.e("tortanixNative ->", "finish native display: opened session has no NativeInstance");
        }
        currentActivity = null;
        paused = false;
        unregisterEventBus();
        refreshStatus();
        if (shouldNotifyClosed) {
            notifyClosed(placementSlot, showDetail);
        }
        notifyHeightChanged(0);
        if (rebinding) {
            rebindPlacement();
        } else if (scheduleNext) {
            preloadIfNeeded();
        }
    }

    /**
     * The shown check makes repeat calls no-ops. Unlike finishDisplay it neither destroys slots
     * nor bumps the load token, so callers such as closeWithReason and onActivityDestroyed clean
     * up slots themselves.
     */
    public final void handleOpenFailed(String detail, boolean scheduleNext) {
        if (!shown) {
            LogTool.w("tortanixNative ->", "ignore duplicate native open failed: %s", detail);
            return;
        }
        showSeq++;
        bumpCacheSeq();
        invalidateSlotSeqs();
        NativeInstance instance = nativeInstance;
        if (instance != null) {
            // Show info is set before the failure notice so the instance reports it against this
            // slot and detail.
            instance.setupNativeShowInfo(placementSlot, showDetail);
            instance.notifyNativeOpenFailed(detail);
        }
        shown = false;
        mounted = false;
        openReported = false;
        refreshCount = 0;
        waitingForShow = false;
        cancelPendingRefresh();
        resetDisplayStats();
        currentActivity = null;
        paused = false;
        unregisterEventBus();
        refreshStatus();
        notifyOpenFailed(placementSlot, showDetail);
        notifyHeightChanged(0);
        if (scheduleNext) {
            preloadIfNeeded();
        }
    }

    private void notifyOpenFailed(String placementSlot, String detail) {
        for (AdListener listener : adListeners) {
            listener.onAdOpenFailed(placementSlot, detail);
        }
    }

    private void notifyOpened(String placementSlot, String detail) {
        for (AdListener listener : adListeners) {
            listener.onAdOpened(placementSlot, detail);
        }
    }

    /**
     * Iterates a copy and isolates each listener, so one throwing listener does not stop the
     * others; the third argument is always false.
     */
    private void notifyClosed(String placementSlot, String detail) {
        for (AdListener listener : new ArrayList<>(adListeners)) {
            try {
                listener.onAdClosed(placementSlot, detail, false);
            } catch (Exception e) {
                LogTool.e("tortanixNative ->", "native close listener failed: %s", e.getMessage());
            }
        }
    }

    /**
     * Advancing the sequences of the affected slots retires any mount or swap task bound to their
     * previous occupants before the instance moves the ad.
     */
    public final void promoteSlot(NativeInstance instance, NativeAdSlot from, NativeAdSlot to) {
        if (from == NativeAdSlot.PENDING) {
            pendingSeq++;
            swapping = false;
        }
        if (to == NativeAdSlot.CURRENT) {
            currentSeq++;
            mounting = false;
        }
        if (instance != null) {
            instance.promoteSlot(from, to);
        }
        refreshStatus();
    }

    /**
     * Advances the slot's sequence so tasks bound to the old ad stop, then destroys it; a null
     * instance only updates state.
     */
    public final void destroySlot(NativeInstance instance, NativeAdSlot slot) {
        if (slot == NativeAdSlot.CURRENT) {
            currentSeq++;
            mounting = false;
        } else if (slot == NativeAdSlot.PENDING) {
            pendingSeq++;
            swapping = false;
        }
        if (instance != null) {
            instance.destroySlot(slot);
        }
        refreshStatus();
    }

    /**
     * Manager state changes only if the instance actually destroyed the slot for that token; for
     * CURRENT, mounted is also cleared.
     */
    public final void destroySlotIfCurrentToken(NativeInstance instance, NativeAdSlot slot, long tokenAtCall) {
        if (instance == null || !instance.destroySlotIfToken(slot, tokenAtCall)) {
            return;
        }
        if (slot == NativeAdSlot.CURRENT) {
            currentSeq++;
            mounting = false;
            mounted = false;
        } else if (slot == NativeAdSlot.PENDING) {
            pendingSeq++;
            swapping = false;
        }
        refreshStatus();
    }

    /**
     * Swaps in two phases. The worker validates and claims the swap, the main thread places
     * PENDING above CURRENT and fades them over 350 ms, and the end of the fade hands back to the
     * worker. There the session and both slot views must be unchanged before PENDING is promoted.
     * Activity and top offset are captured now so later changes don't move the view mid-swap.
     */
    public final void swapPendingToCurrent(NativeInstance instance) {
        if (isDisplayPaused()) {
            LogTool.d("tortanixNative ->", "swapPendingToCurrent: display paused, defer until resume");
            return;
        }
        if (swapping) {
            LogTool.v("tortanixNative ->", "swapPendingToCurrent: swap already in progress, skip duplicate request");
            return;
        }
        if (isRefreshLimitReached()) {
            onRefreshLimitReached(instance);
            return;
        }
        NativeAdSlot pendingSlot = NativeAdSlot.PENDING;
        View pendingView = instance.getNativeView(pendingSlot);
        View currentView = instance.getNativeView(NativeAdSlot.CURRENT);
        Activity activity = currentActivity;
        int topOffsetAtSwap = topOffset;
        if (pendingView == null || activity == null) {
            com.velsavan.ad.common.LogTool.e("tortanixNative ->", "swapPendingToCurrent: no pending view or activity");
            return;
        }
        if (instance.isSlotExpired(pendingSlot)) {
            destroySlot(instance, pendingSlot);
            return;
        }
        swapping = true;
        int swapPendingSeq = ++pendingSeq;
        int showSeqAtSwap = showSeq;
        runOnMainThread(() -> {
            if (swapPendingSeq != pendingSeq || !swapping || showSeqAtSwap != showSeq || !shown || !enabled || isDisplayPaused()) {
                LogTool.w("tortanixNative ->", "swapPendingToCurrent: session changed, disabled or background before mount, skip");
                return;
            }
            // If placement fails, the swap flag is released and retried with backoff, but only
            // when no newer swap took over.
            if (!placeView(pendingView, activity, topOffsetAtSwap)) {
                com.velsavan.ad.common.LogTool.e("tortanixNative ->", "swapPendingToCurrent: placeView failed, skip promote");
                postToWorker(() -> {
                    if (swapPendingSeq == pendingSeq) {
                        swapping = false;
                        scheduleSwapRetry();
                    }
                });
                return;
            }
            pendingView.setAlpha(0f);
            Runnable afterFadeIn = () -> postToWorker(() -> {
                if (swapPendingSeq != pendingSeq || !swapping) {
                    return;
                }
                swapping = false;
                // The promotion needs the same session, the same views in both slots, and an
                // unexpired PENDING.
                boolean sessionActive = showSeqAtSwap == showSeq && shown && enabled && !isDisplayPaused();
                boolean slotSurfaceStable = instance.getNativeView(NativeAdSlot.PENDING) == pendingView
                        && instance.getNativeView(NativeAdSlot.CURRENT) == currentView;
                boolean pendingStillValid = slotSurfaceStable && !instance.isSlotExpired(NativeAdSlot.PENDING);
                if (!sessionActive || !slotSurfaceStable || !pendingStillValid) {
                    LogTool.w("tortanixNative ->", "swapPendingToCurrent: session/slot changed or pending expired, skip promote");
                    // Only the session changed, so the views are restored and the still-valid
                    // PENDING ad is kept for a later swap.
                    if (slotSurfaceStable && !instance.isSlotExpired(NativeAdSlot.PENDING)) {
                        cleanupSwappedViews(currentView, pendingView);
                        return;
                    }
                    if (slotSurfaceStable) {
                        destroySlot(instance, NativeAdSlot.PENDING);
                    }
                    cleanupSwappedViews(currentView, pendingView);
                    if (sessionActive && slotSurfaceStable && !instance.isSlotExpired(NativeAdSlot.PENDING)) {
                        scheduleSwapRetry();
                    }
                    return;
                }
                if (isRefreshLimitReached()) {
                    cleanupSwappedViews(currentView, pendingView);
                    onRefreshLimitReached(instance);
                    return;
                }
                // cancelPendingRefresh also zeroes pendingReadyAt, which lets the following
                // scheduleRefresh arm the next interval.
                promoteSlot(instance, NativeAdSlot.PENDING, NativeAdSlot.CURRENT);
                cancelPendingRefresh();
                refreshCount++;
                recordDisplayRefresh(true);
                scheduleRefresh();
            });
            pendingView.animate().alpha(1f).setDuration(350).withEndAction(afterFadeIn).start();
            if (currentView != null) {
                currentView.animate().alpha(0f).setDuration(350).start();
            }
        });
    }

    /**
     * Places the CURRENT view on the main thread, fades it in over 350 ms and waits for a layout
     * pass with positive height, which reports through onMountLayoutReady. If placement fails, or
     * no height appears within 5 s, the open fails via closeWithReason. Paused displays and
     * duplicate requests are deferred or ignored.
     */
    public final void mountCurrentView(NativeInstance instance) {
        if (isDisplayPaused()) {
            LogTool.d("tortanixNative ->", "mountCurrentView: display paused, defer until resume");
            return;
        }
        if (mounted || mounting) {
            LogTool.v("tortanixNative ->", "mountCurrentView: already mounted or mounting, skip duplicate request");
            return;
        }
        View currentView = instance.getNativeView(NativeAdSlot.CURRENT);
        Activity activity = currentActivity;
        int topOffsetAtMount = topOffset;
        if (currentView == null || activity == null) {
            com.velsavan.ad.common.LogTool.e("tortanixNative ->", "mountCurrentView: no view or activity, treat as open failed");
            // Without a view or activity the show cannot proceed; closeWithReason fails the open
            // and preloads again.
            closeWithReason(instance, "native mount failed (no view or activity)");
            return;
        }
        instance.setupNativeShowInfo(placementSlot, showDetail);
        mounting = true;
        int mountSeq = ++currentSeq;
        int showSeqAtMount = showSeq;
        runOnMainThread(() -> {
            if (mountSeq != currentSeq || !mounting || showSeqAtMount != showSeq || !shown || !enabled || isDisplayPaused()) {
                LogTool.w("tortanixNative ->", "mountCurrentView: session changed, disabled or background before mount, skip");
                return;
            }
            if (!placeView(currentView, activity, topOffsetAtMount)) {
                postToWorker(() -> {
                    if (mountSeq != currentSeq || !mounting || showSeqAtMount != showSeq || !shown) {
                        LogTool.w("tortanixNative ->", "mountCurrentView: session changed before openFailed, skip");
                        return;
                    }
                    mounting = false;
                    com.velsavan.ad.common.LogTool.e("tortanixNative ->", "mountCurrentView: placeView failed, treat as open failed");
                    closeWithReason(instance, "native mount failed (no content root or activity destroyed)");
                });
                return;
            }
            currentView.setAlpha(0f);
            currentView.animate().alpha(1f).setDuration(350).start();
            // A one-element holder lets the delayed timeout below remove exactly the listener
            // registered here.
            NativeLayoutListener[] layoutListenerRef = new NativeLayoutListener[1];
            NativeLayoutListener layoutListener = new NativeLayoutListener(this, currentView, instance, mountSeq, showSeqAtMount);
            layoutListenerRef[0] = layoutListener;
            currentView.addOnLayoutChangeListener(layoutListener);
            // A view that already has a height may not fire another layout change, so it is
            // reported at once and the listener removed.
            if (currentView.getHeight() > 0) {
                currentView.removeOnLayoutChangeListener(layoutListenerRef[0]);
                onMountLayoutReady(instance, currentView, mountSeq, showSeqAtMount, currentView.getHeight());
            }
            // Layout timeout: fires only if this mount is still outstanding, i.e. the layout
            // report never arrived.
            postToWorkerDelayed(() -> {
                if (mountSeq != currentSeq || !mounting || showSeqAtMount != showSeq || !shown) {
                    return;
                }
                com.velsavan.ad.common.LogTool.e("tortanixNative ->", "mountCurrentView: layout timeout, treat as open failed");
                runOnMainThread(() -> currentView.removeOnLayoutChangeListener(layoutListenerRef[0]));
                closeWithReason(instance, "native mount failed (layout timeout)");
            }, 5000L);
        });
    }

    /**
     * The token is captured before handleOpenFailed so the later destroy targets only the CURRENT
     * ad from that load; the destroy and the preload run on a later worker turn.
     */
    public final void closeWithReason(NativeInstance instance, String reason) {
        long tokenAtClose = loadToken;
        handleOpenFailed(reason, false);
        postToWorker(() -> {
            destroySlotIfCurrentToken(instance, NativeAdSlot.CURRENT, tokenAtClose);
            preloadIfNeeded();
        });
    }

    /**
     * Undoes a cross-fade: the PENDING view is removed and the old view is returned to full
     * opacity and raised to the top.
     */
    public final void cleanupSwappedViews(View oldView, View pendingView) {
        runOnMainThread(() -> {
            if (pendingView != null) {
                pendingView.animate().cancel();
                if (pendingView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) pendingView.getParent()).removeView(pendingView);
                }
            }
            if (oldView != null) {
                oldView.animate().cancel();
                oldView.setAlpha(1f);
                if (oldView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) oldView.getParent()).bringChildToFront(oldView);
                }
            }
        });
    }

    public final void removeNativeView(View view) {
        runOnMainThread(() -> {
            if (view != null) {
                view.animate().cancel();
                view.setAlpha(1f);
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
    }

    // Drops a half-mounted current view and an in-progress swap when display pauses.
    public final void detachTransientViews() {
        NativeInstance instance = nativeInstance;
        View currentView = instance == null ? null : instance.getNativeView(NativeAdSlot.CURRENT);
        View pendingView = instance == null ? null : instance.getNativeView(NativeAdSlot.PENDING);
        // Only a view that was placed but never reported layout is removed; a fully mounted view
        // stays while paused.
        boolean removeCurrent = mounting && !mounted;
        boolean wasSwapping = swapping;
        invalidateSlotSeqs();
        if (wasSwapping) {
            cleanupSwappedViews(currentView, pendingView);
        }
        if (removeCurrent) {
            removeNativeView(currentView);
        }
    }

    /**
     * Adds or moves the view into the activity's content root, top-centred. The top margin clears
     * the status bar and cutout only where the root sits under them, e.g. inset 80 with the root
     * at y=0 gives 80, but at y=80 it gives 0; topOffset is added on top. Display metrics stand in
     * when the root is not yet laid out.
     */
    public final boolean placeView(View view, Activity activity, int topOffset) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            com.velsavan.ad.common.LogTool.e("tortanixNative ->", "placeView: activity finishing/destroyed, skip mount");
            return false;
        }
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) {
            com.velsavan.ad.common.LogTool.e("tortanixNative ->", "placeView: no content root view");
            return false;
        }
        int safeAreaTop = 0;
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
        if (insets != null) {
            Insets statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
            safeAreaTop = statusInsets.top;
        }

        int[] win = new int[2];
        root.getLocationOnScreen(win);
        int fromTopOffsetInOverlay = Math.max(0, safeAreaTop - win[1]);
        int topMargin = fromTopOffsetInOverlay + topOffset;

        int sw = root.getWidth();
        int sh = root.getHeight();
        if (sw <= 0 || sh <= 0) {
            sw = root.getResources().getDisplayMetrics().widthPixels;
            sh = root.getResources().getDisplayMetrics().heightPixels;
        }
        Point adSize = computeAdSize(sw, sh);
        if (adSize.x <= 0 || adSize.y <= 0) {
            LogTool.e("tortanixNative ->", "placeView: invalid container size %dx%d", sw, sh);
            return false;
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(adSize.x, adSize.y, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = topMargin;
        view.setLayoutParams(lp);
        // Reparents a view still attached elsewhere (e.g. after a previous mount) before adding it
        // to this root.
        if (view.getParent() != root) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            root.addView(view);
        }
        root.bringChildToFront(view);
        view.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Uses 85% of the width and derives height from the 1.2 ratio, capped at 80% of the height.
     * E.g. 1080x2340 gives 918x765; in 2340x1080 the height for width 1989 exceeds the cap of 864,
     * so it becomes 864 and width round(864 * 1.2) = 1037.
     */
    public static Point computeAdSize(int screenWidthPx, int screenHeightPx) {
        if (screenWidthPx <= 0 || screenHeightPx <= 0) {
            return new Point(0, 0);
        }
        float targetRatio = 1.2f; // 横向矩形 6:5（w:h = 1.2）
        int width = Math.round(screenWidthPx * 0.85f);
        int height = Math.round(width / targetRatio);

        int maxHeight = Math.round(screenHeightPx * 0.80f);
        if (height > maxHeight) {
            height = maxHeight;
            width = Math.round(height * targetRatio);
        }

        // Both dimensions are forced to at least 1 px for any positive input.
        width = Math.max(1, width);
        height = Math.max(1, height);
        return new Point(width, height);
    }

    /**
     * Recomputes the status snapshot from the three slots and the load gate. A
     * RefreshDebugViewMessage is posted only when the prepared count or status text changes, so
     * repeated calls don't flood the debug view.
     */
    public final void refreshStatus() {
        showing = shown && mounted && !isDisplayPaused();
        NativeInstance instance = nativeInstance;

        boolean hasCurrent = instance != null && instance.isSlotReady(NativeAdSlot.CURRENT);
        boolean currentExpired = hasCurrent && instance.isSlotExpired(NativeAdSlot.CURRENT);
        boolean currentAvailable = hasCurrent && !currentExpired;

        boolean hasPrepared = instance != null && instance.isSlotReady(NativeAdSlot.PREPARED);
        boolean preparedExpired = hasPrepared && instance.isSlotExpired(NativeAdSlot.PREPARED);
        boolean preparedAvailable = hasPrepared && !preparedExpired;

        boolean hasPending = instance != null && instance.isSlotReady(NativeAdSlot.PENDING);
        boolean pendingExpired = hasPending && instance.isSlotExpired(NativeAdSlot.PENDING);
        boolean pendingAvailable = hasPending && !pendingExpired;

        adAvailable = currentAvailable || preparedAvailable;
        // CURRENT's eCPM wins over PREPARED; 0 when neither holds an unexpired ad.
        ecpm = currentAvailable ? instance.getSlotEcpm(NativeAdSlot.CURRENT)
                : preparedAvailable ? instance.getSlotEcpm(NativeAdSlot.PREPARED)
                : 0f;

        String preparedStatus = preparedExpired ? "expired"
                : preparedAvailable ? "ready"
                : loadingNext && loadingSlot == NativeAdSlot.PREPARED ? "loading"
                : "empty";
        String currentStatus = showing ? (currentExpired ? "showing (expired)" : "showing")
                : currentExpired ? "expired"
                : currentAvailable ? "ready"
                : loadingNext && loadingSlot == NativeAdSlot.CURRENT ? "loading"
                : "empty";
        String pendingStatus = pendingExpired ? "expired"
                : pendingAvailable ? "ready"
                : loadingNext && loadingSlot == NativeAdSlot.PENDING ? "loading"
                : "empty";

        // The cache has a single PREPARED slot, so the denominator is 1 when caching is configured
        // and 0 otherwise.
        int locationCacheCount = AdConfigManager.getInstance().getNativeCacheCount() > 0 ? 1 : 0;
        String nextDebugSlotStatus = "Prepared cache: " + (preparedAvailable ? 1 : 0) + "/" + locationCacheCount
                + " (" + preparedStatus + "), Current: " + currentStatus + ", Pending: " + pendingStatus;
        boolean changed = preparedCacheCount != (preparedAvailable ? 1 : 0) || !nextDebugSlotStatus.equals(debugSlotStatus);
        preparedCacheCount = preparedAvailable ? 1 : 0;
        debugSlotStatus = nextDebugSlotStatus;
        if (changed) {
            EventBus.getDefault().post(new RefreshDebugViewMessage());
        }
    }

    @Override
    public String getAdInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("\n===============================\n").append("Native : ")
                .append("enabled = ").append(enabled)
                .append(", shown = ").append(shown);
        if (nativeInstance != null) {
            builder.append("\n - ").append(nativeInstance.adunit.partner).append(" : ")
                    .append(nativeInstance.adunit.id).append(" , ecpm : ").append(ecpm);
        }
        builder.append("\n===============================");
        return builder.toString();
    }

    @Override
    public boolean hasAd(String adType) {
        return adAvailable;
    }

    @Override
    public boolean isAdLoading(String adType) {
        return loadingNext;
    }

    @Override
    public float getEcpm(String adType) {
        return ecpm;
    }

    @Override
    public String getAdType() {
        return "native";
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    @Override
    public void setAutoCacheEnabled(boolean enabled) {
    }

    @Override
    public boolean isAutoCacheEnabled() {
        // Auto caching follows only the configured native cache count.
        return AdConfigManager.getInstance().getNativeCacheCount() > 0;
    }

    @Override
    public void loadManually(String adType, AdLoadCallback callback) {
        // Native ads load only through the slot state machine, so every manual request fails with
        // an invalid-operation error.
        if (callback != null) {
            callback.onLoadFailed(AdError.ERROR_CODE_INVALID_OPERATION, "Manual load not supported for native ads");
        }
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isEmpty() {
        return placement == null || placement.isEmptyPlacement();
    }

    @Override
    public List<Placement> getPlacementsArray() {
        if (placement != null) {
            return Collections.singletonList(placement);
        }
        return new ArrayList<Placement>();
    }

    @Override
    public void addAdListener(AdListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified once per event.
        if (listener != null && !adListeners.contains(listener)) {
            adListeners.add(listener);
        }
    }

    @Override
    public void removeAdListener(AdListener listener) {
        adListeners.remove(listener);
    }

    public Placement getPlacement() {
        return placement;
    }

    @Override
    public void onAdInstanceAdded(Placement placement, AdInstance instance) {
    }

    @Override
    public void onAdInstanceRemoved(Placement placement) {
    }

    @Override
    public boolean isPlacementEnabled(String placement) {
        return this.placement != null && this.placement.isEnabled();
    }

    @Override
    public void setPlacementEnabled(String placement, boolean enabled) {
        if (this.placement != null) {
            this.placement.setEnabled(enabled);
        }
    }

    @Override
    public void notifyAdShowFailed(String adType, AdInstance adInstance, String placement, String errorMsg, Activity activity) {
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The new value is persisted with a synchronous commit. Enabling always runs initialization
     * and preloading, even when already enabled, while disabling stops loads only on an actual
     * change.
     */
    @Override
    public void setEnabled(boolean enabled) {
        boolean changed = this.enabled != enabled;
        if (changed) {
            LogTool.i("tortanixNative ->", "set native ad %s", enabled ? "enabled" : "disabled");
            this.enabled = enabled;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("native", enabled);
                editor.commit();
            }
        }

        if (enabled) {
            ensureInitializedAndPreload();
        } else if (changed) {
            stopLoading();
        }
    }

    public int getPreparedCacheCount() {
        return preparedCacheCount;
    }

    public String getDebugSlotStatus() {
        return debugSlotStatus;
    }

    @Override
    public ListItem createAdTypeUIItem() {
        return new AdTypeListItem("native", "Native top-popup");
    }

    public boolean getIsShown() {
        return shown;
    }

    /**
     * The target activity is resolved on the caller's thread and the rest runs on the worker. A
     * ready PREPARED ad is promoted and mounted at once; a PREPARED load in flight is awaited;
     * otherwise CURRENT is loaded. A second show while one is active is ignored.
     */
    public void showNativeTopPopup(int topOffset, Activity activity) {
        Activity targetActivity = activity == null ? AdManager.getInstance().getCurrentActivity() : activity;
        postToWorker(() -> {
            if (!enabled || rebinding || placement == null || !placement.isEnabled()) {
                com.velsavan.ad.common.LogTool.e("tortanixNative ->", "showNativeTopPopup: native disabled or no enabled placement");
                notifyOpenFailed(AdConstant.AD_PLACEMENT_SLOT_DEFAULT, "");
                return;
            }
            if (shown) {
                LogTool.w("tortanixNative ->", "showNativeTopPopup: native already shown");
                return;
            }
            // New session: retire cache preloads and any slot tasks, and bump showSeq so tasks
            // from earlier sessions fail their checks.
            bumpCacheSeq();
            invalidateSlotSeqs();
            showSeq++;
            shown = true;
            mounted = false;
            openReported = false;
            refreshCount = 0;
            this.topOffset = topOffset;
            placementSlot = AdConstant.AD_PLACEMENT_SLOT_DEFAULT;
            showDetail = "";
            currentActivity = targetActivity;
            // Showing into an activity other than the foreground one starts paused, deferring the
            // mount until onActivityResumed reports that activity.
            paused = currentActivity != null && currentActivity != AdManager.getInstance().getCurrentActivity();
            registerEventBus();
            NativeInstance instance = pickNativeInstance();
            if (instance == null) {
                com.velsavan.ad.common.LogTool.e("tortanixNative ->", "showNativeTopPopup: no NativeInstance available");
                shown = false;
                mounted = false;
                currentActivity = null;
                paused = false;
                unregisterEventBus();
                notifyOpenFailed(placementSlot, showDetail);
                return;
            }
            NativeAdSlot preparedSlot = NativeAdSlot.PREPARED;
            if (instance.isSlotReady(preparedSlot) && !instance.isSlotExpired(preparedSlot)) {
                promoteSlot(instance, preparedSlot, NativeAdSlot.CURRENT);
                mountCurrentView(instance);
                return;
            }
            // An expired PREPARED ad is discarded before deciding how to obtain CURRENT.
            if (instance.isSlotReady(preparedSlot)) {
                destroySlot(instance, preparedSlot);
            }
            if (loadingNext && loadingSlot == preparedSlot) {
                waitingForShow = true;
                LogTool.d("tortanixNative ->", "showNativeTopPopup: prepared in-flight, wait for it to mount");
                return;
            }
            startLoadForSlot(NativeAdSlot.CURRENT, instance);
        });
    }

    @Override
    public void show(String adType, String debugInfo, Activity activity) {
        showNativeTopPopup(0, activity);
    }

    public void hideNative() {
        // User hide: no SDK-close flag, and the cache is refilled afterwards.
        postToWorker(() -> finishDisplay("hide", true, false));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityDestroyed(ActivityDestroyedMessage message) {
        Activity activity = message.getActivity();
        postToWorker(() -> {
            if (activity != currentActivity) {
                return;
            }
            com.velsavan.ad.common.LogTool.e("tortanixNative ->", "native currentActivity destroyed, hide native.");
            if (shown && !mounted) {
                long tokenAtDestroy = loadToken;
                bumpPrepareSeq();
                loadToken += 1L;
                loadingNext = false;
                NativeInstance instance = nativeInstance;
                if (instance != null) {
                    instance.cancelAllInFlightLoads();
                }
                handleOpenFailed("native activity destroyed before mount", false);
                postToWorker(() -> {
                    destroySlotIfCurrentToken(instance, NativeAdSlot.CURRENT, tokenAtDestroy);
                    destroySlot(instance, NativeAdSlot.PENDING);
                });
                return;
            }
            finishDisplay("activityDestroyed", false, true);
        });
    }

    /**
     * Only the show's activity matters, and the paused check makes repeats no-ops; visible time
     * stops, the refresh timer is cancelled and half-placed views are removed.
     */
    public void onActivityPaused(Activity activity) {
        runOnWorker(() -> {
            if (shown && activity == currentActivity && !paused) {
                paused = true;
                endDisplaySegment("activityPaused");
                cancelPendingRefresh();
                detachTransientViews();
                refreshStatus();
            }
        });
    }

    /**
     * Also completes deferred initialization once a live activity exists, then evaluateSlots
     * resumes any mount, swap or refresh deferred during the pause.
     */
    public void onActivityResumed(Activity activity) {
        runOnWorker(() -> {
            if (enabled && !initialized && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                ensureInitializedAndPreload();
            }
            if (shown && activity == currentActivity && paused) {
                paused = false;
                refreshStatus();
                evaluateSlots();
            }
        });
    }

    /**
     * Idempotent: a second call while already in background changes nothing.
     */
    public void onEnterBackground() {
        runOnWorker(() -> {
            if (inBackground) {
                return;
            }
            inBackground = true;
            endDisplaySegment("background");
            cancelPendingRefresh();
            detachTransientViews();
            refreshStatus();
        });
    }

    public void onEnterForeground() {
        runOnWorker(() -> {
            inBackground = false;
            refreshStatus();
            evaluateSlots();
        });
    }

    public void onConfigUpdated() {
        postToWorker(() -> {
            if (enabled) {
                ensureInitializedAndPreload();
            }
        });
    }

    /**
     * With nothing ever bound, it behaves like a config update. Otherwise all loads stop, and then
     * one of four cases applies by what is on screen. A mounted, valid CURRENT keeps showing with
     * the rebind deferred to the hide. A mounted but invalid CURRENT ends the display, which
     * rebinds. An unmounted show fails and rebinds on the next worker turn. With nothing shown it
     * rebinds now.
     */
    public void onFullConfigReplaced() {
        postToWorker(() -> {
            if (!initialized && placement == null && nativeInstance == null) {
                if (enabled) {
                    ensureInitializedAndPreload();
                }
                return;
            }
            bumpCacheSeq();
            endDisplaySegment("configRebind");
            cancelPendingRefresh();
            bumpPrepareSeq();
            // loadToken moves past the last issued token, which is kept to destroy only that
            // load's CURRENT ad below.
            long tokenAtRebind = loadToken++;
            loadingNext = false;
            waitingForShow = false;
            retryAt = 0L;
            retryStep = 0;

            NativeInstance instance = nativeInstance;
            if (instance != null) {
                instance.cancelAllInFlightLoads();
            }
            boolean isFullscreenShowing = shown && mounted;
            if (isFullscreenShowing && instance != null && instance.isSlotReady(NativeAdSlot.CURRENT) && !instance.isSlotExpired(NativeAdSlot.CURRENT)) {
                rebinding = true;
                invalidateSlotSeqs();
                cleanupSwappedViews(instance.getNativeView(NativeAdSlot.CURRENT), instance.getNativeView(NativeAdSlot.PENDING));
                destroySlot(instance, NativeAdSlot.PENDING);
                destroySlot(instance, NativeAdSlot.PREPARED);
                LogTool.i("tortanixNative ->", "onFullConfigReplaced: defer native rebind until hide.");
            } else if (isFullscreenShowing) {
                rebinding = true;
                finishDisplay("configRebindExpired", false, true);
            } else if (shown) {
                rebinding = true;
                handleOpenFailed("native config replaced before mount", false);
                postToWorker(() -> {
                    destroySlotIfCurrentToken(instance, NativeAdSlot.CURRENT, tokenAtRebind);
                    rebindPlacement();
                });
            } else {
                rebindPlacement();
            }
        });
    }

    /**
     * Swaps in the placement from the current config after resetting all load state. If the config
     * has the default key but the new placement is unusable, the old one is kept. If the key is
     * gone, the old placement is dropped and the manager stays uninitialized. The old instance's
     * listener is detached before release so its late callbacks never reach this manager.
     */
    public final void rebindPlacement() {
        bumpCacheSeq();
        endDisplaySegment("configRebind");
        cancelPendingRefresh();
        bumpPrepareSeq();
        invalidateSlotSeqs();
        invalidateLoadToken();
        waitingForShow = false;
        retryAt = 0L;
        retryStep = 0;
        AdConfigManager configManager = AdConfigManager.getInstance();
        Map<String, AdPlacement> nativeMap = configManager.getNativeMap();
        boolean hasDefaultPlacement = nativeMap != null && nativeMap.containsKey(AdConstant.AD_PLACEMENT_SLOT_DEFAULT);
        Placement newPlacement = hasDefaultPlacement ? createPlacement(configManager) : null;
        if (hasDefaultPlacement && newPlacement == null) {
            rebinding = false;
            com.velsavan.ad.common.LogTool.e("tortanixNative ->", "rebindNativePlacement: replacement is unusable, preserve current placement.");
            if (enabled) {
                evaluateSlots();
            }
            return;
        }
        NativeInstance oldNativeInstance = nativeInstance;
        nativeInstance = null;
        if (oldNativeInstance != null) {
            oldNativeInstance.loadListener = null;
            oldNativeInstance.releaseAd();
        }
        if (placement != null) {
            placement.removeListener(this);
        }
        placement = null;
        initialized = false;
        rebinding = false;
        openReported = false;
        refreshCount = 0;
        adAvailable = false;
        ecpm = 0f;
        showing = false;
        resetDisplayStats();

        if (newPlacement != null) {
            attachPlacement(newPlacement);
            if (enabled) {
                evaluateSlots();
            }
        }
    }

    /**
     * Reconciles slots with the display state after resume, foreground, enable or rebind. Without
     * a live session it preloads the cache. For an unmounted show it mounts an awaited PREPARED or
     * a ready CURRENT, else loads CURRENT. For a mounted one it restarts the visible timer and
     * handles an expired CURRENT as didExpireSlot does; otherwise it rearms the refresh.
     */
    public final void evaluateSlots() {
        if (!enabled || isDisplayPaused() || rebinding) {
            return;
        }
        NativeInstance instance = nativeInstance;
        if (!shown || instance == null) {
            preloadIfNeeded();
            return;
        }
        if (!mounted) {
            // A PREPARED load that finished while paused is promoted now; an expired one is
            // dropped and the show falls through to CURRENT.
            if (waitingForShow && instance.isSlotReady(NativeAdSlot.PREPARED)) {
                if (instance.isSlotExpired(NativeAdSlot.PREPARED)) {
                    destroySlot(instance, NativeAdSlot.PREPARED);
                    waitingForShow = false;
                } else {
                    waitingForShow = false;
                    promoteSlot(instance, NativeAdSlot.PREPARED, NativeAdSlot.CURRENT);
                    mountCurrentView(instance);
                    return;
                }
            }
            if (instance.isSlotReady(NativeAdSlot.CURRENT)) {
                if (instance.isSlotExpired(NativeAdSlot.CURRENT)) {
                    destroySlot(instance, NativeAdSlot.CURRENT);
                } else {
                    mountCurrentView(instance);
                    return;
                }
            }
            if (!loadingNext) {
                startLoadForSlot(NativeAdSlot.CURRENT, instance);
            }
            return;
        }
        if (instance.isSlotReady(NativeAdSlot.CURRENT)) {
            startVisibleTimer();
            if (instance.isSlotExpired(NativeAdSlot.CURRENT)) {
                if (isRefreshLimitReached()) {
                    finishDisplay("refreshLimitCurrentExpired", true, true);
                    return;
                }
                pendingReadyAt = SystemClock.elapsedRealtime();
                NativeAdSlot pendingSlot = NativeAdSlot.PENDING;
                if (instance.isSlotReady(pendingSlot) && !instance.isSlotExpired(pendingSlot)) {
                    swapPendingToCurrent(instance);
                } else if (!loadingNext) {
                    resetSwapBackoff();
                    startLoadForSlot(pendingSlot, instance);
                }
            } else {
                scheduleRefresh();
            }
        } else {
            preloadIfNeeded();
        }
    }
}
