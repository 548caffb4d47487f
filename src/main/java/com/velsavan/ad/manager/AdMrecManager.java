/*
 * Manages one MREC ad shown as a popup pinned near the top of the current Activity's content view.
 * It builds a single placement from the default slot of the config's MREC map, caches the first
 * MrecInstance found in it, preloads that instance, and attaches its view when a show is
 * requested. State changes run on the ad worker handler's thread through runOnWorker, while
 * measuring, adding and removing views run on the main thread through runOnMainThread. Each hop
 * back to the worker rechecks a generation counter and the current instance, so results from a
 * superseded show or load are dropped. A show starts in showMrecTopPopup and ends through
 * attachMrecView, a load callback, a load timeout, closeMrec or failPendingShow. While the popup
 * is mounted, a one-second loop pauses and resumes auto refresh, display counts are batched into
 * tracking events, and notifyStateChanged keeps volatile snapshots for the debug UI.
 */
package com.velsavan.ad.manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velsavan.ad.AdListener;
import com.velsavan.ad.AdLoadCallback;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.AdMrecListener;
import com.velsavan.ad.common.AdConstant;
import com.velsavan.ad.message.ActivityDestroyedMessage;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.ad.model.MrecInstanceLoadListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.AdError;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.ad.model.bo.MrecInstance;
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

/**
 * Serves as the placement's listener, as the debug provider for the "mrec" ad type, and as the
 * load listener that findMrecInstance installs on the instance, so load, click and revenue
 * callbacks from the instance arrive here.
 */
public class AdMrecManager implements Placement.Listener, AdDebugProvider, MrecInstanceLoadListener {

    /**
     * Holds the persisted "mrec" enabled flag, which the constructor reads and setEnabled writes.
     */
    public final SharedPreferences preferences;
    /**
     * Guarded by synchronizing on the list itself; the notify methods iterate over a copy, so a
     * listener may add or remove listeners during a callback.
     */
    public final List<AdListener> listeners = new ArrayList<>();
    public Placement placement;
    public MrecInstance mrecInstance;
    /**
     * Activity that the popup is mounted into; it is set on show and cleared on close or on a
     * failed show, and onActivityDestroyed compares against it.
     */
    public Activity hostActivity;
    /**
     * Wrapper added to the content root; it is assigned only after the worker confirms the mount,
     * and closeMrec removes it.
     */
    public FrameLayout container;
    /**
     * Every show resets the slot to the default slot and the detail to "", and the open, close and
     * click callbacks report them.
     */
    public String slotName = AdConstant.AD_PLACEMENT_SLOT_DEFAULT;
    public String slotDetail = "";

    /**
     * Read from preferences in the constructor, so it starts as false until it has been saved
     * once.
     */
    public volatile boolean enabled;
    public boolean initialized;
    public boolean reinitPending;
    /**
     * True from an accepted show request until closeMrec or failPendingShow runs; while it is set,
     * a second show returns early and preloading is skipped.
     */
    public volatile boolean shown;
    /**
     * True only after attachMrecView's worker step confirms the wrapper is in the view tree.
     */
    public volatile boolean mounted;
    /**
     * This field and showing, adReady, loading and ecpm are written only by notifyStateChanged, so
     * getters called from other threads read the last published state.
     */
    public volatile boolean shownSnapshot;
    public volatile boolean showing;
    public volatile boolean adReady;
    public volatile boolean loading;
    public volatile float ecpm;
    public volatile boolean inBackground;
    /**
     * Set by the visibility loop when the wrapper is no longer visible in its window.
     */
    public volatile boolean hostHidden;
    /**
     * Ensures the open callbacks fire once per show; closeMrec reports a close only when this is
     * set.
     */
    public boolean opened;
    /**
     * Marks a refresh that loaded while the popup was hidden or backgrounded; resumeFromBackground
     * counts it later.
     */
    public boolean pendingDisplay;

    // Generation counters invalidate delayed and cross-thread callbacks that belong to an older state.
    public volatile int showGeneration;
    /**
     * Owns the visibility loop; incrementing it stops any loop that is still running.
     */
    public int refreshGeneration;
    /**
     * Owns load timeouts and timeout retries; any load result or reset increments it, so pending
     * timers see a mismatch and stop.
     */
    public int loadGeneration;
    public int topOffset;
    /**
     * Zero means no hidden period is being tracked; otherwise it holds the elapsedRealtime value
     * at which hiding began.
     */
    public long backgroundSince;
    /**
     * These counters feed the display summary event and are cleared when it is sent and at the
     * start of each show.
     */
    public int displayCount;
    public int refreshCount;
    public int batchCount;
    public long lastDisplayTime;
    public long totalRefreshIntervalMs;
    public int refreshIntervalCount;

    /**
     * Every worker post and every postDelayed in this class goes through this one handler, which
     * orders the state changes.
     */
    public final Handler getWorkerHandler() {
        return AdManager.getInstance().getAdWorkerHandler();
    }

    /**
     * A missing "mrec" preference gives enabled=false until setEnabled(true) is called.
     */
    public AdMrecManager(SharedPreferences preferences) {
        this.preferences = preferences;
        this.enabled = preferences.getBoolean("mrec", false);
    }

    @Override
    public String getAdType() {
        return "mrec";
    }

    @Override
    public List<Placement> getPlacementsArray() {
        // At most one placement is exposed, because init creates only the default slot.
        return placement == null ? Collections.emptyList() : Collections.singletonList(placement);
    }

    @Override
    public ListItem createAdTypeUIItem() {
        return new AdTypeListItem("mrec", "MREC top-popup");
    }

    @Override
    public String getAdInfo() {
        return "\nMREC: enabled=" + enabled
                + ", initialized=" + initialized
                + ", shown=" + shown
                + ", cache=" + getPreparedCacheCount()
                + ", mode=" + AdConfigManager.getInstance().getMrecLayoutMode().getConfigValue();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Writes the preference only when the value changes; the rest runs on the worker: enabling
     * initializes or preloads, and disabling closes any popup without a preload and stops auto
     * refresh.
     */
    @Override
    public void setEnabled(boolean enabled) {
        boolean changed = this.enabled != enabled;
        this.enabled = enabled;
        if (changed && preferences != null) {
            preferences.edit().putBoolean("mrec", enabled).apply();
        }
        runOnWorker(() -> {
            if (enabled) {
                initializeIfReady();
            } else {
                closeMrec("disabled", true, false);
                MrecInstance instance = mrecInstance;
                if (instance != null) {
                    instance.stopAutoRefresh();
                }
            }
            notifyStateChanged();
        });
    }

    @Override
    public boolean isAutoCacheEnabled() {
        return true;
    }

    /**
     * Intentionally empty; isAutoCacheEnabled always reports true.
     */
    @Override
    public void setAutoCacheEnabled(boolean autoCacheEnabled) {
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns false without side effects when already initialized, when the MREC map lacks the
     * default slot, or when the created placement is null or empty; on success it listens to the
     * placement and starts a preload.
     */
    public boolean init(AdConfigManager configManager, long autoCacheDelayMillis) {
        if (initialized) {
            return false;
        }
        Map<String, AdPlacement> mrecMap = configManager.getMrecMap();
        if (mrecMap == null || !mrecMap.containsKey(AdConstant.AD_PLACEMENT_SLOT_DEFAULT)) {
            return false;
        }
        Placement created = Placement.create("mrec", mrecMap.get(AdConstant.AD_PLACEMENT_SLOT_DEFAULT));
        if (created == null || created.isEmptyPlacement()) {
            return false;
        }
        this.placement = created;
        // Registered before initialized is set, so resetPlacement can remove this listener from
        // the same placement later.
        created.addListener(this);
        initialized = true;
        notifyStateChanged();
        preloadIfNeeded();
        return true;
    }

    @Override
    public void onAdInstanceAdded(Placement placement, AdInstance instance) {
    }

    @Override
    public void onAdInstanceRemoved(Placement placement) {
    }

    /**
     * Stops refresh, flushes pending display counts with reason "background" and starts timing the
     * hidden period, which resumeFromBackground later subtracts.
     */
    public void onEnterBackground() {
        runOnWorker(() -> {
            inBackground = true;
            MrecInstance instance = mrecInstance;
            if (instance != null) {
                instance.stopAutoRefresh();
            }
            sendDisplaySummary("background");
            markBackgroundStart();
            notifyStateChanged();
        });
    }

    public void onEnterForeground() {
        runOnWorker(() -> {
            inBackground = false;
            // Refresh resumes only for a mounted popup that the visibility loop has not marked
            // hidden; a hidden one resumes when the loop sees it again.
            if (shown && mounted && !hostHidden && mrecInstance != null) {
                resumeFromBackground();
                mrecInstance.startAutoRefresh();
            } else if (!shown) {
                preloadIfNeeded();
            }
            notifyStateChanged();
        });
    }

    /**
     * Only a live Activity can trigger initialization, because initializeIfReady defers first-time
     * setup until one exists.
     */
    public void onActivityResumed(Activity activity) {
        runOnWorker(() -> {
            if (enabled && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                initializeIfReady();
            }
        });
    }

    public void onConfigUpdated() {
        runOnWorker(this::initializeIfReady);
    }

    /**
     * A placement that is showing cannot be replaced, so the reset is deferred; closeMrec or
     * failPendingShow performs it when the show ends.
     */
    public void onFullConfigReplaced() {
        runOnWorker(() -> {
            if (shown) {
                reinitPending = true;
            } else {
                resetPlacement();
            }
        });
    }

    @Override
    public void addAdListener(AdListener listener) {
        if (listener == null) {
            return;
        }
        // Adding the same listener twice has no effect.
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeAdListener(AdListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public final List<AdListener> copyListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    /**
     * Runs inline when already on the worker looper, so the effects are visible to the caller at
     * once; from any other thread the work is queued and runs later.
     */
    public final void runOnWorker(Runnable runnable) {
        if (Looper.myLooper() == getWorkerHandler().getLooper()) {
            runnable.run();
        } else {
            getWorkerHandler().post(runnable);
        }
    }

    /**
     * Same pattern for the main looper; a new main-looper Handler is created for each post.
     */
    public final void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Before the first successful init it needs a live current Activity; after that it only
     * ensures partners and preloads.
     */
    public final void initializeIfReady() {
        if (!enabled) {
            return;
        }
        Activity activity = AdManager.getInstance().getCurrentActivity();
        if (!initialized && (activity == null || activity.isFinishing() || activity.isDestroyed())) {
            LogTool.w("tortanixMrec ->", "defer MREC initialization until an Activity is available");
            return;
        }
        AdManager.getInstance().getPartnerManager().ensurePartnersInitialized();
        // resetPlacement is also the path that performs the first init, because it ends by calling
        // init.
        if (!initialized || placement == null || placement.isEmptyPlacement()) {
            resetPlacement();
            return;
        }
        preloadIfNeeded();
    }

    public void preloadIfNeeded() {
        // No preload while a show is active, while backgrounded, or while a deferred reset is
        // pending, because each of those paths loads or resets on its own.
        if (!enabled || shown || inBackground || reinitPending || placement == null || !placement.isEnabled()) {
            return;
        }
        MrecInstance instance = findMrecInstance();
        // A load in flight or an ad already ready needs nothing further, but the snapshot is still
        // refreshed.
        if (instance == null || instance.isLoading() || instance.isMrecReady()) {
            notifyStateChanged();
            return;
        }
        // Preloads size themselves with offset 0, and hostActivity may be null outside a show, in
        // which case screen metrics are used.
        loadMrecWhenLaidOut(instance, hostActivity, 0);
        notifyStateChanged();
    }

    /**
     * Caches the first MrecInstance across all groups and makes this manager its load listener;
     * resetPlacement clears the cache.
     */
    public final MrecInstance findMrecInstance() {
        if (mrecInstance != null) {
            return mrecInstance;
        }
        if (placement == null) {
            return null;
        }
        for (AdInstanceGroup group : placement.getAdInstanceGroups()) {
            for (AdInstance instance : group.getAdInstanceList()) {
                if (instance instanceof MrecInstance) {
                    mrecInstance = (MrecInstance) instance;
                    mrecInstance.loadListener = this;
                    return mrecInstance;
                }
            }
        }
        com.velsavan.ad.common.LogTool.e("tortanixMrec ->", "no MrecInstance available");
        return null;
    }

    /**
     * Incrementing the load generation cancels any pending timeout and retry before the instance
     * is released; if init then fails, the manager stays uninitialized.
     */
    public void resetPlacement() {
        bumpLoadGeneration();
        MrecInstance instance = mrecInstance;
        if (instance != null) {
            instance.stopAutoRefresh();
            instance.releaseAd();
        }
        mrecInstance = null;
        if (placement != null) {
            placement.removeListener(this);
        }
        placement = null;
        initialized = false;
        reinitPending = false;
        init(AdConfigManager.getInstance(), 0);
        notifyStateChanged();
    }

    @Override
    public boolean hasAd(String slotName) {
        // Ignores the slot name and returns the last snapshot from notifyStateChanged.
        return adReady;
    }

    @Override
    public void loadManually(String slotName, AdLoadCallback callback) {
        if (callback != null) {
            callback.onLoadFailed(AdError.ERROR_CODE_INVALID_OPERATION, "Manual load not supported for MREC");
        }
    }

    @Override
    public void show(String type, String slotName, Activity activity) {
        // The type and slot name are ignored, and the popup is shown with no extra top offset.
        showMrecTopPopup(0, activity);
    }

    @Override
    public boolean isAdLoading(String slotName) {
        return loading;
    }

    @Override
    public void setPlacementEnabled(String slotName, boolean enabled) {
        if (placement != null) {
            placement.setEnabled(enabled);
        }
    }

    @Override
    public boolean isPlacementEnabled(String slotName) {
        return placement != null && placement.isEnabled();
    }

    @Override
    public float getEcpm(String slotName) {
        return ecpm;
    }

    public int getPreparedCacheCount() {
        // Reports 1 only when a ready ad is not on screen, and 0 in every other case.
        return adReady && !showing ? 1 : 0;
    }

    @Override
    public boolean isEmpty() {
        return placement == null || placement.isEmptyPlacement();
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    public boolean getIsShown() {
        return shownSnapshot;
    }

    /**
     * The whole request runs on the worker, and a request while shown is ignored. Failures report
     * BI through reportOpenFailure only for the disabled or reinit case, then notify listeners.
     * Otherwise it resets show state and either attaches a ready ad at once or waits for a load.
     */
    public void showMrecTopPopup(int topOffset, Activity activity) {
        runOnWorker(() -> {
            if (shown) {
                return;
            }
            if (!enabled || placement == null || !placement.isEnabled() || reinitPending) {
                reportOpenFailure("mrec disabled or no enabled placement");
                notifyAdOpenFailed(AdConstant.AD_PLACEMENT_SLOT_DEFAULT, "");
                return;
            }
            MrecInstance instance = findMrecInstance();
            if (instance == null) {
                notifyAdOpenFailed(AdConstant.AD_PLACEMENT_SLOT_DEFAULT, "");
                return;
            }

            // A new show generation makes callbacks from any previous show's main-thread work find
            // a mismatch and back out.
            showGeneration++;
            shown = true;
            mounted = false;
            awaitingLoad = false;
            opened = false;
            hostHidden = false;
            pendingDisplay = false;
            // Negative offsets are clamped, so -20 becomes 0.
            this.topOffset = Math.max(0, topOffset);
            this.slotName = AdConstant.AD_PLACEMENT_SLOT_DEFAULT;
            this.slotDetail = "";
            // Falls back to the manager's current Activity when the caller passes null.
            this.hostActivity = activity != null ? activity : AdManager.getInstance().getCurrentActivity();
            resetCounters();
            registerEventBus();
            notifyStateChanged();

            if (instance.isMrecReady()) {
                attachMrecView(instance, showGeneration);
            } else {
                // Tells onMrecLoaded, onMrecLoadFailed, the load timeout and the skipped-load path
                // that a show is waiting on this load.
                awaitingLoad = true;
                // If a preload is already in flight, its onMrecLoaded call attaches the view, so
                // no second load is started.
                if (!instance.isLoading()) {
                    loadMrecWhenLaidOut(instance, hostActivity, this.topOffset);
                }
            }
        });
    }

    /**
     * A hide keeps the instance, reporting destroyInstance=false to it, and starts a preload after
     * the close.
     */
    public void hideMrec() {
        runOnWorker(() -> closeMrec("hide", false, true));
    }

    public final void reportOpenFailure(String policy) {
        if (mrecInstance != null) {
            mrecInstance.emitOpenFailedBIOnly(AdConstant.AD_PLACEMENT_SLOT_DEFAULT, "", policy);
        }
    }

    /**
     * True between a show that found no ready ad and either its attach or its failure.
     */
    public boolean awaitingLoad;

    /**
     * Applies only to a show that has not opened; an opened show must end through closeMrec. It
     * reports the failure to the instance and listeners, undoes the show state and runs any
     * deferred reset.
     */
    public final void failPendingShow(String message) {
        if (!shown || opened) {
            return;
        }
        MrecInstance instance = mrecInstance;
        if (instance != null) {
            instance.setupMrecShowContext(slotName, slotDetail);
            instance.notifyMrecOpenFailed(message);
        }
        shown = false;
        mounted = false;
        awaitingLoad = false;
        hostActivity = null;
        // Changing the show generation makes an attachMrecView still running on the main thread
        // remove its wrapper instead of mounting it.
        showGeneration++;
        bumpRefreshGeneration();
        unregisterEventBus();
        if (instance != null) {
            instance.stopAutoRefresh();
        }
        notifyAdOpenFailed(slotName, slotDetail);
        notifyStateChanged();
        if (reinitPending) {
            reinitPending = false;
            resetPlacement();
        }
    }

    /**
     * Each call takes a new load generation, so only the most recently scheduled timeout can act.
     */
    public final void scheduleLoadTimeout(MrecInstance instance) {
        int generation = ++loadGeneration;
        long timeoutMillis = getLoadTimeoutMs(instance);
        getWorkerHandler().postDelayed(() -> onLoadTimeout(instance, generation, timeoutMillis), timeoutMillis);
    }

    // Drops a stuck load, fails a waiting show, or retries the preload after a short delay.
    public final void onLoadTimeout(MrecInstance instance, int generation, long timeoutMillis) {
        // The timeout is ignored if a load result already incremented the generation, the instance
        // was replaced, or the instance is no longer loading.
        if (generation != loadGeneration || instance != mrecInstance || !instance.isLoading()) {
            return;
        }
        // Incrementing the generation here makes a late load callback or an older retry from this
        // load ignored.
        loadGeneration++;
        // A timeout of 12500 ms gives "12.5s" in the message.
        String error = "mrec load timeout after " + timeoutMillis / 1000.0F + "s";
        com.velsavan.ad.common.LogTool.e("tortanixMrec ->", error);
        instance.releaseAd();
        notifyStateChanged();
        if (shown && awaitingLoad) {
            failPendingShow(error);
            return;
        }
        if (enabled && !shown && !inBackground && !reinitPending) {
            // The retry runs 2 s later only if no load result or reset has changed the generation
            // in the meantime.
            int retryGeneration = loadGeneration;
            getWorkerHandler().postDelayed(() -> {
                if (retryGeneration == loadGeneration) {
                    preloadIfNeeded();
                }
            }, 2000L);
        }
    }

    /**
     * Uses the instance's configured timeout when it is positive and falls back to 30000 ms
     * otherwise. For example, 2.5 s gives 2500 ms, and 0.0005 s truncates to 0, which is raised to
     * 1 ms.
     */
    public final long getLoadTimeoutMs(MrecInstance instance) {
        float seconds = instance == null ? 0.0F : instance.getLoadTimeoutSec();
        if (seconds > 0.0F) {
            return Math.max(1L, (long) (seconds * 1000.0F));
        }
        return 30_000L;
    }

    /**
     * Reads the layout mode on the calling thread, measures the content on the main thread, then
     * loads on the worker after rechecking the state. A load that is skipped there fails a waiting
     * show.
     */
    public final void loadMrecWhenLaidOut(MrecInstance instance, Activity activity, int topOffset) {
        MrecLayoutMode layoutMode = AdConfigManager.getInstance().getMrecLayoutMode();
        runOnMainThread(() -> {
            int width = 0;
            int height = 0;
            int contentTop = 0;
            int statusBarBottom = 0;
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                View content = activity.findViewById(android.R.id.content);
                if (content instanceof ViewGroup) {
                    ViewGroup root = (ViewGroup) content;
                    width = root.getWidth();
                    height = root.getHeight();
                    int[] contentLocation = new int[2];
                    root.getLocationOnScreen(contentLocation);
                    contentTop = contentLocation[1];
                    WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(root);
                    if (windowInsets != null) {
                        statusBarBottom = windowInsets.getInsets(
                                WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()).top;
                    }
                }
            }
            // An unmeasured root or an unusable Activity gives a zero size, so the full screen
            // size is used instead.
            if (width <= 0 || height <= 0) {
                Point screenSize = getScreenSize();
                width = screenSize.x;
                height = screenSize.y;
            }
            // Part of the status bar or cutout overlaps the content only when the content starts
            // above the inset's bottom. For example, an inset of 80 with content at 0 gives 80,
            // and content at 80 gives 0.
            int statusTopInContent = Math.max(0, statusBarBottom - contentTop);
            // For example, a height of 2000, an overlap of 80 and an offset of 100 leave 1820 px
            // for the popup.
            int availableHeight = Math.max(0, height - statusTopInContent - Math.max(0, topOffset));
            Point visibleSize = computeFitSize(width, height, availableHeight);
            runOnWorker(() -> {
                // Between the two thread hops the instance may have been replaced or started
                // loading elsewhere, or it may have become ready.
                if (instance != mrecInstance || instance.isLoading() || instance.isMrecReady()) {
                    return;
                }
                if (!enabled || inBackground || reinitPending || placement == null || !placement.isEnabled()) {
                    // A show waiting for this load would otherwise never complete.
                    if (shown && awaitingLoad) {
                        failPendingShow("mrec load skipped");
                    }
                    return;
                }
                // A timeout is scheduled only if the call actually left the instance loading.
                instance.loadMrec(visibleSize, layoutMode);
                if (instance.isLoading()) {
                    scheduleLoadTimeout(instance);
                    notifyStateChanged();
                }
            });
        });
    }

    /**
     * Checks for a view and an Activity on the worker, builds and adds the wrapper on the main
     * thread, and then confirms the mount on the worker. Failures on the main thread go through
     * failIfCurrent, so they affect only the show that started them.
     */
    public final void attachMrecView(MrecInstance instance, int generation) {
        Activity activity = hostActivity;
        View mrecView = instance.getMrecView();
        if (activity == null || mrecView == null) {
            failPendingShow("mrec view or Activity unavailable");
            return;
        }
        runOnMainThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                failIfCurrent("mrec Activity unavailable", generation);
                return;
            }
            View content = activity.findViewById(android.R.id.content);
            if (!(content instanceof ViewGroup)) {
                failIfCurrent("mrec content view unavailable", generation);
                return;
            }
            ViewGroup root = (ViewGroup) content;
            int width = root.getWidth() > 0 ? root.getWidth() : getScreenSize().x;
            int height = root.getHeight() > 0 ? root.getHeight() : getScreenSize().y;
            int statusBarBottom = 0;
            WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(root);
            if (windowInsets != null) {
                statusBarBottom = windowInsets.getInsets(
                        WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()).top;
            }
            int[] contentLocation = new int[2];
            root.getLocationOnScreen(contentLocation);
            int statusTopInContent = Math.max(0, statusBarBottom - contentLocation[1]);
            // The topOffset field stored by showMrecTopPopup is used here, so the popup sits below
            // both the status bar overlap and the caller's offset.
            int availableHeight = Math.max(0, height - statusTopInContent - topOffset);
            Point visibleSize = computeFitSize(width, height, availableHeight);
            // When the loaded size is unknown, sizing uses the 300x250 dp default from
            // normalizeSize.
            Point sourceSize = normalizeSize(instance.getLoadedAdSizePx());
            Point finalSize = layoutMrecView(
                    mrecView,
                    sourceSize,
                    visibleSize,
                    new Point(width, availableHeight),
                    AdConfigManager.getInstance().getMrecLayoutMode());
            // A zero or invalid scale from layoutMrecView returns 0x0, which is treated as a
            // failed show.
            if (finalSize.x <= 0 || finalSize.y <= 0) {
                failIfCurrent("mrec has no visible layout area", generation);
                return;
            }

            // The child keeps its native layout size and is only scaled visually, so clipping is
            // turned off to keep the parts outside the wrapper's bounds from being cut off.
            FrameLayout wrapper = new FrameLayout(activity);
            wrapper.setClipChildren(false);
            wrapper.setClipToPadding(false);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    finalSize.x, finalSize.y, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // The wrapper's margin puts it just below any status bar overlap plus the requested
            // offset, matching the height subtracted when sizing.
            layoutParams.topMargin = statusTopInContent + topOffset;
            wrapper.setLayoutParams(layoutParams);
            // A View can have only one parent, and addView throws if one is still attached, so any
            // previous host loses the view first.
            if (mrecView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mrecView.getParent()).removeView(mrecView);
            }
            wrapper.addView(mrecView);
            root.addView(wrapper);

            // The wrapper is already in the tree at this point; if the show was closed, failed or
            // replaced meanwhile, it is removed again on the main thread.
            runOnWorker(() -> {
                if (generation != showGeneration || !shown || instance != mrecInstance) {
                    runOnMainThread(() -> root.removeView(wrapper));
                    return;
                }
                container = wrapper;
                mounted = true;
                awaitingLoad = false;
                hostHidden = false;
                markOpened(instance);
                // The first display is counted as a non-refresh, so it adds no refresh interval.
                recordDisplay(false);
                if (!inBackground) {
                    instance.startAutoRefresh();
                }
                scheduleVisibilityCheck();
                notifyHeightChanged(finalSize.y);
                notifyStateChanged();
            });
        });
    }

    /**
     * Fails the show only if it is still the same show that scheduled the main-thread work; an
     * older generation does nothing.
     */
    public final void failIfCurrent(String message, int generation) {
        runOnWorker(() -> {
            if (generation == showGeneration && shown) {
                failPendingShow(message);
            }
        });
    }

    // Popup takes 85% of the width at a 1.2 aspect ratio, capped by 80% of the height and the available area.
    public final Point computeFitSize(int width, int height, int availableAreaHeight) {
        // Any non-positive input gives 0x0. For example, 1080x2000 with 1900 available gives width
        // 918 and height round(765)=765, within min(1600,1900). For 1080x800 with 500 available,
        // the height is capped to 500 and the width becomes 600.
        if (width <= 0 || height <= 0 || availableAreaHeight <= 0) {
            return new Point();
        }
        int popupWidth = Math.round(width * 0.85F);
        int popupHeight = Math.round(popupWidth / 1.2F);
        int maxHeight = Math.min(Math.round(height * 0.8F), availableAreaHeight);
        if (popupHeight > maxHeight) {
            popupHeight = maxHeight;
            popupWidth = Math.round(popupHeight * 1.2F);
        }
        return new Point(Math.max(0, popupWidth), Math.max(0, popupHeight));
    }

    /**
     * For example, a density of 2.75 turns the 300x250 fallback into 825x688 px, because 687.5
     * rounds up.
     */
    public final Point normalizeSize(Point loadedSize) {
        if (loadedSize != null && loadedSize.x > 0 && loadedSize.y > 0) {
            return loadedSize;
        }
        DisplayMetrics displayMetrics = AdManager.getInstance().getContext().getResources().getDisplayMetrics();
        return new Point(
                Math.round(300 * displayMetrics.density),
                Math.round(250 * displayMetrics.density));
    }

    /**
     * Lays the view out at its native size and scales it uniformly. FIT_CONTAINER fills the
     * requested size, so 825x688 into 918x765 gives a scale of about 1.112 and a final size of
     * 918x765. Other modes only shrink, so 825x688 within 1080x500 gives a scale of about 0.727
     * and 600x500.
     */
    public final Point layoutMrecView(View adView, Point nativeSize, Point requestedSize, Point availableSize, MrecLayoutMode mode) {
        // The scale is reset first, so a relayout does not build on the previous factor.
        adView.setScaleX(1.0F);
        adView.setScaleY(1.0F);
        adView.setLayoutParams(new FrameLayout.LayoutParams(nativeSize.x, nativeSize.y, Gravity.CENTER));
        Point finalSize = new Point(nativeSize);
        float scale = 1.0F;
        if (mode == MrecLayoutMode.FIT_CONTAINER) {
            scale = Math.min((float) requestedSize.x / nativeSize.x,
                    (float) requestedSize.y / nativeSize.y);
            finalSize = new Point(requestedSize);
        } else if (availableSize != null && availableSize.x > 0 && availableSize.y > 0
                && (nativeSize.x > availableSize.x || nativeSize.y > availableSize.y)) {
            scale = Math.min(
                    Math.min((float) availableSize.x / nativeSize.x,
                            (float) availableSize.y / nativeSize.y),
                    1.0F);
            finalSize = new Point(Math.round(nativeSize.x * scale), Math.round(nativeSize.y * scale));
            LogTool.w("tortanixMrec ->", "MREC %s source %dx%d exceeds visible %dx%d, shrink to %dx%d",
                    mode.getConfigValue(), nativeSize.x, nativeSize.y,
                    availableSize.x, availableSize.y, finalSize.x, finalSize.y);
        }
        // A zero requested size gives a scale of 0, and a zero native size gives infinity or NaN;
        // both return 0x0 and leave the view unscaled.
        if (scale <= 0.0F || Float.isNaN(scale) || Float.isInfinite(scale)) {
            return new Point();
        }
        // Pivoting on the native center keeps the scaled view centered in its wrapper.
        adView.setPivotX(nativeSize.x / 2.0F);
        adView.setPivotY(nativeSize.y / 2.0F);
        adView.setScaleX(scale);
        adView.setScaleY(scale);
        if (mode == MrecLayoutMode.FIT_CONTAINER) {
            LogTool.d("tortanixMrec ->", "fitContainer source=%dx%d target=%dx%d scale=%f",
                    nativeSize.x, nativeSize.y, requestedSize.x, requestedSize.y, scale);
        }
        return finalSize;
    }

    /**
     * Opens at most once per show; the flag is cleared by closeMrec and by each new show.
     */
    public final void markOpened(MrecInstance instance) {
        if (opened) {
            return;
        }
        opened = true;
        instance.setupMrecShowContext(slotName, slotDetail);
        instance.onAdOpened();
        notifyAdOpened(slotName, slotDetail);
    }

    private void notifyAdOpened(String slotName, String slotDetail) {
        List<AdListener> copy = copyListeners();
        for (AdListener listener : copy) {
            listener.onAdOpened(slotName, slotDetail);
        }
    }

    private void notifyAdOpenFailed(String slotName, String slotDetail) {
        List<AdListener> copy = copyListeners();
        for (AdListener listener : copy) {
            listener.onAdOpenFailed(slotName, slotDetail);
        }
    }

    public final void notifyAdClosed(String slotName, String slotDetail) {
        List<AdListener> copy = copyListeners();
        for (AdListener listener : copy) {
            listener.onAdClosed(slotName, slotDetail, false);
        }
    }

    /**
     * Only listeners that implement AdMrecListener receive height changes; 0 is sent on close.
     */
    public final void notifyHeightChanged(int heightPx) {
        List<AdListener> copy = copyListeners();
        for (AdListener listener : copy) {
            if (listener instanceof AdMrecListener) {
                ((AdMrecListener) listener).onAdHeightChanged(heightPx);
            }
        }
    }

    /**
     * Does nothing unless a show is active or opened. It undoes the show state, stops the loop and
     * refresh, flushes counts, reports the close if the ad opened, and removes the wrapper on the
     * main thread. It then runs a deferred reset or, if asked, a preload.
     */
    public final void closeMrec(String reason, boolean destroyInstance, boolean preloadAfterClose) {
        if (!shown && !opened) {
            return;
        }
        boolean wasOpened = opened;
        MrecInstance instance = mrecInstance;
        opened = false;
        shown = false;
        mounted = false;
        awaitingLoad = false;
        pendingDisplay = false;
        // Both generations change, so pending attach steps and the visibility loop from this show
        // stop.
        showGeneration++;
        bumpRefreshGeneration();
        unregisterEventBus();
        if (instance != null) {
            instance.stopAutoRefresh();
        }
        sendDisplaySummary(reason);
        if (wasOpened && instance != null) {
            instance.onAdClosed(destroyInstance);
            notifyAdClosed(slotName, slotDetail);
        }
        // The wrapper is captured before the field is cleared, because the removal runs later on
        // the main thread.
        FrameLayout view = container;
        container = null;
        hostActivity = null;
        runOnMainThread(() -> {
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        });
        notifyHeightChanged(0);
        notifyStateChanged();
        if (reinitPending) {
            resetPlacement();
        } else if (preloadAfterClose && enabled) {
            preloadIfNeeded();
        }
    }

    public final void scheduleVisibilityCheck() {
        // Starting under a new generation stops any loop still running from an earlier mount.
        checkVisibilityLoop(++refreshGeneration);
    }

    // Polls the host view once per second and pauses or resumes auto refresh when it is hidden or shown again.
    public final void checkVisibilityLoop(int generation) {
        getWorkerHandler().postDelayed(() -> {
            // Checked first on the worker, so a closed or unmounted popup ends the loop without
            // touching views.
            if (generation != refreshGeneration || !shown || !mounted) {
                return;
            }
            FrameLayout view = container;
            Activity activity = hostActivity;
            runOnMainThread(() -> {
                // View and window state is read on the main thread, and only the boolean result is
                // carried back to the worker.
                boolean localVisible = activity != null
                        && !activity.isFinishing()
                        && !activity.isDestroyed()
                        && view != null
                        && view.isShown()
                        && view.getWindowToken() != null;
                runOnWorker(() -> {
                    if (generation != refreshGeneration || !shown) {
                        return;
                    }
                    boolean previousHidden = hostHidden;
                    boolean visible = localVisible;
                    hostHidden = !visible;
                    // Refresh is paused or resumed only when the hidden state flips, so a popup
                    // that stays visible or stays hidden triggers nothing.
                    if (!visible && !previousHidden && mrecInstance != null) {
                        mrecInstance.stopAutoRefresh();
                        sendDisplaySummary("hostHidden");
                        markBackgroundStart();
                    } else if (visible && previousHidden && !inBackground && mrecInstance != null) {
                        resumeFromBackground();
                        mrecInstance.startAutoRefresh();
                    }
                    if (visible) {
                        updateLayoutParams();
                    }
                    notifyStateChanged();
                    // Reschedules with the same generation, so the loop continues until a close or
                    // remount changes it.
                    checkVisibilityLoop(generation);
                });
            });
        }, 1000L);
    }

    /**
     * Recomputes the popup size and margin for the current content size and insets on the main
     * thread, skipping the work if the show changed after scheduling.
     */
    public final void updateLayoutParams() {
        if (!shown || !mounted) {
            return;
        }
        int generation = showGeneration;
        Activity activity = hostActivity;
        FrameLayout wrapper = container;
        MrecInstance instance = mrecInstance;
        runOnMainThread(() -> {
            if (generation != showGeneration || activity == null || wrapper == null || instance == null) {
                return;
            }
            View content = activity.findViewById(android.R.id.content);
            if (!(content instanceof ViewGroup)) {
                return;
            }
            ViewGroup root = (ViewGroup) content;
            int width = root.getWidth();
            int height = root.getHeight();
            WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(root);
            int statusBarBottom = windowInsets == null ? 0 : windowInsets.getInsets(
                    WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout()).top;
            int[] contentLocation = new int[2];
            root.getLocationOnScreen(contentLocation);
            int statusTopInContent = Math.max(0, statusBarBottom - contentLocation[1]);
            int availableHeight = Math.max(0, height - statusTopInContent - topOffset);
            Point popupSize = computeFitSize(width, height, availableHeight);
            Point availableSize = new Point(width, availableHeight);
            Point nativeSize = normalizeSize(instance.getLoadedAdSizePx());
            Point finalSize = layoutMrecView(
                    instance.getMrecView(), nativeSize, popupSize, availableSize,
                    AdConfigManager.getInstance().getMrecLayoutMode());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    finalSize.x, finalSize.y, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            layoutParams.topMargin = statusTopInContent + topOffset;
            wrapper.setLayoutParams(layoutParams);
        });
    }

    /**
     * EventBus delivers this only while registered, which lasts from a show until its close or
     * failure; the comparison with hostActivity runs on the worker.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityDestroyed(ActivityDestroyedMessage event) {
        Activity destroyedActivity = event.getActivity();
        runOnWorker(() -> {
            if (destroyedActivity != hostActivity) {
                return;
            }
            // An opened popup is closed and its instance destroyed; a show still waiting to mount
            // is failed instead.
            if (opened) {
                closeMrec("activityDestroyed", true, false);
            } else if (shown) {
                failPendingShow("mrec Activity destroyed before mount");
            }
        });
    }

    /**
     * Only refreshes with an earlier display add an interval; a refresh at 40000 ms after a
     * display at 10000 adds 30000 ms. A summary is sent once 10 displays accumulate.
     */
    public final void recordDisplay(boolean refresh) {
        long now = SystemClock.elapsedRealtime();
        displayCount++;
        batchCount++;
        if (refresh) {
            refreshCount++;
            if (lastDisplayTime > 0) {
                totalRefreshIntervalMs += now - lastDisplayTime;
                refreshIntervalCount++;
            }
        }
        lastDisplayTime = now;
        if (batchCount >= 10) {
            sendDisplaySummary("batch");
        }
    }

    public final void markBackgroundStart() {
        // Keeps the earliest start when being backgrounded and being hidden overlap.
        if (backgroundSince <= 0) {
            backgroundSince = SystemClock.elapsedRealtime();
        }
    }

    // Shifts the last display time by the hidden period so refresh intervals exclude it.
    public final void resumeFromBackground() {
        long now = SystemClock.elapsedRealtime();
        if (backgroundSince > 0 && lastDisplayTime > 0) {
            lastDisplayTime += Math.max(0, now - backgroundSince);
        }
        backgroundSince = 0;
        if (pendingDisplay) {
            pendingDisplay = false;
            updateLayoutParams();
            recordDisplay(true);
        }
    }

    /**
     * Sends nothing when no displays are pending. The average is in seconds, so intervals of 30000
     * and 20000 ms give 25.0; lastDisplayTime is kept, so intervals continue across batches.
     */
    public final void sendDisplaySummary(String reason) {
        if (batchCount <= 0) {
            return;
        }
        double averageRefreshIntervalSec = refreshIntervalCount > 0
                ? totalRefreshIntervalMs / 1000.0 / refreshIntervalCount
                : 0.0;
        AdTracker tracker = new AdTracker("mrec_display_summary");
        if (mrecInstance != null && mrecInstance.adunit != null) {
            tracker.setAdUnit(mrecInstance.adunit);
        }
        tracker.addProperty("displayCount", displayCount)
                .addProperty("refreshCount", refreshCount)
                .addProperty("batchCount", batchCount)
                .addProperty("averageRefreshIntervalSec", averageRefreshIntervalSec)
                .addProperty("reason", reason)
                .send();
        batchCount = 0;
        displayCount = 0;
        refreshCount = 0;
        totalRefreshIntervalMs = 0;
        refreshIntervalCount = 0;
    }

    /**
     * Runs at the start of every show, so each show's statistics and hidden timing start fresh.
     */
    public final void resetCounters() {
        displayCount = 0;
        refreshCount = 0;
        batchCount = 0;
        lastDisplayTime = 0;
        backgroundSince = 0;
        totalRefreshIntervalMs = 0;
        refreshIntervalCount = 0;
        pendingDisplay = false;
    }

    public final void bumpRefreshGeneration() {
        refreshGeneration++;
    }

    public final void bumpLoadGeneration() {
        loadGeneration++;
    }

    /**
     * Both checks make repeated registration or unregistration harmless.
     */
    public final void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public final void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Used when the content view has no measured size yet.
     */
    public final Point getScreenSize() {
        DisplayMetrics displayMetrics = AdManager.getInstance().getContext().getResources().getDisplayMetrics();
        return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    // Updates the debug snapshot and posts a refresh message only when something changed.
    public final void notifyStateChanged() {
        MrecInstance instance = mrecInstance;
        boolean newAdReady = instance != null && instance.isMrecReady();
        boolean newLoading = instance != null && instance.isLoading();
        // Counts as showing only when mounted and neither backgrounded nor hidden.
        boolean newShowing = shown && mounted && !inBackground && !hostHidden;
        // The eCPM is reported as 0 whenever no ready ad exists.
        float newEcpm = newAdReady ? instance.getMrecEcpm() : 0;
        boolean changed = adReady != newAdReady
                || loading != newLoading
                || shownSnapshot != shown
                || showing != newShowing
                || ecpm != newEcpm;
        adReady = newAdReady;
        loading = newLoading;
        shownSnapshot = shown;
        showing = newShowing;
        ecpm = newEcpm;
        if (changed) {
            EventBus.getDefault().post(new RefreshDebugViewMessage());
        }
    }

    /**
     * Relays a show failure to listeners as an open failure, using the slot name and the message.
     */
    @Override
    public void notifyAdShowFailed(String slotName, AdInstance instance,
                                   String adnId, String message, Activity activity) {
        notifyAdOpenFailed(slotName, message);
    }

    @Override
    public void onMrecLoaded(MrecInstance instance) {
        runOnWorker(() -> {
            if (instance != mrecInstance) {
                return;
            }
            bumpLoadGeneration();
            boolean readyToAttach = shown && mounted && opened;
            boolean readyToDisplay = readyToAttach && !inBackground && !hostHidden;
            instance.confirmMrecLoadSucceed();
            if (shown && awaitingLoad) {
                attachMrecView(instance, showGeneration);
            } else if (readyToDisplay) {
                pendingDisplay = false;
                updateLayoutParams();
                recordDisplay(true);
            } else if (readyToAttach) {
                pendingDisplay = true;
            }
            notifyStateChanged();
        });
    }

    @Override
    public void onMrecLoadFailed(MrecInstance instance, String message) {
        runOnWorker(() -> {
            if (instance != mrecInstance) {
                return;
            }
            bumpLoadGeneration();
            if (!instance.isMrecReady()) {
                instance.confirmMrecLoadFailed(message);
            }
            if (shown && awaitingLoad) {
                failPendingShow(message);
            }
            notifyStateChanged();
        });
    }

    @Override
    public void onMrecClicked(MrecInstance instance, ZMediationInfo info) {
        int generation = showGeneration;
        runOnWorker(() -> {
            if (instance == mrecInstance && generation == showGeneration && opened) {
                instance.onMrecClicked(info, slotName, slotDetail);
            }
        });
    }

    @Override
    public void onMrecRevenuePaid(MrecInstance instance, double revenue, ZMediationInfo info) {
        runOnWorker(() -> {
            if (instance == mrecInstance) {
                instance.onMrecRevenuePaid(revenue, info, slotName, slotDetail);
            }
        });
    }
}
