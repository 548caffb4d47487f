/*
 * Manages one ad unit's lifecycle from load through show to close, and reports each step to
 * trackers, listeners and the placement manager. A load goes through startCacheCycle, which resets
 * state, marks the instance as loading, posts the partner's cacheImpl to the UI thread and arms a
 * load timeout; partner callbacks then settle the load on the ad worker thread, with optional
 * delayed retries. show() records a show session in adShowInfo and arms an open timeout.
 * onAdOpened then starts a close protector that polls the top activity, and an EventBus
 * activity-resumed subscription can also end the session. The flags isLoading, isLoaded,
 * isAdOpened and adShowInfo are shared by all these paths, and each callback checks them first so
 * that late or repeated callbacks are dropped. initWithAdInstanceGroup must run before any show,
 * because every path that reports to the placement reads the group.
 */
package com.velsavan.ad.model.bo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.FormatTool;
import com.velsavan.ad.manager.AdCacheLimitation;
import com.velsavan.ad.manager.AdEcpmFloorManager;
import com.velsavan.ad.manager.AdPartnerManager;
import com.velsavan.ad.manager.AdShowRateManager;
import com.velsavan.ad.manager.BasePlacementManager;
import com.velsavan.ad.manager.AdFloorsManager;
import com.velsavan.ad.message.ActivityResumedMessage;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitEcpmHelper;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.model.po.DynamicFloorConfig;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.ad.tracking.recorder.AdRevenueTimeRecorder;
import com.velsavan.ad.tracking.trackers.AdRevenueTracker;
import com.velsavan.ad.tracking.trackers.AdTracker;
import com.velsavan.core.LogTool;
import com.velsavan.tracking.message.AdRevenuePaidMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses supply the partner SDK calls (isReady, showImpl, cacheImpl, releaseAd). Natural
 * ordering puts the highest eCPM first and breaks ties by partner name, so sorting a list yields
 * the best-paying instance at index 0.
 */
abstract public class AdInstance implements Comparable<AdInstance> {
    private static final String TAG = "ZAD => AdInstance";
    /**
     * Open and open-failed callbacks that arrive more than this long after show start, or with a
     * negative delay, are treated as stale and dropped. The 22-second open timeout fires inside
     * this window, so its time_out failure still passes the check.
     */
    private static final int AD_OPEN_CALLBACK_MAX_DELAY_MS = 30000;

    public Adunit adunit;
    public AdInstanceListener listener;
    /**
     * A non-null value means a show session is in progress; isShowing() reads only this field. It
     * is set by show() or setupNativeShowContext() and cleared on close, on open failure, on show
     * failure and by resets.
     */
    public AdShowInfo adShowInfo;

    /** Top activity when the ad was shown; held until the show session ends. */
    public Activity showAdActivity;

    protected long loadedTime = 0;      // Time the ad finished loading.
    protected long showTime = 0;      // Time the ad was shown.
    /**
     * Monotonic start of the current show, used to measure callback delay. Zero means no session,
     * and the open callbacks reject any value of zero or less.
     */
    protected long showStartElapsedRealtime = 0;
    protected long startCacheTime = 0;  // Time the current load started.
    /**
     * Starts at 0, so the first queued cache record is reported at once: current time minus 0 is
     * far above the 60-second window checked in isShouldReportAdCacheRecords.
     */
    protected long lastReportCacheRecordTime = 0;

    /**
     * JSON load results wait here until the 60-second report window lets sendCacheRecord send them
     * as one batch.
     */
    protected List<String> cacheRecords = new ArrayList<>();

    public boolean isLoading = false;   // Whether it is loading.
    public boolean isLoaded = false;    // Whether loading succeeded
    /**
     * True only between an accepted onAdOpened and the following close or open failure.
     * isShowing(), by contrast, is already true from the moment show() creates adShowInfo.
     */
    private boolean isAdOpened = false;
    /**
     * Recorded together with showAdActivity so that isMatchedShowActivity can still recognise a
     * recreated activity of the same class in the same task; -1 means unknown.
     */
    private int showAdActivityTaskId = -1; // task id based ownership check against stale cached activity
    private AdInstanceGroup adInstanceGroup;

    /**
     * Incremented only after a cache task returns without throwing. trackAdLoadStart uses it to
     * tell a first load from a reload.
     */
    private Integer cacheTimes = 0;     // Number of started loads.
    /**
     * Cleared on each failure path and set by markLoadedReadyState; trackAdLoadStart skips the
     * start event when a reload follows a failed load.
     */
    private boolean isLastLoadSuccess = false; // Whether the last load succeeded.
    private String manualLoadSlot = null;         // Slots loaded manually.（instead of automatic activation triggered by timers/general dispatch.）
    private boolean isManualLoad = false;

    /**
     * Replaced on each cache cycle by handleLoadingTimeOut, unless the partner runtime handles
     * load timeouts itself; in that case it is cancelled and set to null.
     */
    AdLoadTimeoutProtector adLoadTimeoutProtector;
    private ManualLoadTrackerInterface manualLoadTracker = null;

    // Retry-related settings
    protected int maxRetryCount = 1; // Default maximum retry count
    /**
     * Compared against getMaxRetryCount() in shouldRetry and reset to 0 by resetRetryState at the
     * start of each cycle and after a load succeeds.
     */
    protected int currentRetryCount = 0;
    protected boolean isRetryEnabled = true; // Whether to enable retry
    protected long retryDelay = 4000; // Default retry delay (milliseconds)
    /**
     * Blocks a second retry while one is waiting. It is cleared when the delayed retry runs, or by
     * the guard task scheduled 5 seconds after it.
     */
    protected boolean isRetryInProgress = false; // Whether a retry is currently in progress
    /**
     * Set when a timed-out eCPM-multiplier instance has been replaced in its group. While set,
     * checkLoadConditions, startCacheCycle and any queued cache or retry tasks skip this instance.
     * Volatile because the UI thread and the ad thread both read it.
     */
    private volatile boolean retiredAfterLoadTimeout = false;

    // Backup status
    protected boolean isBackup = false; // Whether this is a backup ad instance

    // eCPM-related settings
    protected volatile Float dynamicFloor = null; // Dynamically set minimum floor price (thread-safe)
    protected boolean hasRecordedEcpm = false; // Whether eCPM has been recorded for this instance
    /**
     * Public, volatile floor bookkeeping. captureEcpmLoadRequestMetrics reads lastFloorRound and
     * lastFloorMultiplier from this set, and treats 0 as unset, falling back to the group state or
     * to the adunit's multiplier list.
     */
    public volatile String lastFloorFallbackTier = "zero";
    public volatile double lastFloorSourceValue = 0d;
    public volatile double lastFloorMultiplier = 0d;
    public volatile int lastFloorRound = 0;
    /**
     * Always replaced as a whole with a new unmodifiable map, so any snapshot a caller holds stays
     * consistent. It starts as an empty map rather than null, so lookups and iteration work before
     * the first capture.
     */
    private volatile Map<String, Object> ecpmLoadRequestMetrics = Collections.emptyMap();

    // Track if we've already counted this ad instance as shown (for duplicate impression prevention)
    // Note: Do NOT reset this in resetAdStatus() - it should persist until the next successful load to prevent duplicate counting on close
    protected boolean hasCountedShow = false;
    /**
     * True between AdShowRateManager.recordShow and confirmShow. If the show fails in that gap,
     * notifyShowFailed reverts the recorded show and clears hasCountedShow.
     */
    private boolean pendingShowRevert = false;
    /**
     * The pending info is set before a show and moved into lastShown when show() starts, then
     * carried inside AdShowInfo; getCurrentPriceComparisonInfo falls back through session, pending
     * and last-shown info, in that order.
     */
    private AdPriceComparisonInfo lastShownPriceComparisonInfo;
    private AdPriceComparisonInfo pendingPriceComparisonInfo;

    /**
     * Shorter than AD_OPEN_CALLBACK_MAX_DELAY_MS, so a timeout-driven open failure passes the
     * callback delay guard.
     */
    private static final int AD_OPEN_TIMEOUT_PROTECT_MS = 22000; // 22s
    AdOpenTimeoutProtector adOpenTimeoutProtector;

    // Protects against a missing close callback
    AdCloseTimeoutProtector adCloseTimeoutProtector;

    /**
     * Leaves adunitGroup null until initWithAdInstanceGroup runs. Until then dynamic floors are
     * reported as disabled, no load timeout is armed and shouldRetry skips its timeout margin
     * check.
     */
    public AdInstance(Adunit adunit, AdInstanceListener listener) {
        this.adunit = adunit;
        this.listener = listener;
    }

    private AdunitGroup adunitGroup;
    /**
     * initWithAdInstanceGroup later overwrites adunitGroup with the group's own value.
     */
    public AdInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        this.adunit = adunit;
        this.adunitGroup = adunitGroup;
        this.listener = listener;
    }

    @NonNull
    @Override
    public String toString() {
        // getMediationInfo() returns null in this base class, so the network details appear only
        // for subclasses that override it.
        final StringBuilder sb = new StringBuilder("AdInstance{");
        sb.append("adunit=").append(adunit);

        ZMediationInfo mediationInfo = getMediationInfo();
        if (mediationInfo != null) {
            sb.append(", <Network:").append(mediationInfo.getNetworkName());
            sb.append(", NetworkPlacementId: ").append(mediationInfo.getNetworkPlacementId());
            sb.append(", CreativeId: ").append(mediationInfo.getCreativeId());
            sb.append(", AdReviewCreativeId: ").append(mediationInfo.getAdReviewCreativeId());
            sb.append(", Revenue: ").append(mediationInfo.getRevenue());
            sb.append(" >");
        }

        sb.append(", ecpm=").append(getEcpm());
        sb.append(", loadedTime=").append(FormatTool.formatDate(loadedTime));

        if (getMediationInfo() != null) {
            sb.append(", mediationInfo=").append(getMediationInfo().toJson().toString());
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * The subtraction decides the order: this 2.5 against other 1.0 gives a positive difference
     * and -1, so this sorts first. Equal eCPMs fall through to a string compare of partner names,
     * which keeps the order stable. getEcpm may consult the floors manager, so the order can
     * change between sorts.
     */
    @Override
    public int compareTo(AdInstance adInstance) {
        if (this.getEcpm() - adInstance.getEcpm() < 0) {
            return 1;
        } else if (this.getEcpm() - adInstance.getEcpm() > 0) {
            return -1;
        } else {
            return adunit.partner.compareTo(adInstance.adunit.partner);
        }
    }

    /**
     * Depends on AdManager having a current activity; the runnable goes onto that activity's UI
     * thread queue.
     */
    public void runOnUiThread(Runnable runnable) {
        AdManager.getInstance().getActivity().runOnUiThread(runnable);
    }

    /**
     * Callbacks hop onto the single ad worker handler so that state checks and changes on this
     * instance run one after another.
     */
    public void runOnAdThread(Runnable runnable) {
        AdManager.getInstance().getAdWorkerHandler().post(runnable);
    }

    public void scheduleOnAdThread(Runnable runnable, long delayMillis) {
        AdManager.getInstance().getAdWorkerHandler().postDelayed(runnable, delayMillis);
    }

    /**
     * isReady asks the partner SDK whether an ad can be shown now, independent of the isLoaded
     * flag. showImpl returns false when the SDK refuses to show, and cacheImpl starts the SDK
     * load, whose result must come back through onAdLoadSucceed or onAdLoadFailed.
     */
    public abstract boolean isReady();
    public abstract boolean showImpl();
    public abstract boolean cacheImpl();
    public abstract void checkAndCacheImpl();

    public abstract void releaseAd();
    public abstract String getAdType();

    public ZMediationInfo getMediationInfo() {
        return null;
    }

    /**
     * Read by isExpired; subclasses may override it with a different lifetime.
     */
    public long getValidityPeriod() {
        return (long)60 * 60 * 1000; // 1 hour in milliseconds.
    }

    /**
     * Resolution order: a positive mediation revenue, then the dynamic floor, then the floors
     * manager's unit, then adunit.ecpm. Revenue appears to be per impression, so it is multiplied
     * by 1000: 0.0025 gives 2.5. A revenue of zero or below falls through to the next source.
     */
    public float getEcpm() {
        if (isMediationInstance() && getMediationInfo() != null && getMediationInfo().getRevenue() > 0) {
            return (float) (getMediationInfo().getRevenue() * 1000);
        }
        if (dynamicFloor != null) {
            return dynamicFloor;
        }
        // Fall back to the floors manager's unit eCPM, if one is available
        AdFloorsManager manager = AdManager.getInstance().getPartnerManager().getFloorsManager();
        if (manager != null) {
            com.velsavan.ad.manager.loader.floors.AdFloorUnit unit = manager.getFloorUnit(this);
            if (unit != null) {
                return (float) unit.ecpm;
            }
        }
        return (float) adunit.ecpm;
    }

    public boolean isBackup() {
        return isBackup;
    }

    public void setBackup(boolean backup) {
        isBackup = backup;
    }

    // Dynamic floor related methods
    public Float getDynamicFloor() {
        return dynamicFloor;
    }

    /**
     * The field is written first, so getEcpm sees the new floor at once. Unless the subclass
     * defers floor updates, the SDK update is posted to the main looper, so updateFloorPrice runs
     * on the main thread whatever thread called this.
     */
    public void setDynamicFloor(float floor) {
        this.dynamicFloor = floor;

        if (!isFloorPriceUpdateDeferred()) {
            new Handler(Looper.getMainLooper()).post(() -> updateFloorPrice(floor));
        }
    }

    /**
     * Clearing the floor makes getEcpm fall back to the floors manager or to adunit.ecpm.
     */
    public void resetDynamicFloor() {
        this.dynamicFloor = null;
    }

    /**
     * True only when a group with a dynamic floor config is attached and that config is enabled.
     */
    public boolean isDynamicFloorEnabled() {
        if (adunitGroup != null) {
            DynamicFloorConfig dynamicFloorConfig = adunitGroup.dynamicFloorConfig;
            return dynamicFloorConfig != null && dynamicFloorConfig.getEnabled();
        }
        return false;
    }

    /**
     * Whether this ad network supports updating floor price at runtime.
     * Override in subclasses that support it.
     */
    public boolean supportsFloorPriceUpdate() {
        return false;
    }

    /**
     * Update the floor price on the SDK instance.
     * Called from main thread via setDynamicFloor().
     */
    public void updateFloorPrice(float floor) {
        // Default no-op.
    }

    /**
     * Subclasses that return true keep only the stored floor; setDynamicFloor then posts no
     * updateFloorPrice call.
     */
    public boolean isFloorPriceUpdateDeferred() {
        return false;
    }

    // eCPM recording status management
    public boolean getHasRecordedEcpm() {
        return hasRecordedEcpm;
    }

    public void setHasRecordedEcpm(boolean hasRecorded) {
        this.hasRecordedEcpm = hasRecorded;
    }

    /**
     * Called by startCacheCycle after startCacheTime is set, so each load request gets one
     * snapshot of its floor parameters. It returns early, keeping the previous map, when there is
     * no group, the group does not use the eCPM multiplier strategy or there is no adunit.
     */
    public void captureEcpmLoadRequestMetrics() {
        AdInstanceGroup instanceGroup = adInstanceGroup;
        if (instanceGroup == null || instanceGroup.getAdunitGroup() == null) {
            return;
        }
        AdunitGroup group = instanceGroup.getAdunitGroup();
        if (!group.isEcpmMultiplierStrategy() || adunit == null) {
            return;
        }

        AdEcpmFloorState state = AdEcpmFloorManager.getInstance().getStateForGroup(instanceGroup);
        String waterfallCycleId = state != null ? state.waterfallCycleId : null;
        // The cycle id comes from the group state. Failing that it reuses the previous snapshot's
        // id, so loads in one cycle stay linked, and a new UUID is made only when neither exists.
        if (TextUtils.isEmpty(waterfallCycleId)) {
            Object previousValue = ecpmLoadRequestMetrics.get("waterfallCycleId");
            waterfallCycleId = previousValue instanceof String
                    ? (String) previousValue
                    : UUID.randomUUID().toString();
        }

        // Resolving the round: a backup takes the group's round, any other unit takes
        // lastFloorRound, and 0 falls back first to the group round and then to 1. With
        // lastFloorRound 0 and group round 3 the result is 3; with no state at all it is 1.
        boolean isBackupAdunit = isBackup || AdunitEcpmHelper.isEcpmBackupAdunit(adunit);
        int currentGroupRound = state != null ? state.currentRound : 0;
        int requestRound = isBackupAdunit ? currentGroupRound : lastFloorRound;
        if (requestRound <= 0) {
            requestRound = currentGroupRound;
        }
        if (requestRound <= 0) {
            requestRound = 1;
        }

        double requestedMultiplier = 0d;
        double actualFloor = 0d;
        // Backups report a multiplier and floor of 0. Other units use lastFloorMultiplier if it is
        // positive, otherwise the list entry for the round: round 2 with [1.0, 0.8, 0.6] gives
        // 0.8, while round 4 is out of range and leaves 0. A negative floor is clamped to 0.
        if (!isBackupAdunit) {
            requestedMultiplier = lastFloorMultiplier;
            if (requestedMultiplier <= 0d) {
                List<Double> multipliers = AdunitEcpmHelper.getEcpmMultipliers(adunit);
                if (requestRound - 1 >= 0 && requestRound - 1 < multipliers.size()) {
                    requestedMultiplier = multipliers.get(requestRound - 1);
                }
            }
            if (dynamicFloor != null) {
                actualFloor = Math.max(dynamicFloor, 0f);
            }
        }

        Map<String, Object> metrics = new HashMap<>();
        metrics.put("waterfallCycleId", waterfallCycleId);
        // A fresh id for every load request, so success and failure records can be matched to
        // exactly one request.
        metrics.put("loadRequestId", UUID.randomUUID().toString());
        metrics.put("requestRound", requestRound);
        metrics.put("requestPriority", adunit.priority);
        metrics.put("requestedMultiplier", requestedMultiplier);
        metrics.put("actualFloor", actualFloor);
        metrics.put("isBackup", isBackupAdunit);
        ecpmLoadRequestMetrics = Collections.unmodifiableMap(metrics);
    }

    /**
     * Returns the unmodifiable map itself; the next capture replaces the field rather than
     * changing this map.
     */
    public Map<String, Object> getEcpmLoadRequestMetricsSnapshot() {
        return ecpmLoadRequestMetrics;
    }

    public boolean isMediationInstance() {
        return getMediationInfo() != null;
    }

    public boolean isDebugInstance() {
        // An exact match on the partner string; any other value, including one that differs only
        // in case, is not a debug instance.
        return this.adunit.partner.contentEquals("zendebug");
    }

    public boolean isRewarded() {
        return false;
    }

    /**
     * Needs both a load timestamp and the loaded flag. The check uses the wall clock, so a load 61
     * minutes old exceeds the default 3,600,000 ms and counts as expired, and changes to the
     * system clock affect the result.
     */
    public boolean isExpired() {
        return (loadedTime > 0 && this.isLoaded) && 
                ((Calendar.getInstance().getTimeInMillis() - loadedTime) > this.getValidityPeriod());
    }

    /**
     * Returns null when a load was started or the ad is already usable, otherwise the blocking
     * error. An ALREADY_LOADED result means the SDK reports the ad ready, so the flags are brought
     * into line and the listener is told the load succeeded. The load timestamp is refreshed only
     * if isLoaded was false before.
     */
    public AdError checkAndCache() {
        AdError error = this.checkLoadConditions();

        if (null != error) {
            if (error.getErrorCode() == AdError.ERROR_CODE_ALREADY_LOADED) {
                boolean shouldNotifyLoadSuccess = !this.isLoaded;
                markLoadedReadyState(shouldNotifyLoadSuccess);
                this.onAdLoadedNotifyListener();
                return null;
            } else if (error.getErrorCode() == AdError.ERROR_CODE_INVALID_STATE) {
                LogTool.w(TAG, error.getErrorMessage());
                return error;
            } else if (error.getErrorCode() != AdError.ERROR_CODE_OVER_LIMITATION) {
                com.velsavan.ad.common.LogTool.e("tortanix", error.getErrorMessage());
            }
            return error;
        }

        if (this.adunit.isBidding) {
            com.velsavan.ad.common.LogTool.e(TAG, "##### Loading bidding : " + this.adunit.id + ", isLoaded : " + this.isLoaded);
        }

        // The subclass decides how a load actually starts, usually through cache() or one of the
        // other cache entry points.
        this.checkAndCacheImpl();

        return null;
    }

    /**
     * The first failing rule wins, so order matters: a retired instance reports invalid state even
     * if the SDK says it is ready, and a ready ad returns ALREADY_LOADED before the loading and
     * showing checks. Partner readiness is checked only for manual loads. The cache limitation is
     * last, so blocked loads do not use up its count. Null means every check passed.
     */
    public AdError checkLoadConditions() {
        if (retiredAfterLoadTimeout) {
            return AdError.zadCacheError(AdError.ERROR_CODE_INVALID_STATE, "Cache ad skipped because timed-out instance was retired. - " + getAdType() + "[" + adunit.partner + "] : " + adunit.id);
        } else if (this.isReady()) {
            return AdError.zadCacheError(AdError.ERROR_CODE_ALREADY_LOADED, "Ad already runtime ready. - " + getAdType() + "[" + adunit.partner + "] : " + adunit.id);
        } else if (this.isLoading()) {
            return AdError.zadCacheError(AdError.ERROR_CODE_IS_LOADING, "Cache ad failed, because adunit isLoading. - " + getAdType() + "[" + adunit.partner + "] : " + adunit.id);
        } else if (this.isShowing()) {
            return AdError.zadCacheError(AdError.ERROR_CODE_IS_SHOWING, "Cache ad failed, because adunit isShowing. - " + getAdType() + "[" + adunit.partner + "] : " + adunit.id);
        } else if (!com.velsavan.ad.manager.AdQualityManager.getInstance().isAdunitAllowed(this.adunit, this.getAdType())) {
            return AdError.zadCacheError(AdError.ERROR_CODE_QUALITY_FILTERED,
                    "Cache ad failed, qualityLevel=" + com.velsavan.ad.manager.AdQualityManager.getInstance().getQualityLevel() + " rejects adunitQualityLevel=" + this.adunit.qualityLevel + ". - " + getAdType() + "[" + adunit.partner + "] : " + adunit.id);
        } else if (!this.getPartnerManager().isPartnerEnabled(this.adunit.partner)) {
            return AdError.zadCacheError(AdError.ERROR_CODE_IS_PARTNER_BLOCKED, "Cache ad failed, because adunit partner is not enabled. - " + getAdType() + "[" + adunit.partner + "] : " + adunit.id);
        } else if(this.isManualLoad && !this.getPartnerManager().isPartnerIsReadyToUse(this.adunit.partner)) {
            return AdError.zadCacheError(AdError.ERROR_CODE_PARTNER_NOT_INITIALIZED, "Cache ad failed, because adunit partner is not ready. - " + getAdType() + "[" + adunit.partner + "] : " + adunit.id);
        } else if (!AdCacheLimitation.getInstance().isNewCacheAvailable(this.adunit.partner)) {
            return AdError.zadCacheError(AdError.ERROR_CODE_OVER_LIMITATION, "Cache ad failed, because adunit partner cache count over limitation. - " + getAdType() + "[" + adunit.partner + "] : " + adunit.id);
        }  else {
            return null;
        }
    }

    /**
     * Returns false only for a retired instance. True means a load cycle started, not that it
     * succeeded; the result arrives later through onAdLoadSucceed or onAdLoadFailed.
     */
    public boolean cache() {
        return startCacheCycle(new CacheTask() {
            @Override
            public void runCache() {
                cacheImpl();
            }
        });
    }

	/**
	 * Base behavior for partners without bid-response loading: it logs an error and reports that
	 * no load started.
	 */
	public boolean cacheWithBidResponse(AdBidResponse adBidResponse) {
        com.velsavan.ad.common.LogTool.e(TAG, "AdInstance, cacheWithBidResponse: this function should not be called!");
        return false;
    }

    /**
     * Base behavior: after one second on the ad thread the caller receives an empty bid response,
     * so code waiting on the callback still gets an answer.
     */
    public void bidWithResponseCallback(AdBidResponseCallback adBidResponseCallback) {
        com.velsavan.ad.common.LogTool.e(TAG, "AdInstance, bidWithResponseCallback should not be called!");
        scheduleOnAdThread(new Runnable() {
            @Override
            public void run() {
                if (adBidResponseCallback != null) {
                    adBidResponseCallback.onResponse(AdBidResponse.createEmptyBidResponse());
                }
            }
        }, 1000);
    }

    /**
     * The instance must implement S2SBidPayloadConsumer. If it does not, the IllegalStateException
     * is caught inside startCacheCycle and goes through the normal failure path via
     * onAdLoadFailed.
     */
    public boolean cacheWithS2SPayload(final String payloadJson, final double cpm, final Map<String, Object> extras) {
        return startCacheCycle(new CacheTask() {
            @Override
            public void runCache() {
                if (AdInstance.this instanceof com.velsavan.ad.model.protocol.S2SBidPayloadConsumer) {
                    ((com.velsavan.ad.model.protocol.S2SBidPayloadConsumer) AdInstance.this).loadAdWithS2SPayload(payloadJson, cpm, extras);
                } else {
                    throw new IllegalStateException("AdInstance does not implement S2SBidPayloadConsumer: " + AdInstance.this.adunit.partner + ", " + AdInstance.this.adunit.id);
                }
            }
        });
    }

    /**
     * Measured from the wall-clock showTime in whole seconds and clamped at 0 if the clock moves
     * backwards. Used as elapsed_time in click, reward, close and open-failed events.
     */
    public long getSecondsToLastShow() {
        return Math.max((Calendar.getInstance().getTimeInMillis() - this.showTime) / 1000, 0);
    }

    public boolean show(String slot, String customParams, Activity hostActivity) {
        // Both flags are checked: adShowInfo covers the time before the open callback arrives, and
        // isAdOpened covers an open session. Returning here leaves the current session untouched.
        if (isShowing() || isAdOpened) {
            LogTool.w(TAG, String.format("Show ad %s ignored because %s - %s is already showing/opening", slot, this.adunit.partner, this.adunit.id));
            return false;
        }

        // The pending price info is consumed before the readiness check, so a failed attempt does
        // not pass it on to a later show.
        this.lastShownPriceComparisonInfo = consumePendingPriceComparisonInfo();

        // A not-ready ad still produces a show-failed event, a listener open failure and a full
        // resetAdStatus, which releases the SDK ad.
        if (!isReady()) {
            LogTool.i(TAG, String.format("Show ad %s failed because %s - %s is not ready", slot, this.adunit.partner, this.adunit.id));
            this.adShowInfo = null;
            notifyShowFailed("not_ready");
            return false;
        }

        // Record show count for rate limiting and optimization (only once per ad instance)
        // Use hasCountedShow flag to prevent counting the same ad instance multiple times
        // (e.g., when user closes an already-shown ad, we should not count it again)
        if (!hasCountedShow) {
            hasCountedShow = true;
            pendingShowRevert = true;
            AdShowRateManager.recordShow(this);
        }

        try {
            // 设置展示信息
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // The session and start time are set before showImpl, so open callbacks posted during
            // or after showImpl find an active session that passes their checks.
            this.adShowInfo = new AdShowInfo(slot, customParams, currentTime, this.lastShownPriceComparisonInfo);
            this.showStartElapsedRealtime = SystemClock.elapsedRealtime();
            this.isAdOpened = false;

            // A false return goes through notifyShowFailed, which reverts the show count and
            // resets the instance.
            if (!showImpl()) {
                notifyShowFailed("show_impl_false");
                return false;
            }
        } catch (Exception e) {
            // The price info is read before adShowInfo is cleared, because
            // getCurrentPriceComparisonInfo takes it from adShowInfo first.
            AdPriceComparisonInfo failedInfo = getCurrentPriceComparisonInfo();
            this.adShowInfo = null;
            this.showStartElapsedRealtime = 0L;

            AdTracker adTracker = new AdTracker(this.getAdType() + "_open_failed_exception");
            adTracker.addProperty("message", e.getLocalizedMessage());
            adTracker.setAdInstance(this);
            adTracker.send();

            notifyShowFailed(e.getLocalizedMessage(), failedInfo);
            return false;
        }

        // The show is now final; after this, a failure can no longer revert the rate count.
        pendingShowRevert = false;
        AdShowRateManager.confirmShow(this);

        // Record the current top Activity
        this.showAdActivity = AdManager.getInstance().getTopActivity();
        this.showAdActivityTaskId = this.showAdActivity != null ? this.showAdActivity.getTaskId() : -1;

        LogTool.i("tortanix", "Ad show - slot : " + slot + ", customParams : " + customParams);
        LogTool.i("tortanix", "Ad show - topActivity : " + this.showAdActivity);

        // Armed only once showImpl has succeeded. If no open callback arrives within 22 s,
        // onAdOpenFailed("time_out") ends the session.
        startAdOpenTimeOutProtector();

        this.showTime = Calendar.getInstance().getTimeInMillis();
        // getParentPlacement dereferences adInstanceGroup, so initWithAdInstanceGroup must have
        // run before any show.
        AdTracker adTracker = new AdTracker(this.getAdType() + "_show");
        adTracker.addProperty("result", true) // true
                .addProperty("adType", this.getAdType())
                .addProperty("placementSlot", this.getParentPlacement().getSlot())
                .addProperty("adInstanceSet", this.getParentPlacement().getAdInstanceArray())
                .setAdInstance(this)
                .setDynamicFloorInfo(this.adInstanceGroup)
                .setEcpmInstanceMetrics(this)
                .setPriceComparisonInfo(getCurrentPriceComparisonInfo());

        if (this.showAdActivity != null) {
            adTracker.addProperty("topView", showAdActivity.getClass().getName());
        }
        if (hostActivity != null) {
            adTracker.addProperty("parentView", hostActivity.getClass().getName());
        }
        adTracker.send();

        return true;
    }

    /**
     * Builds a JSON summary of the adunit config and any mediation info; load success records
     * include it.
     */
    public JsonObject getAdInstanceInfo() {
        JsonObject ret = new JsonObject();
        if (this.adunit != null) {
            JsonObject adunitInfo = new JsonObject();
            adunitInfo.addProperty("adunit", this.adunit.id);
            adunitInfo.addProperty("partner", this.adunit.partner);
            adunitInfo.addProperty("secondaryId", this.adunit.secondaryId);
            adunitInfo.addProperty("isBidding", this.adunit.isBidding);
            adunitInfo.addProperty("isSmartSeg", this.adunit.isSmartSeg);
            adunitInfo.addProperty("ecpm", this.adunit.ecpm);
            adunitInfo.addProperty("duration", this.adunit.duration);
            adunitInfo.addProperty("autoRewardAfterSeconds", this.adunit.autoRewardAfterSeconds);

            ret.add("adUnit", adunitInfo);
        }

        ZMediationInfo zMediationInfo = getMediationInfo();
        if (zMediationInfo != null) {
            ret.add("mediationInfo", zMediationInfo.toJson());
        }

        return ret;
    }

    /**
     * Seconds between load start and load end, for example a loadedTime 2,350 ms after
     * startCacheTime gives 2.35. The value means something only once loadedTime has been set for
     * the current cycle.
     */
    public float getCacheDuration() {
        return (loadedTime - startCacheTime) / 1000.0F;
    }

    /**
     * Adds the ad type, instance details, dynamic floor info and eCPM metrics; callers add
     * event-specific properties and send.
     */
    public AdTracker generateInstanceTracker(String eventName) {
        return new AdTracker(eventName)
                .addProperty("adType", getAdType())
                .setAdInstance(this)
                .setDynamicFloorInfo(adInstanceGroup)
                .setEcpmInstanceMetrics(this);
    }

    /**
     * Moves unsent load records to a replacement instance so they are still reported, and clears
     * them here so they are not reported twice. The target also takes over the last report time,
     * so the 60-second batching window carries on. Null or self is ignored.
     */
    public void transferPendingCacheRecordsTo(AdInstance target) {
        if (target == null || target == this) {
            return;
        }
        if (!this.cacheRecords.isEmpty()) {
            target.cacheRecords.addAll(this.cacheRecords);
            this.cacheRecords.clear();
        }
        target.lastReportCacheRecordTime = this.lastReportCacheRecordTime;
    }

    public boolean isShowing() {
        return this.adShowInfo != null;
    }

    public boolean isLoading() {
        return this.isLoading;
    }

    /**
     * Acts only while loading, so when a timeout and a partner failure race, only the first one is
     * reported. The record is written first, then the flags are cleared, a timed-out eCPM instance
     * may be retired and finally the listener is told.
     */
    public void cacheFailed(AdError error) {
        if (!this.isLoading()) {
            LogTool.e("tortanix", "adinstance %s:%s is not in loading state, skip handling cache failed.", this.adunit.partner, this.adunit.id);
            return;
        }

        long cacheEndTime = Calendar.getInstance().getTimeInMillis();

        JsonObject cacheRecord = buildLoadFailureRecord(error.getErrorMessage(), cacheEndTime);
        sendCacheRecord(cacheRecord.toString());

        this.isLoading = false;
        this.isLoaded = false;
        this.isLastLoadSuccess = false;

        // A timed-out eCPM multiplier instance is retired and replaced within its group.
        if (error.getErrorCode() == AdError.ERROR_CODE_LOADING_TIMEOUT
                && isEcpmMultiplierInstance()
                && adInstanceGroup != null) {
            // The flag is set before the group is asked for a replacement, so any cache task
            // already queued for this instance skips itself. If the group returns null, the flag
            // is cleared and this instance stays usable.
            this.retiredAfterLoadTimeout = true;
            if (adInstanceGroup.replaceTimedOutEcpmInstance(this) == null) {
                this.retiredAfterLoadTimeout = false;
                LogTool.w(TAG, "Failed to replace timed-out eCPM instance; keep old instance active: "
                        + adunit.partner + ":" + adunit.id);
            }
        }

        LogTool.d(TAG, "cacheFailed, reset isLoading state to false. error: %s", error.getErrorMessage());

        if (this.listener != null) {
            this.listener.onAdLoadFailed(this, error);
        } else {
            com.velsavan.ad.common.LogTool.e("tortanix", "Cache ad failed, because adunit - " + adunit.partner + " : " + adunit.id + ", has no adListener with adInstance when caching.");
        }
    }

    /**
     * True only when the instance belongs to a group that uses the eCPM multiplier strategy.
     */
    private boolean isEcpmMultiplierInstance() {
        return adInstanceGroup != null
                && adInstanceGroup.getAdunitGroup() != null
                && adInstanceGroup.getAdunitGroup().isEcpmMultiplierStrategy();
    }

    /**
     * Runs on the ad thread. A callback that arrives after a timeout or reset finds isLoading
     * false and is dropped, and a repeat after success finds isLoaded true.
     * markLoadedReadyState(true) stamps a fresh load time and re-arms show counting for the new
     * ad.
     */
    public void onAdLoadSucceed() {
        runOnAdThread(() -> {
            if (!isLoading) {
                // Already handled by timeout or cancel — ignore stale callback.
                LogTool.w(TAG, "onAdLoadSucceed ignored because ad is not loading (timeout or cancelled).");
                return;
            }
            if (isLoaded) return;

            if (adLoadTimeoutProtector != null) {
                adLoadTimeoutProtector.cancel();
            }

            markLoadedReadyState(true);

            LogTool.i(TAG, String.format("-- onAdLoadSucceed %s in %ss, %s", getAdType(), FormatTool.towPointFormat.format(getCacheDuration()), this.toString()));

            // Reset retry status on successful loading
            int previousRetryCount = this.currentRetryCount;
            resetRetryState();

            // Record a successful load for ad show rate manager.
            AdShowRateManager.recordLoadSuccess(this);

            // Build the load success record
            JsonObject json = new JsonObject();
            json.addProperty("isLoadSuccess", true);
            json.addProperty("loadedTime", this.loadedTime);
            json.addProperty("startCacheTime", this.startCacheTime);
            json.addProperty("cacheSpendTime", this.loadedTime - this.startCacheTime);
            json.addProperty("retryCount", previousRetryCount);
            json.add("adInstance", this.getAdInstanceInfo());
            addEcpmLoadRequestMetricsToRecord(json);

            // deliver load success result
            notifyManualLoadResult(true, null);

            // 回调
            this.onAdLoadedNotifyListener();

            sendCacheRecord(json.toString());
        });
    }

    /**
     * Runs on the ad thread and ignores failures once loading has ended. When a retry is chosen,
     * isLoading and the load timeout protector stay as they are, so the overall timeout still
     * limits the whole series of retries.
     */
    public void onAdLoadFailed(String errMessage) {
        runOnAdThread(() -> {
            if (!isLoading) {
                LogTool.w(TAG, "onAdLoadFailed ignored because ad is not loading. Error: " + errMessage);
                return; // already handled by timeout or cancel
            }

            long cacheEndTime = Calendar.getInstance().getTimeInMillis();

            LogTool.d(TAG, "-- onAdLoadFailed %s in %ss : %s, %s",
                    getAdType(),
                    FormatTool.towPointFormat.format((cacheEndTime - this.startCacheTime) / 1000.0),
                    errMessage,
                    this.toString());

            // 检查是否需要重试
            if (shouldRetry(errMessage)) {
                LogTool.i(TAG, "Retrying load due to error: " + errMessage);
                retryLoad();
                return;
            }

            // Final failure: the timeout is cancelled and the manual-load result is sent before
            // cacheFailed, which clears isLoading.
            if (adLoadTimeoutProtector != null) {
                adLoadTimeoutProtector.cancel();
            }

            // notify load failure first
            notifyManualLoadResult(false, errMessage);

            AdError adError = AdError.zadCacheError(AdError.ERROR_CODE_PARTNER_CALLBACK, errMessage);
            cacheFailed(adError);
        });
    }

    /**
     * Sent only for full-screen types. It is also skipped when a reload follows a failed load
     * (cacheTimes above 0 and last load failed), so each run of retries yields one start event.
     * Since cacheTimes is incremented after this runs, a first load reports 0.
     */
    public void trackAdLoadStart() {
        if (this.getAdType().equals("banner") || this.getAdType().equals("appOpen") ||
                this.getAdType().equals("native") || this.getAdType().equals("mrec")) {
            return;
        }

        // Skip tracking for reloads that follow a failed load.
        if (this.cacheTimes > 0 && !this.isLastLoadSuccess) {
            return;
        }

        AdTracker adTracker = this.generateInstanceTracker("adload_start_" + this.getAdType());
        if (adTracker == null) {
            return;
        }
        adTracker.addProperty("startCacheTime", this.startCacheTime)
                 .addProperty("cacheTimes", this.cacheTimes)
                 .addProperty("isAutoCache", !this.isManualLoad)
                 .addProperty("retryCount", this.currentRetryCount)
                 .send();
    }


    /**
     * Partner path: the placement manager and the listener are notified. The native and view
     * variants pass false and only clear state.
     */
    public void onAdOpenFailed(String errorMessage) {
        handleAdOpenFailed(errorMessage, true);
    }

    /**
     * Four checks reject callbacks that are late or repeated: the ad is already opened, there is
     * no session, the start time is invalid, or the delay is outside 0 to 30,000 ms. A failure
     * 31,000 ms after show is therefore only logged.
     */
    private void handleAdOpenFailed(String errorMessage, boolean notifySdkCallbacks) {
        runOnAdThread(new Runnable() {
            @Override
            public void run() {
                if (isAdOpened) {
                    //ignore repeatable duplicate callbacks
                    LogTool.w(TAG, "onAdOpenFailed ignored because ad is already opened. error: " + errorMessage);
                    return;
                }

                if (adShowInfo == null) {
                    LogTool.w(TAG, "onAdOpenFailed ignored because adShowInfo is null (stale callback). error: " + errorMessage);
                    return;
                }

                if (showStartElapsedRealtime <= 0) {
                    LogTool.w(TAG, "onAdOpenFailed ignored because showStartElapsedRealtime is invalid. error: " + errorMessage);
                    return;
                }

                long deltaMs = SystemClock.elapsedRealtime() - showStartElapsedRealtime;
                if (deltaMs < 0 || deltaMs > AD_OPEN_CALLBACK_MAX_DELAY_MS) {
                    LogTool.w(TAG, "onAdOpenFailed ignored because callback delay is invalid: " + deltaMs + "ms, error: " + errorMessage);
                    return;
                }

                String slot = adShowInfo.slot;
                String customParams = adShowInfo.customParams;

                try {
                    LogTool.i("tortanix", "-- onAdOpenFailed %s : %s, %s, %s, %s.", getAdType(), slot, customParams, errorMessage, this.toString());
                    AdTracker adTracker = generateInstanceTracker(getAdType() + "_open_failed");
                    if (adTracker != null) {
                        adTracker.addProperty("errorMessage", !android.text.TextUtils.isEmpty(errorMessage) ? errorMessage : "")
                                .addProperty("elapsed_time", getSecondsToLastShow())
                                .send();
                    }
                } catch (Exception e) {
                    com.velsavan.ad.common.LogTool.e(TAG, "onAdOpenFailed tracking exception: " + e.getMessage());
                }

                // The session is fully cleared and isLoaded is reset, so the instance no longer
                // counts as a cached load; readiness is checked again through isReady on the next
                // load attempt.
                adShowInfo = null;
                lastShownPriceComparisonInfo = null;
                showStartElapsedRealtime = 0;
                showAdActivity = null;
                showAdActivityTaskId = -1;
                isAdOpened = false;
                isLoaded = false;

                if (adOpenTimeoutProtector != null) {
                    adOpenTimeoutProtector.cancel();
                }
                if (adCloseTimeoutProtector != null) {
                    adCloseTimeoutProtector.deactivate();
                    adCloseTimeoutProtector = null;
                }
                unregisterActivityResumedListenerIfNeeded();
                // Placement and listener calls each have their own try-catch, so an exception in
                // one does not stop the other.
                if (notifySdkCallbacks) {
                    try {
                        Placement placement = getParentPlacement();
                        if (placement != null && placement.getPlacementManager() != null) {
                            placement.getPlacementManager().notifyAdOpenFailed(slot, customParams);
                        }
                    } catch (Exception e) {
                        com.velsavan.ad.common.LogTool.e(TAG, "onAdOpenFailed notify placement exception: " + e.getMessage());
                    }

                    try {
                        if (listener != null) {
                            listener.onAdOpenFailed(AdInstance.this, errorMessage);
                        }
                    } catch (Exception e) {
                        com.velsavan.ad.common.LogTool.e(TAG, "onAdOpenFailed notify listener exception: " + e.getMessage());
                    }
                }
            }
        });
    }

    // Sends the open-failed event only, without touching show state or callbacks.
    public void emitOpenFailedBIOnly(String slot, String customParams, String errorMessage) {
        // No session, timing or opened checks are applied, so the event is sent even when no show
        // is active; null strings are sent as empty.
        runOnAdThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdTracker adTracker = generateInstanceTracker(getAdType() + "_open_failed");
                    if (adTracker != null) {
                        adTracker
                                .addProperty("slot", slot == null ? "" : slot)
                                .addProperty("customParams", customParams == null ? "" : customParams)
                                .addProperty("errorMessage", !TextUtils.isEmpty(errorMessage) ? errorMessage : "")
                                .send();
                    }
                } catch (Exception e) {
                    com.velsavan.ad.common.LogTool.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * A stale or repeated open cancels the open timeout but changes nothing else; an invalid start
     * time returns without cancelling it. The delay window matches the open-failed path.
     */
    public void onAdOpened() {
        runOnAdThread(new Runnable() {
            @Override
            public void run() {
                if (adShowInfo == null) {
                    LogTool.w(TAG, "onAdOpened ignored because adShowInfo is null (stale callback).");
                    if (adOpenTimeoutProtector != null) {
                        adOpenTimeoutProtector.cancel();
                    }
                    return;
                }

                if (isAdOpened) {
                    // Ignore repeated/duplicated callbacks to avoid repeated close-timeout protection resets.
                    LogTool.w(TAG, "onAdOpened ignored because ad is already opened.");
                    if (adOpenTimeoutProtector != null) {
                        adOpenTimeoutProtector.cancel();
                    }
                    return;
                }

                if (showStartElapsedRealtime <= 0) {
                    LogTool.w(TAG, "onAdOpened ignored because showStartElapsedRealtime is invalid.");
                    return;
                }

                long deltaMs = SystemClock.elapsedRealtime() - showStartElapsedRealtime;
                if (deltaMs < 0 || deltaMs > AD_OPEN_CALLBACK_MAX_DELAY_MS) {
                    LogTool.w(TAG, "onAdOpened ignored because callback delay is invalid: " + deltaMs + "ms.");
                    return;
                }

                String slot = adShowInfo.slot;
                String customParams = adShowInfo.customParams;
                String adShowInfoString = adShowInfo.toString();

                // isAdOpened must be true before the close protector is built, because its
                // constructor only activates when the ad is opened.
                isAdOpened = true;
                if (adOpenTimeoutProtector != null) {
                    adOpenTimeoutProtector.cancel();
                }

                // The Ad *should* have been opened.
                try {
                    startAdCloseTimeoutProtector();
                } catch (Exception e) {
                    com.velsavan.ad.common.LogTool.e(TAG, "onAdOpened failed to start close protector: " + e.getMessage());
                    // If close protector failed to start, mark as failed and return early
                    isAdOpened = false;
                    onAdOpenFailed("onAdOpened start close protector exception: " + e.getMessage());
                    return;
                }

                // Each callback step has its own try-catch so that a failure
                // in one step does not prevent the following ones.

                try {
                    LogTool.i("tortanix", String.format("-- onAdOpened %s : %s, %s, %s, adShowInfo:%s", getAdType(), slot, customParams, toString(), adShowInfoString));
                    LogTool.i("tortanix", "-- onAdOpened activity : " + AdManager.getInstance().getTopActivity());

                    // Ad tracing
                    AdTracker adTracker = generateInstanceTracker(getAdType() + "_opened");
                    if (adTracker != null) {
                        adTracker.setPriceComparisonId(getCurrentPriceComparisonInfo());
                        adTracker.send();
                    }
                } catch (Exception e) {
                    com.velsavan.ad.common.LogTool.e(TAG, "onAdOpened tracking exception: " + e.getMessage());
                }

                try {
                    Placement placement = getParentPlacement();
                    if (placement != null && placement.getPlacementManager() != null) {
                        placement.getPlacementManager().notifyAdOpened(slot, customParams);
                    }
                } catch (Exception e) {
                    com.velsavan.ad.common.LogTool.e(TAG, "onAdOpened notifyAdOpened exception: " + e.getMessage());
                }

                try {
                    if (listener != null) {
                        listener.onAdOpened(AdInstance.this);
                    }
                } catch (Exception e) {
                    com.velsavan.ad.common.LogTool.e(TAG, "onAdOpened listener callback exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * There is no session check: a click after the session ends is still tracked and forwarded
     * with empty slot and params.
     */
    public void onAdClicked() {
        runOnAdThread(new Runnable() {
            @Override
            public void run() {

                String slot = adShowInfo == null ? "" : adShowInfo.slot;
                String customParams = adShowInfo == null ? "" : adShowInfo.customParams;

                LogTool.i("tortanix", "-- onAdClicked %s : %s, %s, %s.", getAdType(), slot, customParams, toString());

                // Ad tracing
                AdTracker adTracker = generateInstanceTracker(getAdType() + "_clicked");
                if (adTracker != null) {
                    adTracker
                            .addProperty("elapsed_time", getSecondsToLastShow())
                            .send();
                }

                if (listener != null ) {
                    listener.onAdClicked(AdInstance.this);
                }
            }
        });
    }

    /**
     * Negative revenue is rejected on the calling thread before any recording, and zero goes
     * through. On the ad thread the daily total is recorded, a revenue event is sent,
     * eCPM-strategy groups update the floor manager, and finally the EventBus message is posted.
     */
    public void onAdRevenuePaid(final double revenue) {
        String slot = adShowInfo == null ? "" : adShowInfo.slot;
        String customParams = adShowInfo == null ? "" : adShowInfo.customParams;

        LogTool.i("tortanix", "-- onAdRevenuePaid %s : %s, %s, %s, %f.", getAdType(), slot, customParams, toString(), revenue);

        // 如果广告收益小于0，则直接跳过，否则忽略负值影响到时长广告数据
        if (revenue < 0){
            LogTool.e("tortanix", "skip revenue value: %f on adInstance: %s.", revenue, this.toString());
            return;
        }

        runOnAdThread(() -> {
            Context context = AdManager.getInstance().getContext();
            // 记录广告收益
            AdRevenueTimeRecorder.Recorders.getDefaultDialyRecorder(context).recordRevenueForType(revenue, getAdType());

            // 广告收益监控
            AdRevenueTracker adRevenueTracker = new AdRevenueTracker(getAdType(), context);
            adRevenueTracker
                    .setRevenue(revenue)
                    .setAdRevenueDailyRecord(AdRevenueTimeRecorder.Recorders.getDefaultDialyRecorder(context))
                    .addProperty("adType", getAdType())
                    .setAdInstance(this)
                    .setDynamicFloorInfo(this.adInstanceGroup)
                    .setEcpmInstanceMetrics(this)
                    .setPriceComparisonId(getCurrentPriceComparisonInfo())
                    .send();

            // Update eCPM range floor manager if this is an eCPM multiplier instance
            AdInstanceGroup instanceGroup = getAdInstanceGroup();
            if (instanceGroup != null) {
                AdunitGroup adunitGroup = instanceGroup.adunitGroup;
                if (adunitGroup != null && adunitGroup.isEcpmMultiplierStrategy()) {
                    AdEcpmFloorManager.getInstance().recordEcpmOnRevenuePaid(revenue, this);
                }
            }

            // revenue callback
            notifyAdRevenuePaid(revenue);
        });
    }

    /**
     * Mediation instances post a detailed message with platform, network, format and placement id;
     * all others post the plain revenue message.
     */
    public void notifyAdRevenuePaid(double revenue) {
        if (isMediationInstance()) {
            ZMediationInfo mediationInfo = getMediationInfo();
            org.greenrobot.eventbus.EventBus.getDefault().post(new com.velsavan.tracking.message.AdRevenuePaidDetailMessage(
                    revenue,
                    mediationInfo.getAdPlatform(),
                    mediationInfo.getNetworkName(),
                    mediationInfo.getAdFormat(),
                    mediationInfo.getNetworkPlacementId()
            ));
        } else {
            org.greenrobot.eventbus.EventBus.getDefault().post(new AdRevenuePaidMessage(revenue));
        }
    }

    /**
     * Rewards are tracked and forwarded without session checks; is_rewarded comes from
     * isRewarded(), which subclasses decide.
     */
    public void onAdRewarded() {
        runOnAdThread(new Runnable() {
            @Override
            public void run() {
                String slot = adShowInfo == null ? "" : adShowInfo.slot;
                String customParams = adShowInfo == null ? "" : adShowInfo.customParams;

                LogTool.i("tortanix", String.format("-- onAdRewarded %s : %s, %s, %s.", getAdType(), slot, customParams, toString()));

                // Ad tracing
                AdTracker adTracker = generateInstanceTracker(getAdType() + "_rewarded");
                if (adTracker != null) {
                    adTracker
                            .addProperty("is_rewarded", isRewarded())
                            .addProperty("elapsed_time", getSecondsToLastShow())
                            .send();
                }

                if (listener != null ) {
                    listener.onAdRewarded(AdInstance.this);
                }
            }
        });
    }

    /**
     * Rejects a retry when retries are off, the limit is reached or one is already waiting. With a
     * group attached it also keeps a one-second margin before the load timeout: 30 s gives a
     * 30,000 ms limit, so 29,500 ms elapsed is above 29,000 and no retry happens.
     */
    public boolean shouldRetry(String errorMessage) {
        // Check if currently retrying to avoid concurrent retries
        if (!isRetryEnabled || currentRetryCount >= getMaxRetryCount() || isRetryInProgress) {
            return false;
        }

        if (adunitGroup != null) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long elapsedTime = currentTime - startCacheTime;
            long timeoutLimit = (long) (adunitGroup.adLoadTimeOutSec * 1000);
            // Leave at least 1 second to cancel the timeout protector and avoid timing out the current scheduling while a retry is pending
            if (elapsedTime > (timeoutLimit - 1000)) {
                LogTool.w(TAG, "Skip retry because timeout is approaching. Elapsed: " + elapsedTime + "ms, Limit: " + timeoutLimit + "ms");
                return false;
            }
        }

        // Errors that should never be retried
        // These are typically configuration or filtering issues that won't change on retry
        if (errorMessage != null) {
            // The keyword match is case-insensitive; messages mentioning disabled, invalid, not
            // initialized or quality filtering are not retried.
            String lowerMessage = errorMessage.toLowerCase();
            if (lowerMessage.contains("disabled")
                    || lowerMessage.contains("not enabled")
                    || lowerMessage.contains("not initialized")
                    || lowerMessage.contains("invalid")
                    || lowerMessage.contains("qualitylevel")
                    || lowerMessage.contains("quality filtered")) {
                return false;
            }
        }

        return true;
    }

    /**
     * The count is raised before the delay is computed, so the first retry waits 4,000 ms. The
     * start time is captured so the delayed task can detect that a new load session has begun. The
     * load itself still runs on the UI thread, after a check on the ad thread.
     */
    public void retryLoad() {
        currentRetryCount++;
        isRetryInProgress = true;
        long delay = getRetryDelay(currentRetryCount);

        LogTool.d(TAG, "Retrying load for " + this.adunit.partner + ":" + this.adunit.id +
                  " attempt: " + currentRetryCount + "/" + getMaxRetryCount() +
                  ", delay: " + delay + "ms (" + (delay / 1000) + "s)");

        // Capture current startCacheTime to detect if a new load session started
        final long capturedStartTime = this.startCacheTime;

        // Protection function: If the adLoadTimeoutProtector triggers a timeout before the retry starts, skip this retry.
        // Check if the timeout has been triggered or if the state is no longer loading, or if a new session has started.
        scheduleOnAdThread(() -> {
            // The flag is cleared first so that a failure inside this retry may schedule the next
            // one.
            isRetryInProgress = false; // Reset retry status

            // Re-check timeout status before continuing
            boolean newSessionStarted = this.startCacheTime != capturedStartTime;
            if (newSessionStarted) {
                LogTool.w(TAG, "Abort retry because a new load session has started.");
                return;
            }
            
            if (!isLoading) {
                LogTool.w(TAG, "Abort retry because ad is no longer loading (timeout or cancelled).");
                return;
            }

            this.runOnUiThread(() -> {
                // This second check is needed because a timeout or retirement may happen between
                // the ad-thread check and this UI-thread run.
                if (retiredAfterLoadTimeout || !isLoading) {
                    LogTool.w(TAG, "Skip queued retry for retired or inactive instance: " + adunit.partner + ":" + adunit.id);
                    return;
                }
                try {
                    cacheImpl();
                } catch (Throwable e) {
                    com.velsavan.ad.common.LogTool.e(TAG, "Exception during retryLoad: " + e.getMessage());
                    if (adInstanceGroup != null) {
                        adInstanceGroup.addAdCacheRecord("AdInstance_" + this.adunit.id, "retry cacheImpl exception: " + e.getLocalizedMessage());
                    }
                    // An exception re-enters the failure path, which can retry again while the
                    // count allows.
                    onAdLoadFailed("Exception during retryLoad: " + e.getLocalizedMessage());
                }
            });
        }, delay);

        // Add additional timeout protection
        // If the retry is still running after a certain period of time, the retry status is reset.
        scheduleOnAdThread(() -> {
            if (isRetryInProgress) {
                LogTool.w(TAG, "Retry timeout protection triggered for " + this.adunit.partner + ":" + this.adunit.id + ", resetting retry flag");
                isRetryInProgress = false;
            }
        }, delay + 5000); // Additional 5 seconds of protective time.
    }

    /**
     * Doubles with each retry: 1 gives 4,000 ms, 2 gives 8,000 ms and 3 gives 16,000 ms.
     */
    public long getRetryDelay(int retryCount) {
        // Use exponential backoff strategy
        return (long) Math.pow(2, retryCount + 1) * 1000;
    }

    public boolean getLastLoadSuccess() {
        return isLastLoadSuccess;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    /**
     * Stores the limit, delay and enable switch; shouldRetry reads the limit and the enable
     * switch.
     */
    public void setRetryConfiguration(int maxRetryCount, long retryDelayMs, boolean enabled) {
        this.maxRetryCount = maxRetryCount;
        this.retryDelay = retryDelayMs;
        this.isRetryEnabled = enabled;
    }

    /**
     * Called at the start of every cache cycle, so a new load drops any previously cached SDK ad
     * and ends any show session. The load timeout is cancelled but its object is kept;
     * handleLoadingTimeOut replaces it later.
     */
    public void resetLoadStatus() {
        this.isLoading = false;
        this.isLoaded = false;
        pendingPriceComparisonInfo = null;
        clearShowSessionState();

        if (adLoadTimeoutProtector != null) {
            adLoadTimeoutProtector.cancel();
        }
        this.releaseAd();
    }

    /**
     * Adds a retry reset and close protector cleanup to resetLoadStatus; hasCountedShow stays
     * untouched so closing a shown ad cannot count it again.
     */
    public void resetAdStatus() {
        this.resetLoadStatus();
        resetRetryState();
        // Clear adCloseTimeoutProtector to prevent leaks or cross-show states
        if (this.adCloseTimeoutProtector != null) {
            this.adCloseTimeoutProtector.deactivate();
            this.adCloseTimeoutProtector = null;
        }
    }

    public void resetRetryState() {
        this.currentRetryCount = 0;
        this.isRetryInProgress = false;
        // hasCountedShow is not reset here; markLoadedReadyState() resets it.
    }

    /**
     * Marking the load as manual also turns on the partner-readiness check in checkLoadConditions
     * and routes the result to this slot.
     */
    public void setManualLoadSlot(String slot) {
        this.manualLoadSlot = slot;
        this.isManualLoad = true; // Ensure isManualLoad is set to true
        LogTool.d(TAG, "setManualLoadSlot: " + slot + " for instance: " + this.adunit.partner + ":" + this.adunit.id);
    }

    public String getManualLoadSlot() {
        return manualLoadSlot;
    }

    public boolean isManualLoad() {
        return isManualLoad;
    }

    public void markManualLoad() {
        this.isManualLoad = true;
    }

    /**
     * Clears both manual-load paths, so load results reach only the general listener.
     */
    public void clearManualLoadState() {
        this.manualLoadTracker = null;
        this.manualLoadSlot = null;
        this.isManualLoad = false;
    }

    /**
     * A tracker takes priority over the slot path in notifyManualLoadResult; passing null clears
     * it without changing isManualLoad.
     */
    public void setManualLoadTracker(ManualLoadTrackerInterface tracker) {
        this.manualLoadTracker = tracker;
        if (tracker != null) {
            this.isManualLoad = true; // Ensure isManualLoad is set to true
            LogTool.d(TAG, "setManualLoadTracker for instance: " + this.adunit.partner + ":" + this.adunit.id);
        }
    }

    // Notify manual Load status
    private void notifyManualLoadResult(boolean isSuccess, String errorMessage) {
        if (this.manualLoadTracker != null) {
            try {
                if (isSuccess) {
                    this.manualLoadTracker.onInstanceLoadSucceed(this);
                } else {
                    AdError error = AdError.zadCacheError(AdError.ERROR_CODE_LOAD_FAILED, errorMessage);
                    this.manualLoadTracker.onInstanceLoadFailed(this, error);
                }
            } catch (Exception e) {
                com.velsavan.ad.common.LogTool.e(TAG, "Failed to notify ManualLoadTracker: " + e.getMessage());
            }
            // Clear the tracker after notification to prevent duplicate calls
            this.manualLoadTracker = null;
            this.isManualLoad = false;
            return;
        }


        // fallback to the placement manager, for stateless flow.
        if (this.isManualLoad && this.manualLoadSlot != null) {
            Placement placement = getParentPlacement();
            if (placement != null && placement.getPlacementManager() != null) {
                BasePlacementManager placementManager = placement.getPlacementManager();
                if (isSuccess) {
                    placementManager.onManualLoadSuccess(this.manualLoadSlot, this);
                } else {
                    placementManager.onManualLoadFailed(this.manualLoadSlot, this, errorMessage);
                }
            }
            // Clear the manual load slot after notification to prevent duplicate calls
            this.manualLoadSlot = null;
            this.isManualLoad = false;
        }
    }

    /**
     * Every 2 seconds on the ad thread it checks whether the host activity is on top. If the ad is
     * seen leaving and the host later returns, the ad is force-closed 500 ms later. The 10-minute
     * limit force-closes only ads that never left the host, and checks continue without closing
     * while the app is inactive.
     */
    public class AdCloseTimeoutProtector {
        private static final long CHECK_INTERVAL_MS = 2000;
        private static final long ABSOLUTE_TIMEOUT_MS = 600_000; // 10 minutes for fullscreen ads
        public AdShowInfo showInfo;
        public boolean active;
        // Use elapsedRealtime so timeout is monotonic (not affected by system clock changes).
        public final long startElapsedRealtime;
        /**
         * Volatile because onActivityResumed reads it on the main thread while the polling task
         * writes it on the ad thread.
         */
        public volatile boolean hasObservedLeave;
        public boolean absoluteTimeoutLogged;

        public AdCloseTimeoutProtector(AdShowInfo showInfo) {
            this.showInfo = showInfo;
            this.startElapsedRealtime = SystemClock.elapsedRealtime();
            this.hasObservedLeave = false;
            this.absoluteTimeoutLogged = false;
            this.active = false;
            // Active only if the ad is already opened; onAdOpened sets the flag before building
            // this object.
            if (!isAdOpened) {
                return;
            }
            active = true;
            scheduleCheck();
        }

        /**
         * Each check reschedules the next one until the protector is deactivated, the session
         * changes or a force close is scheduled.
         */
        public final void scheduleCheck() {
            if (!active) {
                return;
            }
            scheduleOnAdThread(() -> {
                // When the session has ended or been replaced, the task returns without
                // rescheduling, which stops the polling loop.
                if (!active || shouldIgnoreCheck()) {
                    return;
                }

                // Guard: when backgrounded, do not force-close.
                if (!AdManager.getInstance().isAppActive()) {
                    // Fallback observer: still mark left state for cases where activity-level hooks are unavailable.
                    if (!hasObservedLeave && !isHostActivityOnTop()) {
                        hasObservedLeave = true;
                        LogTool.d(TAG, "-- AdCloseTimeoutProtector observed ad leaving host activity before app backgrounded.");
                    }
                    LogTool.d(TAG, "-- AdCloseTimeoutProtector paused because app is not active.");
                    scheduleCheck();
                    return;
                }

                boolean hostOnTop = isHostActivityOnTop();

                if (!hostOnTop && !hasObservedLeave) {
                    hasObservedLeave = true;
                    LogTool.d(TAG, "-- AdCloseTimeoutProtector observed ad leaving host activity.");
                }

                // Example: at 2 s the host is not on top, so leaving is recorded; at 8 s the host
                // is back on top, so the close fires at about 8.5 s.
                if (hasObservedLeave && hostOnTop) {
                    LogTool.i(TAG, "-- AdCloseTimeoutProtector detected ad dismissed (host activity returned after ad left).");
                    scheduleForceClose();
                    return;
                }

                // The absolute timeout force-closes only when the ad never left the host activity.
                // After the ad has left, it keeps waiting for the real close signal.
                if (isAbsoluteTimeoutExceeded()) {
                    if (!hasObservedLeave) {
                        LogTool.w(TAG, "-- AdCloseTimeoutProtector force close dialog/overlay ad by absolute timeout.");
                        scheduleForceClose();
                        return;
                    }
                    if (!absoluteTimeoutLogged) {
                        absoluteTimeoutLogged = true;
                        LogTool.w(TAG, "-- AdCloseTimeoutProtector absolute timeout (fullscreen), keep waiting for real close signal.");
                    }
                }

                scheduleCheck();
            }, CHECK_INTERVAL_MS);
        }

        /**
         * Compares AdManager's current top activity with the recorded show activity using identity
         * or the same task and class.
         */
        public final boolean isHostActivityOnTop() {
            Activity topActivity = AdManager.getInstance().getTopActivity();
            LogTool.i(TAG, "-- AdCloseTimeoutProtector check showAdViewController -> topViewController is : " + showAdActivity + " -> " + topActivity);
            return isMatchedShowActivity(topActivity);
        }

        public final boolean isAbsoluteTimeoutExceeded() {
            if (!active) return false;
            long elapsed = SystemClock.elapsedRealtime() - startElapsedRealtime;
            return elapsed >= ABSOLUTE_TIMEOUT_MS;
        }

        /**
         * showInfo is compared to adShowInfo by identity; a new show creates a new AdShowInfo, so
         * an older protector's pending tasks stop on their own.
         */
        public final boolean shouldIgnoreCheck() {
            if (adShowInfo == null) {
                LogTool.i(TAG, "-- ignoreAdCloseTimeoutProtector because adShowInfo is null");
                return true;
            }

            if (showInfo != adShowInfo) {
                LogTool.i(TAG, "-- ignoreAdCloseTimeoutProtector because adShowInfo:" + adShowInfo + " does not equal to showInfo : " + showInfo);
                return true;
            }

            if (!isAdOpened) {
                LogTool.i(TAG, "-- ignoreAdCloseTimeoutProtector because ad is not opened status.");
                return true;
            }

            return false;
        }

        /**
         * Pending tasks see active false and stop, whether they are checks or force closes.
         */
        public void deactivate() {
            active = false;
            showInfo = null;
        }

        /**
         * After 500 ms the session is checked again. onAdClosed(true) then does nothing unless the
         * ad is still opened, so a real close that arrived in between wins.
         */
        public final void scheduleForceClose() {
            if (!active) {
                return;
            }
            scheduleOnAdThread(() -> {
                if (shouldIgnoreCheck()) {
                    return;
                }
                LogTool.i(TAG, "-- onAdClosed with adCloseTimeoutProtector.");
                onAdClosed(true);
            }, 500);
        }
    }

    /**
     * The timeout is kept only within 5 to 90 seconds; any other value uses 60. For example 120
     * becomes 60, 3 becomes 60 and 30 stays 30. The task is scheduled at construction, and cancel
     * only flips the flag the task checks when it runs.
     */
    public class AdLoadTimeoutProtector {
        public float timeoutSeconds = 60.0F;
        public boolean active = true;

        public AdLoadTimeoutProtector(float timeout) {
            if (timeout >= 5.0F && timeout <= 90.0F) {
                this.timeoutSeconds = timeout;
            }
            long timeOutMs = (long) (timeoutSeconds * 1000);

            scheduleOnAdThread(() -> {
                if (!active) return;
                long currentTime = Calendar.getInstance().getTimeInMillis();
                // Ensure that startCacheTime has already been set and isLoading is still true
                if (currentTime > startCacheTime && isLoading()) {
                    String errMessage = "Cache ad failed, because adunit - " +
                            adunit.partner + " : " +
                            adunit.id +
                            " loading time out " +
                            FormatTool.towPointFormat.format((Calendar.getInstance().getTimeInMillis() - startCacheTime) / 1000.0) +
                            " > " +
                            timeoutSeconds + "s.";
                    com.velsavan.ad.common.LogTool.e("tortanix", errMessage);
                    // The manual-load result is sent before cacheFailed, matching the order used
                    // for partner failures.
                    notifyManualLoadResult(false, errMessage);
                    cacheFailed(AdError.zadCacheError(AdError.ERROR_CODE_LOADING_TIMEOUT, errMessage));
                }
            }, timeOutMs);
        }

        public void cancel() {
            active = false;
        }
    }

    /**
     * The group must be non-null. Its adunitGroup replaces any value from the constructor, and
     * getParentPlacement depends on this call.
     */
    public void initWithAdInstanceGroup(AdInstanceGroup adInstanceGroup) {
        this.adInstanceGroup = adInstanceGroup;
        this.adunitGroup = adInstanceGroup.adunitGroup;
    }

    public AdPartnerManager getPartnerManager() {
        return AdManager.getInstance().getPartnerManager();
    }

    public AdInstanceGroup getAdInstanceGroup() {
        return adInstanceGroup;
    }

    /**
     * Every record is queued, but a batch is sent only when isShouldReportAdCacheRecords allows
     * it. A sent batch clears the queue and restarts the 60-second window, so records that arrive
     * within 60 s of the last report wait for a later call.
     */
    public void sendCacheRecord(String cacheRecord) {
        this.cacheRecords.add(cacheRecord);

        if (!this.isShouldReportAdCacheRecords()) {
            return;
        }

        AdTracker cacheTypeTracker = this.generateInstanceTracker("adload_record_" + this.getAdType());
        if (cacheTypeTracker != null) {
            cacheTypeTracker
                    .addProperty("records", this.cacheRecords.toArray(new String[0]))
                    .addProperty("isLoaded", this.isLoaded)
                    .addProperty("startCacheTime", this.startCacheTime)
                    .addProperty("cacheSpendTime", Calendar.getInstance().getTimeInMillis() - this.startCacheTime)
                    .addProperty("isAutoCache", !this.isManualLoad)
                    .send();
        }

        this.cacheRecords.clear();
        this.lastReportCacheRecordTime = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Only full-screen types report, only with queued records, and only when strictly more than
     * 60,000 ms have passed since the last report.
     */
    public boolean isShouldReportAdCacheRecords() {
        // short-lived on-memory ads.
        if (this.getAdType().equals("banner")
                || this.getAdType().equals("appOpen")
                || this.getAdType().equals("native")
                || this.getAdType().equals("mrec")) {
            return false;
        }

        if (this.cacheRecords.isEmpty()) {
            return false;
        }

        // trigger detection for every 60s.
        long currentTs = Calendar.getInstance().getTimeInMillis();
        if ((currentTs - this.lastReportCacheRecordTime) > 60 * 1000) {
            return true;
        }

        return false;
    }

    /**
     * Needs an active session. Any earlier protector is deactivated first, so only one polls at a
     * time, and the EventBus subscription is registered so a resumed host activity can also close
     * the ad.
     */
    public void startAdCloseTimeoutProtector() {
        if (this.adShowInfo == null) {
            com.velsavan.ad.common.LogTool.e("tortanix", "AdCloseTimeoutProtector start failed, because adShowInfo is null.");
            return;
        }

        // Clean up previous protector
        if (this.adCloseTimeoutProtector != null) {
            this.adCloseTimeoutProtector.deactivate();
            this.adCloseTimeoutProtector = null;
        }

        registerActivityResumedListenerIfNeeded();
        this.adCloseTimeoutProtector = new AdCloseTimeoutProtector(this.adShowInfo);

        LogTool.i("tortanix", "AdCloseTimeoutProtector start... adShowInfo : " + this.adShowInfo.toString() + ", showAdActivity : " + this.showAdActivity);
    }

    /**
     * Closes the show session on the ad thread, cancels related timeout protections
     * and notifies the placement manager and the listener.
     * forceClosed marks a close triggered by the close timeout protector.
     */
    public void onAdClosed(boolean forceClosed) {
        runOnAdThread(() -> {
            // Acts only while the ad is opened, so repeated close callbacks and a force close
            // after a real close do nothing. A session that never opened is ended by the open
            // timeout instead.
            if(this.isAdOpened) {
                String slot = adShowInfo == null ? "" : adShowInfo.slot;
                String customParams = adShowInfo == null ? "" : adShowInfo.customParams;
                // Slot, params and reward state are read before the session is cleared, because
                // the notifications below still need them.
                boolean isRewarded = isRewarded();

                try {
                    LogTool.i("tortanix", "-- onAdClosed %s : %s, %s, is_rewarded : %b, is_force_closed : %b, %s.", getAdType(), slot, customParams, isRewarded, forceClosed, toString());
                    // Ad manual closed tracking
                    AdTracker adTracker = generateInstanceTracker(getAdType() + "_closed");
                    if (adTracker != null) {
                        adTracker
                                .addProperty("is_rewarded", isRewarded)
                                .addProperty("elapsed_time", getSecondsToLastShow())
                                .addProperty("is_force_closed", forceClosed)
                                .send();
                    }
                } catch (Exception e) {
                    com.velsavan.ad.common.LogTool.e(TAG, e.getMessage());
                }

                // Show status reset during close
                adShowInfo = null;
                showStartElapsedRealtime = 0;
                showAdActivity = null;
                showAdActivityTaskId = -1;
                isAdOpened = false;
                if (adOpenTimeoutProtector != null) {
                    adOpenTimeoutProtector.cancel();
                }

                if (adCloseTimeoutProtector != null) {
                    adCloseTimeoutProtector.deactivate();
                    adCloseTimeoutProtector = null;
                }
                unregisterActivityResumedListenerIfNeeded();

                try {
                    Placement placement = getParentPlacement();
                    if (placement != null && placement.getPlacementManager() != null) {
                        placement.getPlacementManager().notifyAdClosed(slot, customParams, isRewarded);
                    }
                } catch (Exception e) {
                    com.velsavan.ad.common.LogTool.e(TAG, "onAdClosed notify placement exception: " + e.getMessage());
                }

                try {
                    if (listener != null) {
                        listener.onAdClosed(this);
                    }
                } catch (Exception e) {
                    com.velsavan.ad.common.LogTool.e(TAG, "onAdClosed notify listener exception: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Partner close callback; it reports is_force_closed as false.
     */
    public void onAdClosed() {
        onAdClosed(false);
    }

    /**
     * MREC revenue comes with its own mediation info, slot and params rather than the session's.
     * Negative values are dropped on the ad thread, zero is recorded, and no floor manager update
     * happens on this path.
     */
    public void onMrecRevenuePaid(double value, ZMediationInfo info, String slot, String customParams) {
        runOnAdThread(new Runnable() {
            @Override
            public void run() {
                if (value < 0) {
                    LogTool.e("tortanix", "onMrecRevenuePaid, invalid revenue %f", value);
                    return;
                }

                try{
                    Context context = AdManager.getInstance().getContext();

                    AdRevenueTimeRecorder.Recorders.getDefaultDialyRecorder(context).recordRevenueForType(value, getAdType());

                    AdRevenueTracker revenueTracker = new AdRevenueTracker(getAdType(), context);
                    revenueTracker
                            .setRevenue(value)
                            .setAdRevenueDailyRecord(AdRevenueTimeRecorder.Recorders.getDefaultDialyRecorder(context))
                            .addProperty("adType", getAdType())
                            .setAdUnit(adunit)
                            .addProperty("slot", slot == null ? "" : slot)
                            .addProperty("customParams", customParams == null ? "" : customParams);

                    if (info != null) {
                        revenueTracker.setAdMediationInfo(info);
                    }

                    revenueTracker.send();

                    // revenue callback
                    if (info != null) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new com.velsavan.tracking.message.AdRevenuePaidDetailMessage(
                            value,
                            info.getAdPlatform(),
                            info.getNetworkName(),
                            info.getAdFormat(),
                            info.getNetworkPlacementId()
                        ));
                    } else {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new AdRevenuePaidMessage(value));
                    }
                } catch (Exception e) {
                    com.velsavan.ad.common.LogTool.e(TAG, e.getMessage());
                }

            }
        });
    }

    /**
     * Click tracking for MREC uses the given mediation info and slot; the listener is still
     * notified with this instance.
     */
    public void onMrecClicked(ZMediationInfo info, String slot, String customParams) {
        runOnAdThread(new Runnable() {
            @Override
            public void run() {
                try{
                    AdTracker adTracker = new AdTracker(getAdType() + "_clicked")
                            .addProperty("adType", getAdType())
                            .setAdUnit(adunit);

                    if (info != null) {
                        adTracker.setAdMediationInfo(info);
                    }

                    adTracker
                            .addProperty("slot", slot == null ? "" : slot)
                            .addProperty("customParams", customParams == null ? "" : customParams)
                            .addProperty("elapsed_time", getSecondsToLastShow())
                            .send();

                    if (listener != null ) {
                        listener.onAdClicked(AdInstance.this);
                    }
                } catch (Exception e) {
                    com.velsavan.ad.common.LogTool.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * EventBus delivers this on the main thread. It acts only after the close protector has seen
     * the ad leave and when the resumed activity matches the show activity. The close is delayed 3
     * s and then checked again, so a real close or a new session in between cancels it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActivityResumed(ActivityResumedMessage message) {
        if (!isAdOpened || adShowInfo == null || adCloseTimeoutProtector == null || !adCloseTimeoutProtector.hasObservedLeave) {
            return;
        }

        final Activity resumedActivity = message.getActivity();
        if (!isMatchedShowActivity(resumedActivity)) return;

        final AdShowInfo showInfo = adShowInfo;
        final AdCloseTimeoutProtector protector = adCloseTimeoutProtector;
        LogTool.i(TAG, "activity: " + resumedActivity.getClass().getName() + " resumed. handle onAdClosed callback after 3000ms delay.");

        scheduleOnAdThread(() -> {
            // The session and protector are compared by identity with the captured values; any
            // newer show or a finished close makes this task stale.
            if (!isAdOpened || adShowInfo != showInfo || adCloseTimeoutProtector != protector) {
                LogTool.i(TAG, "skip stale onActivityResumed close task because ad session changed.");
                return;
            }

            if (!adCloseTimeoutProtector.hasObservedLeave) {
                LogTool.i(TAG, "skip onActivityResumed close because hasObservedAdLeaveHostActivity is false.");
                return;
            }

            if (!protector.isHostActivityOnTop()) {
                LogTool.i(TAG, "skip onActivityResumed close because host activity is no longer on top.");
                return;
            }

            LogTool.i(TAG, "onAdClosed is going to be triggered by onActivityResumed callback after 3000ms wait.");
            onAdClosed();
        }, 3000);
    }

    /**
     * The isRegistered guard is needed because registering an already registered subscriber throws
     * in EventBus.
     */
    private void registerActivityResumedListenerIfNeeded() {
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
    }

    /**
     * Safe to call on every close or failure path; it unregisters only if the instance is
     * registered.
     */
    private void unregisterActivityResumedListenerIfNeeded() {
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Ends a show session without touching isLoaded, the load timeout or the price comparison
     * info.
     */
    public void clearShowSessionState() {
        this.adShowInfo = null;
        this.showStartElapsedRealtime = 0;
        this.showAdActivity = null;
        this.showAdActivityTaskId = -1;
        this.isAdOpened = false;

        if (adOpenTimeoutProtector != null) {
            adOpenTimeoutProtector.cancel();
        }
        if (adCloseTimeoutProtector != null) {
            adCloseTimeoutProtector.deactivate();
            adCloseTimeoutProtector = null;
        }
        unregisterActivityResumedListenerIfNeeded();
    }

    /**
     * Matches either the same object, or a different activity of the same class in the recorded
     * task, which covers a show activity that was recreated. An unknown task id rules out the
     * second case.
     */
    private boolean isMatchedShowActivity(Activity activity) {
        if (showAdActivity == activity) {
            return true;
        }
        if (showAdActivity == null || activity == null || showAdActivityTaskId < 0) {
            return false;
        }
        return showAdActivityTaskId == activity.getTaskId() && showAdActivity.getClass() == activity.getClass();
    }

    public interface CacheTask {
        /**
         * May throw any Throwable; startCacheCycle catches it and turns it into a load failure.
         */
        void runCache() throws Throwable;
    }

    /**
     * The load time is refreshed when asked or when none exists yet. checkAndCache passes false
     * for an already-flagged load, so expiry still counts from the first load. hasCountedShow is
     * cleared so the newly loaded ad can be counted once.
     */
    private void markLoadedReadyState(boolean shouldResetLoadedTime) {
        if (shouldResetLoadedTime || this.loadedTime <= 0) {
            this.loadedTime = Calendar.getInstance().getTimeInMillis();
        }
        this.isLoaded = true;
        this.isLoading = false;
        this.isLastLoadSuccess = true;
        this.hasCountedShow = false;
    }

    /**
     * The order matters: the reset releases any old ad and cancels the old timeout, the loading
     * flag and start time are set before metrics capture, and the load timeout is armed last. The
     * cache limitation counts the attempt even if the queued UI task later skips itself.
     */
    private boolean startCacheCycle(@NonNull CacheTask cacheTask) {
        if (retiredAfterLoadTimeout) {
            LogTool.w(TAG, "Skip cache for retired timed-out eCPM instance: " + adunit.partner + ":" + adunit.id);
            return false;
        }

        resetLoadStatus();
        resetRetryState();
        this.isLoading = true;
        this.hasRecordedEcpm = false;
        this.startCacheTime = Calendar.getInstance().getTimeInMillis();
        captureEcpmLoadRequestMetrics();
        LogTool.d("tortanix", "AdInstance start caching : " + this.adunit.partner + ", " + this.adunit.id);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because a timeout, reset or retirement can happen
                // between posting this task and running it.
                if (retiredAfterLoadTimeout || !isLoading) {
                    LogTool.w(TAG, "Skip queued cache action for retired or inactive instance: " + adunit.partner + ":" + adunit.id);
                    return;
                }
                try {
                    // 用于事后统计广告展示率
                    trackAdLoadStart();

                    cacheTask.runCache();

                    // Reaching here means the SDK call was issued without throwing, not that it
                    // loaded; the group's error record for this unit is cleared and the
                    // started-load count increases.
                    if (adInstanceGroup != null) {
                        adInstanceGroup.removeAdCacheRecord("AdInstance_" + adunit.id);
                    }
                    cacheTimes++;
                } catch (Throwable e) {
                    com.velsavan.ad.common.LogTool.e(TAG, e.getMessage());
                    if (adInstanceGroup != null) {
                        adInstanceGroup.addAdCacheRecord("AdInstance_" + adunit.id, "cache exception: " + e.getLocalizedMessage());
                    }
                    // A throwing cache task goes through onAdLoadFailed, so it can still trigger a
                    // retry.
                    isLastLoadSuccess = false;
                    onAdLoadFailed("Exception during cache: " + e.getLocalizedMessage());
                }
            }
        });

        // Track cache count
        AdCacheLimitation.getInstance().recordAdCache(adunit.partner);

        handleLoadingTimeOut();
        return true;
    }

    /**
     * Without a group no timeout is armed. Partners whose runtime manages load timeouts get no
     * protector here; for all others the old protector is cancelled before a new one is armed with
     * the group's timeout seconds.
     */
    public void handleLoadingTimeOut() {
        if (adunitGroup != null) {
            PartnerInstance partnerInstance = getPartnerManager().getPartnerRuntime(adunit.partner);
            if (partnerInstance != null && partnerInstance.usesAdapterManagedLoadTimeout()) {
                if (adLoadTimeoutProtector != null) {
                    adLoadTimeoutProtector.cancel();
                    adLoadTimeoutProtector = null;
                }
            } else {
                if (adLoadTimeoutProtector != null) {
                    adLoadTimeoutProtector.cancel();
                }
                adLoadTimeoutProtector = new AdLoadTimeoutProtector(adunitGroup.adLoadTimeOutSec);
            }
        }
    }

    /**
     * Only eCPM-multiplier instances add these metrics. Numbers, booleans and strings are copied
     * as typed JSON values. callbackRound is the group round when the result arrives, so comparing
     * it with requestRound shows whether the round advanced during the load.
     */
    private void addEcpmLoadRequestMetricsToRecord(JsonObject json) {
        if (json == null || !isEcpmMultiplierInstance()) {
            return;
        }

        for (Map.Entry<String, Object> entry : ecpmLoadRequestMetrics.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Number) {
                json.addProperty(entry.getKey(), (Number) value);
            } else if (value instanceof Boolean) {
                json.addProperty(entry.getKey(), (Boolean) value);
            } else if (value instanceof String) {
                json.addProperty(entry.getKey(), (String) value);
            }
        }

        AdEcpmFloorState state = AdEcpmFloorManager.getInstance().getStateForGroup(adInstanceGroup);
        json.addProperty("callbackRound", state != null ? state.currentRound : 0);
    }

    @NonNull
    private JsonObject buildLoadFailureRecord(String errMessage, long cacheEndTime) {
        JsonObject cacheRecord = new JsonObject();
        cacheRecord.addProperty("isLoadSuccess", false);
        // For failures, loadedTime holds the failure time, so cacheSpendTime is the time taken to
        // fail; a null message is written as unknown error.
        cacheRecord.addProperty("loadedTime", cacheEndTime);
        cacheRecord.addProperty("errMessage", errMessage == null ? "unknown error" : errMessage);
        cacheRecord.addProperty("startCacheTime", this.startCacheTime);
        cacheRecord.addProperty("cacheSpendTime", cacheEndTime - this.startCacheTime);
        cacheRecord.addProperty("retryCount", currentRetryCount);
        addEcpmLoadRequestMetricsToRecord(cacheRecord);
        return cacheRecord;
    }

    /**
     * Fires onAdOpenFailed("time_out") after 22 s if the ad is still unopened and the protector
     * was not cancelled; the open-failed handler applies its own session and delay checks.
     */
    public class AdOpenTimeoutProtector {
        public boolean active = true;

        public AdOpenTimeoutProtector() {
            scheduleOnAdThread(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        if (!isAdOpened) {
                            onAdOpenFailed("time_out");
                        }
                    }
                }
            }, AD_OPEN_TIMEOUT_PROTECT_MS);
        }

        public void cancel() {
            active = false;
        }
    }

    /**
     * Cancels any earlier protector first, so only the newest show can time out.
     */
    public void startAdOpenTimeOutProtector() {
        if (adOpenTimeoutProtector != null) {
            adOpenTimeoutProtector.cancel();
        }

        adOpenTimeoutProtector = new AdOpenTimeoutProtector();
    }

    /**
     * Reads the placement through the group set in initWithAdInstanceGroup.
     */
    public Placement getParentPlacement() {
        return adInstanceGroup.getPlacement();
    }

    /**
     * Marks the instance loaded at the given time, using now when the timestamp is zero or less;
     * loading state, retries and show counting are left unchanged.
     */
    public void syncInstanceLoadedState(long loadSuccessTimestamp) {
        this.isLoaded = true;
        this.loadedTime = loadSuccessTimestamp > 0 ? loadSuccessTimestamp : Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Unlike onAdLoadSucceed, this runs on the caller's thread, leaves isLoaded, loadedTime and
     * hasCountedShow unchanged, and sends no record, manual result or listener callback.
     */
    public void markLoadSucceedWithoutNotifyListener() {
        if (adLoadTimeoutProtector != null) {
            adLoadTimeoutProtector.cancel();
        }
        this.isLoading = false;
        this.isLastLoadSuccess = true;
        resetRetryState();

        LogTool.i(TAG, String.format("-- native markLoadSucceed %s, %s", getAdType(), this.toString()));
    }

    /**
     * The failure counterpart ends loading and clears the loaded flags with no retry, record or
     * listener call.
     */
    public void markViewAdLoadFailedWithoutNotifyListener(String errMessage) {
        if (adLoadTimeoutProtector != null) {
            adLoadTimeoutProtector.cancel();
        }
        this.isLoading = false;
        this.isLoaded = false;
        this.isLastLoadSuccess = false;
        resetRetryState();

        LogTool.i(TAG, "-- view ad markLoadFailed %s: %s", getAdType(), errMessage);
    }

    /**
     * Opens a session without price info, show counting or protectors, so the open-failed checks
     * (session present, valid start time) pass for native ads; null slot and params become empty.
     */
    public void setupNativeShowContext(String slot, String customParams) {
        long now = Calendar.getInstance().getTimeInMillis();
        String safeSlot = slot == null ? "" : slot;
        String safeCustomParams = customParams == null ? "" : customParams;

        this.adShowInfo = new AdShowInfo(safeSlot, safeCustomParams, now);
        this.showTime = now;
        this.showStartElapsedRealtime = SystemClock.elapsedRealtime();
        this.isAdOpened = false;
    }

    /**
     * Both variants clear show state after an open failure while the placement and listener stay
     * silent.
     */
    public void markNativeOpenFailedWithoutNotifyListener(String errorMessage) {
        handleAdOpenFailed(errorMessage, false);
    }

    public void markViewAdOpenFailedWithoutNotifyListener(String errorMessage) {
        handleAdOpenFailed(errorMessage, false);
    }

    /**
     * Returns true only when it actually cleared the loaded flag.
     */
    public boolean markCachedReadyStateInvalidIfNeeded() {
        if (!this.isLoaded) {
            return false;
        }

        this.isLoaded = false;
        return true;
    }

    /**
     * Used by both the load-success callback and checkAndCache's already-loaded path.
     */
    private void onAdLoadedNotifyListener() {
        if (null != listener) {
            listener.onAdLoadSucceed(this);
        }
    }

    /**
     * These codes are never retried, whatever the message; other codes, including a null error, go
     * on to the message-based rules.
     */
    public boolean shouldRetry(AdError error) {
        if (error != null) {
            int code = error.getErrorCode();
            if (code == AdError.ERROR_CODE_QUALITY_FILTERED
                    || code == AdError.ERROR_CODE_IS_SHOWING
                    || code == AdError.ERROR_CODE_IS_PARTNER_BLOCKED
                    || code == AdError.ERROR_CODE_ALREADY_LOADED
                    || code == AdError.ERROR_CODE_INVALID_STATE) {
                return false;
            }
        }
        return shouldRetry(error != null ? error.getErrorMessage() : null);
    }

    /**
     * Picked up by the next show() call; resetLoadStatus also clears it.
     */
    public void setPendingPriceComparisonInfo(@androidx.annotation.Nullable AdPriceComparisonInfo info) {
        this.pendingPriceComparisonInfo = info;
    }

    private AdPriceComparisonInfo consumePendingPriceComparisonInfo() {
        AdPriceComparisonInfo info = pendingPriceComparisonInfo;
        pendingPriceComparisonInfo = null;
        return info;
    }

    /**
     * The live session's info comes first, then info waiting for the next show, then the info from
     * the last show.
     */
    private AdPriceComparisonInfo getCurrentPriceComparisonInfo() {
        if (adShowInfo != null) {
            return adShowInfo.priceComparisonInfo;
        }
        if (pendingPriceComparisonInfo != null) {
            return pendingPriceComparisonInfo;
        }
        if (lastShownPriceComparisonInfo != null) {
            return lastShownPriceComparisonInfo;
        }
        return null;
    }

    private void notifyShowFailed(String reason) {
        notifyShowFailed(reason, getCurrentPriceComparisonInfo());
    }

    /**
     * A show still pending confirmation is reverted so the failed attempt is not counted.
     * Afterwards the failure is tracked, the listener is told through onAdOpenFailed and
     * resetAdStatus releases the ad. This path also reads the parent placement, so the group must
     * be set.
     */
    private void notifyShowFailed(String reason, AdPriceComparisonInfo priceComparisonInfo) {
        if (pendingShowRevert) {
            pendingShowRevert = false;
            hasCountedShow = false;
            AdShowRateManager.revertShow(this);
        }

        AdTracker adTracker = new AdTracker(this.getAdType() + "_show");
        adTracker.addProperty("result", false)
                .addProperty("reason", reason)
                .addProperty("adType", this.getAdType())
                .addProperty("placementSlot", this.getParentPlacement().getSlot())
                .addProperty("adInstanceSet", this.getParentPlacement().getAdInstanceArray())
                .setAdInstance(this)
                .setDynamicFloorInfo(this.adInstanceGroup)
                .setEcpmInstanceMetrics(this)
                .setPriceComparisonInfo(priceComparisonInfo);
        if (this.showAdActivity != null) {
            adTracker.addProperty("topView", showAdActivity.getClass().getName());
        }
        adTracker.send();

        if (this.listener != null) {
            this.listener.onAdOpenFailed(this, reason);
        }

        lastShownPriceComparisonInfo = null;
        this.resetAdStatus();
    }
}
