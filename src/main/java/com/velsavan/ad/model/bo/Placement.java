/*
 * Holds the ad cache for one ad type and slot. The constructor turns each configured adunit group
 * into an AdInstanceGroup. Cache requests then pass checkpoints (enabled flag, non-empty group
 * map, max cache count, a per-type interval) before each group is told to load. Loaded instances
 * arrive through addAdInstance into a sorted concurrent set. The show path selects from that set
 * the highest-eCPM ready instance the quality manager allows, with a runtime price comparison for
 * AdPriceComparing instances. Listeners hear of adds and removals, and the enabled flag is
 * persisted in SharedPreferences under an adType_slot key.
 */
package com.velsavan.ad.model.bo;

import android.content.SharedPreferences;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.FormatTool;
import com.velsavan.ad.manager.AdEcpmFloorManager;
import com.velsavan.ad.manager.AdQualityManager;
import com.velsavan.ad.manager.BasePlacementManager;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.ad.model.AdPriceComparing;
import com.velsavan.ad.model.po.AdPlacement;
import com.velsavan.ad.model.po.AdunitEcpmHelper;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.tracking.trackers.AdTracker;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentSkipListSet;

import org.greenrobot.eventbus.EventBus;

public class Placement {
    private static final String TAG = "tortanixPlacement ->";

    /**
     * Ad type string. "appOpen" gets a zero cache interval, and this value prefixes the persisted
     * enabled key.
     */
    private String adType;

    public String getAdType() {
        return adType;
    }

    public String getSlot() {
        return slot;
    }

    public int getMaxCacheCount() {
        return maxCacheCount;
    }

    public int getMinCacheCount() {
        return minCacheCount;
    }

    public String getAlternate() {
        return alternate == null? "" : alternate;
    }

    /**
     * The slot "default" is always reported enabled and is never used as its own alternate.
     */
    private String slot;

    /**
     * A value of zero or less turns the max-cache check in hasReachedMaxCacheCount off entirely.
     */
    private int maxCacheCount;

    /**
     * Clamped to at least 1 in the constructor, so a configured 0 still asks for one cached ad.
     */
    private int minCacheCount;

    private String alternate;

    /**
     * Raw stored flag. isEnabled() also reports true for the default slot even when this is false.
     */
    private boolean isEnabled;

    /**
     * Wall-clock millis at construction. First-load tracking measures from it to the moment an
     * instance started caching.
     */
    private long createdTimestamp;
    // time consuming tracking
    private boolean shouldTrackFirstLoad;

    private AdPlacement adPlacement;

    /**
     * The default slot counts as enabled whatever the persisted flag says.
     */
    public boolean isEnabled() {
        return isDefault() || isEnabled;
    }

    public AdPlacement getAdPlacement() {
        return adPlacement;
    }

    //1. 缓存在Placement中, cache方法会调用AdInstanceGroup的cache方法.
    private ConcurrentSkipListSet<AdInstance> adInstanceSet;
    //2. AdInstanceGroup is created from each AdunitGroup, keyed by the group name.
    protected Map<String, AdInstanceGroup> adInstanceGroupMap;

    /**
     * Holds the last effective bidding group the constructor reaches, or one built lazily by
     * getAdBidInstanceGroup. In both cases the same object is also stored in adInstanceGroupMap.
     */
    private BidInstanceGroup adBidInstanceGroup;
    /**
     * Private-mode preferences file holding one boolean per adType_slot key, read in the
     * constructor and written by setEnabled.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Millis of the last cache pass that went through the interval check. Zero means the next
     * timed pass is not throttled, because now minus 0 exceeds any interval.
     */
    private long lastCacheTime = 0;
    /**
     * Set only by the manager-based create. While null, cache records are not forwarded and the
     * auto-cache switch is not consulted.
     */
    private BasePlacementManager placementManager;

    public BasePlacementManager getPlacementManager() {
        return placementManager;
    }

    /**
     * Plain list iterated on every add and removal. Listeners added during a notification would
     * disturb that iteration.
     */
    protected List<Listener> mListeners = new ArrayList<>();

    /**
     * Reached only through create, which has already checked that adPlacement and its adunitGroup
     * map are non-null and non-empty.
     */
    private Placement(String adType, AdPlacement adPlacement) {
        this.adBidInstanceGroup = null;
        this.adInstanceGroupMap = new HashMap<>();
        this.adInstanceSet = new ConcurrentSkipListSet<>();
        this.adType = adType;
        this.slot = adPlacement.slot;
        this.maxCacheCount = adPlacement.maxCacheCount;
        this.minCacheCount = Math.max(adPlacement.minCacheCount, 1);
        this.alternate = adPlacement.alternate != null ? adPlacement.alternate : "";
        this.adPlacement = adPlacement;
        this.sharedPreferences = AdManager.getInstance().getContext().getSharedPreferences("zad_local_setting", 0);
        this.createdTimestamp = Calendar.getInstance().getTimeInMillis();
        // setEnabled returns early when the value equals the current field, which starts false. A
        // stored false therefore writes nothing and clears nothing here.
        boolean localEnabled = this.sharedPreferences.getBoolean(this.getAdType() + "_" + this.getSlot(), false);
        this.setEnabled(localEnabled);
        // A default slot without a stored true is switched on. Through setEnabled this also
        // persists true and resets lastCacheTime.
        if (!localEnabled) {
            if (this.isDefault()) {
                this.setEnabled(true);
            }
        }

        // Only a placement that starts enabled tracks its first loaded ad.
        this.shouldTrackFirstLoad = this.isEnabled;

        // Each group is named by its map key before its type is normalized and the matching group
        // class is chosen. A factory that returns null leaves that key out of the map.
        for (Map.Entry<String, AdunitGroup> entry : adPlacement.adunitGroup.entrySet()) {
            AdunitGroup adunitGroup = entry.getValue();
            adunitGroup.name = entry.getKey();
            adunitGroup.normalizeGroupType();
            AdInstanceGroup adInstanceGroup = null;
            if (adunitGroup.isUnifiedS2SGroup()) {
                adInstanceGroup = UnifiedS2SBidGroup.create(this, adunitGroup);
            } else if (adunitGroup.isEffectiveBiddingGroup()) {
                // If several groups are effective bidding groups, the field keeps whichever one
                // the iteration reaches last.
                adBidInstanceGroup = BidInstanceGroup.create(this, adunitGroup);
                adInstanceGroup = adBidInstanceGroup;
            } else {
                adInstanceGroup = AdInstanceGroup.create(this, adunitGroup);
            }
            if (adInstanceGroup != null) {
                this.adInstanceGroupMap.put(entry.getKey(), adInstanceGroup);
            }
        }
        // Runs after the group map is filled, so the floor manager receives the placement with all
        // its groups.
        AdEcpmFloorManager.getInstance().setupEcpmFloorForPlacement(this);
    }

    /**
     * Forwards a diagnostic record keyed by eventName to the manager, except for banner placements
     * or when no manager is set.
     */
    public void addAdCacheRecord(String eventName, String reason) {
        if (this.adType != "banner" && this.placementManager != null) {
            this.placementManager.addAdCacheRecord(eventName, reason);
            return;
        }
    }

    /**
     * An instance the set already holds, by the set's ordering comparison, is ignored. Tracking,
     * listeners and the debug refresh therefore run once per distinct instance.
     */
    public void addAdInstance(AdInstance adInstance) {
        if (!this.adInstanceSet.contains(adInstance)) {
            this.adInstanceSet.add(adInstance);
            // trackFirstLoad clears its own flag, so only the first instance ever added can
            // produce the first-load event.
            this.trackFirstLoad(adInstance);
            Iterator listenerIterator = this.mListeners.iterator();

            while(listenerIterator.hasNext()) {
                Listener listener = (Listener)listenerIterator.next();
                listener.onAdInstanceAdded(this, adInstance);
            }

            EventBus.getDefault().post(new RefreshDebugViewMessage());
        }
    }

    public void addListener(Listener listener) {
        this.mListeners.add(listener);
    }

    /**
     * Counts cached instances the quality manager allows, whether or not they are ready.
     * hasReachedMaxCacheCount and the min-cache checks use this count rather than the raw set
     * size.
     */
    public int allowedCachedCount() {
        int count = 0;

        for (AdInstance adInstance : adInstanceSet) {
            if (this.isAdunitAllowed(adInstance)) {
                ++count;
            }
        }

        return count;
    }

    // ==================== Ad Caching === 核心：对于一个固定的placement实例，缓存全流程（还会被检查点串联） ========================
    // cache -> cacheInternal
    // Placement 只做检查点，具体缓存由 adInstanceGroupMap 中各 AdInstanceGroup 的 cache() 完成

    private void cacheInternal(AdPlacementLoadContext cacheLoadContext, boolean needBypassInterval) {
        // needBypassInterval skips only the interval step. The enabled, empty-map and max-count
        // checks still apply.
        if (!this.checkCacheable(needBypassInterval)) {
            return;
        }
        // A bypassing call leaves lastCacheTime untouched, so it does not delay the next timed
        // pass.
        if (!needBypassInterval) {
            // 记录时间戳，代表最近一次缓存（通过检查点的都会被认定为缓存动作）
            lastCacheTime = Calendar.getInstance().getTimeInMillis();
        }

        // shouldFireShowRateFallback becomes true once the global fallback has been handed the
        // participating groups.
        boolean shouldFireShowRateFallback = false;
        // Set when a non-empty group works outside the show-rate flow. Such a group can still load
        // normally, so its presence blocks the global fallback.
        boolean hasNonShowRateGroup = false;
        // map 存多种 adunit group，上下层，ai(placement层) -> 不同 ais(group层) -> 多种的 ai(unit层)
        for (Map.Entry<String, AdInstanceGroup> entry : this.adInstanceGroupMap.entrySet()) {
            AdInstanceGroup adInstanceGroup = entry.getValue();
            if (adInstanceGroup == null) {
                addAdCacheRecord("AdInstanceGroup_" + entry.getKey(), "adInstanceGroup " + entry.getKey() + " is null");
            } else {
                if (!adInstanceGroup.isShowRateEnabled() && !adInstanceGroup.isEmpty()) {
                    hasNonShowRateGroup = true;
                }
                // A group joins the context when it uses show rate, or when a manual tracker is
                // attached so that every group reports to it. Only show-rate groups are prepared
                // with the context.
                if (adInstanceGroup.isShowRateEnabled() || (cacheLoadContext != null && cacheLoadContext.hasManualLoadTracker())) {
                    // The context is created lazily, so a timed pass with no show-rate group keeps
                    // a null context and uses plain cache() below.
                    if (cacheLoadContext == null) {
                        cacheLoadContext = new AdPlacementLoadContext();
                    }
                    cacheLoadContext.addParticipatingGroup(adInstanceGroup);
                    if (adInstanceGroup.isShowRateEnabled()) {
                        adInstanceGroup.prepareForLoadWithContext(cacheLoadContext);
                    }
                }
            }
        }
        // 走兜底
        if (cacheLoadContext != null && cacheLoadContext.getEligibleCount() > 0
            && cacheLoadContext.getDeclaredUnblockedCount() == 0
            && cacheLoadContext.getIgnoredLoadableCount() == 0
            && !hasNonShowRateGroup) {
            // Reached when getEligibleCount is positive, both getDeclaredUnblockedCount and
            // getIgnoredLoadableCount are zero, and no plain group exists. Example: 3, 0 and 0
            // with only show-rate groups triggers the fallback.
            LogTool.i(TAG, "cache: all unblocked instances are blocked, trigger global fallback.");
            // triggerGlobalFallback may return early, either because a ready ad exists or because
            // the mark fails. The flag below is still set, so participating groups are skipped in
            // the next loop either way.
            this.triggerGlobalFallback(cacheLoadContext);
            shouldFireShowRateFallback = true;
        }

        // Second pass over the same map. It starts the actual loads only after the fallback
        // decision is known.
        Iterator groupIterator = this.adInstanceGroupMap.entrySet().iterator();
        while (groupIterator.hasNext()) {
            Map.Entry<String, AdInstanceGroup> groupEntry = (Map.Entry)groupIterator.next();
            // AdInstanceGroup 承载每个 group 的类，包含 group 多个ai
            AdInstanceGroup adInstanceGroup = groupEntry.getValue();
            if (adInstanceGroup == null) {
                addAdCacheRecord("AdInstanceGroup_" + groupEntry.getKey(), "adInstanceGroup " + groupEntry.getKey() + " is null");
            } else {
                // Participating groups were already handed to the fallback, so they are not loaded
                // a second time in this pass.
                if (shouldFireShowRateFallback && cacheLoadContext.isParticipating(adInstanceGroup)) {
                    continue;
                }
                // Participating groups load with the shared context. All other groups use their
                // own cache(), and so does every group when the context is null.
                if (cacheLoadContext != null && cacheLoadContext.isParticipating(adInstanceGroup)) {
                    adInstanceGroup.cacheWithContext(cacheLoadContext);
                } else {
                    adInstanceGroup.cache();
                }
            }
        }

        // A pass that gets this far clears the slot's earlier refusal and interval records, so the
        // diagnostics show only current blockers.
        this.removeAdCacheRecord("Placement_" + this.slot);
        this.removeAdCacheRecord("Placement_" + this.slot + "_interval");
    }

    /**
     * Variant that always enforces the interval.
     */
    private boolean checkCacheable() {
        return checkCacheable(false);
    }

    /**
     * Checks run in this order, and each failure leaves one record under the slot's key. The
     * interval record uses a separate key.
     */
    private boolean checkCacheable(boolean needBypassInterval) {
        if (!this.isEnabled()) {
            addAdCacheRecord("Placement_" + this.slot, "not enabled");
            return false;
        }
        if (this.adInstanceGroupMap.isEmpty()) {
            addAdCacheRecord("Placement_" + this.slot, "adInstanceGroupMap is empty");
            return false;
        }
        if (this.hasReachedMaxCacheCount()) {
            addAdCacheRecord("Placement_" + this.slot, "max cache count reached ("
                + this.adInstanceSet.size() + "/" + this.maxCacheCount + ")");
            return false;
        }
        if (needBypassInterval) {
            return true;
        }

        // A lastCacheTime in the future, for example after the device clock moves back, is reset
        // to 0. Without this the difference below could stay negative and block caching.
        if (this.lastCacheTime > Calendar.getInstance().getTimeInMillis()) {
            this.lastCacheTime = 0;
        }

        // Example: 60000 ms interval, last cache at 1,000,000 ms, now 1,030,000 ms gives 30000 <
        // 60000, so the pass is refused and the elapsed seconds are recorded. For appOpen the
        // interval is 0, so any non-negative difference passes.
        if (Calendar.getInstance().getTimeInMillis() - this.lastCacheTime < this.getCacheInterval()) {
            String errorMessage = "Cache ad failed, because placement - " + this.getAdType() + "[" + this.slot + "] is in caching interval";
            errorMessage = errorMessage + " to lastCacheTime : " + FormatTool.towPointFormat.format((double)(Calendar.getInstance().getTimeInMillis() - this.lastCacheTime) / 1000.0) + "s";
            this.addAdCacheRecord("Placement_" + this.slot + "_interval", errorMessage);
            return false;
        }
        return true;
    }

    /**
     * Drops each cached instance that is neither ready nor showing, after the instance marks its
     * cached ready state invalid. Listeners and the debug view are told once per call, and only if
     * something was removed.
     */
    private void clearInvalidAds() {
        boolean hasRemove = false;
        Iterator<AdInstance> iterator = this.adInstanceSet.iterator();

        while(iterator.hasNext()) {
            AdInstance instance = iterator.next();
            if (!instance.isReady() && !instance.isShowing()) {
                instance.markCachedReadyStateInvalidIfNeeded();
                iterator.remove();
                hasRemove = true;
                LogTool.d(TAG, "Removed expired ad :" + instance);
            }
        }

        if (hasRemove) {
            Iterator<Listener> listenerIterator = this.mListeners.iterator();

            while(listenerIterator.hasNext()) {
                Listener listener = listenerIterator.next();
                listener.onAdInstanceRemoved(this);
            }

            EventBus.getDefault().post(new RefreshDebugViewMessage());
        }

    }

    /**
     * Showing instances stay in the set, and all others are reset and removed. Listeners are
     * notified whenever the set was non-empty, even if nothing could be removed.
     */
    public void clearCachedAds() {
        if (this.adInstanceSet.size() == 0) {
            return;
        }
        Iterator<AdInstance> iterator = this.adInstanceSet.iterator();

        while(iterator.hasNext()) {
            AdInstance adInstance = iterator.next();
            if (!adInstance.isShowing()) {
                // 清缓存？需要把对象释放好
                adInstance.resetAdStatus();
                iterator.remove();
            }
        }

        Iterator<Listener> listenerIterator = this.mListeners.iterator();
        while(listenerIterator.hasNext()) {
            Listener listener = listenerIterator.next();
            listener.onAdInstanceRemoved(this);
        }

        EventBus.getDefault().post(new RefreshDebugViewMessage());
    }

    // 有缓存间隔（appOpen 除外为 1min），相当于有检查点设计，只有满足才真缓存（enabled ~ not reach max cache ~ not in interval time）
    public void checkAndCacheWithTimer() {
        // Expired entries are purged first, so the counts below see only ready or showing
        // instances.
        this.clearInvalidAds();
        // Stops here when a manager has auto cache off. A placement without a manager skips this
        // check.
        if (this.placementManager != null && !this.placementManager.isAutoCacheEnabled()) {
            addAdCacheRecord("Placement_" + this.slot, "auto cache disabled");
            return;
        }
        if (this.hasReachedMaxCacheCount()) {
            addAdCacheRecord("Placement_" + this.slot, "max cache count reached ("
                    + this.allowedCachedCount() + "/" + this.maxCacheCount + ")");
            return;
        }
        // Floor-tracked groups need caching when any of them lacks a ready or loading main, or
        // lacks backup cover as ecpmAllGroupsHaveSufficientLoads defines it. Other groups need
        // caching only while the allowed count is below minCacheCount, e.g. min 1 and 0 allowed.
        boolean ecpmNeedsCache = this.hasRegisteredEcpmGroup() && !this.ecpmAllGroupsHaveSufficientLoads();
        boolean nonEcpmNeedsCache = this.hasNonEcpmLoadGroup() && this.allowedCachedCount() < this.minCacheCount;
        if (ecpmNeedsCache || nonEcpmNeedsCache) {
            // cache() still goes through checkCacheable, including the 60-second interval for
            // every type except appOpen.
            this.cache();
        } else {
            addAdCacheRecord("Placement_" + this.slot, "cached max or all groups already loading");
        }
    }

    /**
     * Timed entry with no context, fully subject to the interval.
     */
    public void cache() {
        cacheInternal(null, false);
    }

    /**
     * Lets a caller supply its own context and choose whether the interval is skipped.
     */
    public void cacheWithContext(AdPlacementLoadContext cacheLoadContext, boolean needBypassInterval) {
        cacheInternal(cacheLoadContext, needBypassInterval);
    }

    /**
     * Zeroing lastCacheTime lets this pass clear the interval check. The pass then stores a fresh
     * lastCacheTime, so the next timed call waits a full interval again.
     */
    public void cacheWithoutLoadInterval() {
        this.lastCacheTime = 0L;
        this.clearInvalidAds();
        this.cacheInternal(null, false);
    }

    /**
     * Always builds a context and bypasses the interval. The manual tracker is attached and
     * started before the groups load, so every load this pass starts can report to it.
     */
    public void cache(ManualLoadTrackerInterface manualLoadTracker) {
        clearInvalidAds();
        AdPlacementLoadContext cacheLoadContext = new AdPlacementLoadContext();
        if (manualLoadTracker != null) {
            cacheLoadContext.setManualLoadTracker(manualLoadTracker);
            cacheLoadContext.startManualLoad();
        }
        cacheInternal(cacheLoadContext, true);
        // When no load started, for example because a checkpoint refused or every group declined,
        // the tracker is answered here. It gets the best ready instance, or a null-instance error
        // if there is none.
        if (manualLoadTracker != null && cacheLoadContext.getManualLoadStartCount() == 0) {
            AdInstance topReadyAdInstance = getTopReadyAdInstance();
            if (topReadyAdInstance != null) {
                manualLoadTracker.onInstanceLoadSucceed(topReadyAdInstance);
            } else {
                manualLoadTracker.onInstanceLoadFailed(null, AdError.zadCacheError(AdError.ERROR_CODE_NULL_INSTANCE, "No instance to load"));
            }
        }
    }

    /**
     * Every type except appOpen waits 60000 ms between timed cache passes.
     */
    private long getCacheInterval() {
        if ("appOpen".equals(this.adType)) {
            return 0L;
        } else {
            return 60000L;
        }
    }

    // ==================== Ad Caching === ===============================================================================

    public void removeInstance(AdInstance instance) {
        // Resets the instance before dropping it. removeInstanceWithoutReset below keeps the
        // instance's state.
        instance.resetAdStatus();
        this.adInstanceSet.remove(instance);
        Iterator listenerIterator = this.mListeners.iterator();

        while(listenerIterator.hasNext()) {
            Listener listener = (Listener)listenerIterator.next();
            listener.onAdInstanceRemoved(this);
        }

        EventBus.getDefault().post(new RefreshDebugViewMessage());
    }

    public void removeInstanceWithoutReset(AdInstance instance) {
        this.adInstanceSet.remove(instance);
        Iterator listenerIterator = this.mListeners.iterator();

        while(listenerIterator.hasNext()) {
            Listener listener = (Listener)listenerIterator.next();
            listener.onAdInstanceRemoved(this);
        }

        EventBus.getDefault().post(new RefreshDebugViewMessage());
    }

    /**
     * Threshold 0 admits any allowed instance with non-negative eCPM. Readiness is not checked on
     * this path.
     */
    public AdInstance getTopAdInstance() {
        return this.getTopAdInstance(0.0D);
    }

    /**
     * Debug text listing each cached instance's partner, adunit id, configured eCPM and bidding
     * flag.
     */
    public String getAdInfo() {
        StringBuilder info = new StringBuilder("\n   ------------------------------------------------------------------\n");
        info.append(this.adType).append(" - ").append(this.slot).append(" : enabled = ").append(this.isEnabled());
        for (AdInstance adInstance : adInstanceSet) {
            info.append("\n").append(adInstance.adunit.partner)
                    .append(" : ").append(adInstance.adunit.id)
                    .append(" , ecpm : ").append(adInstance.adunit.ecpm)
                    .append(" , isBidding : ").append(adInstance.adunit.isBidding);
        }
        info.append("\n   ------------------------------------------------------------------");
        return info.toString();
    }

    /**
     * Snapshot in the set's sorted order.
     */
    public AdInstance[] getAdInstanceArray() {
        AdInstance[] adInstances = new AdInstance[this.adInstanceSet.size()];
        return this.adInstanceSet.toArray(adInstances);
    }

    /**
     * Returns a new list, so callers can iterate it while the map changes.
     */
    public List<AdInstanceGroup> getAdInstanceGroups() {
        return new ArrayList<>(this.adInstanceGroupMap.values());
    }

    /**
     * Raw set size, including instances the quality manager would not allow.
     */
    public int getCachedCount() {
        return this.adInstanceSet.size();
    }

    /**
     * A null record clears any pending comparison on the instance, so a pick made without runtime
     * comparison carries no stale data.
     */
    private void preparePriceComparisonInfo(AdInstance instance, ComparisonRecord record) {
        if (record == null) {
            instance.setPendingPriceComparisonInfo(null);
            return;
        }

        AdPriceComparisonInfo comparisonInfo = AdPriceComparisonInfo.create(
                instance.adunit.partner,
                instance.adunit.id,
                record.result,
                record.baselineEcpm,
                record.timestampMillis);
        instance.setPendingPriceComparisonInfo(comparisonInfo);
    }

    /**
     * Relies on the set being ordered by price, highest first, as the checkEcpmCacheable methods
     * also assume of first(). The first allowed instance at or above the threshold raises the
     * threshold to its own eCPM, so only ties are collected. Example: allowed 5, 5, 3 from
     * threshold 0 collects both 5s, stops at 3, and returns one at random.
     */
    public AdInstance getTopAdInstance(double thresholdEcpm) {
        if (this.adInstanceSet.size() <= 0) {
            return null;
        } else {
            // adInstanceSet 按价格排好
            List<AdInstance> topAdList = new ArrayList<>();
            for (AdInstance instance : this.adInstanceSet) {
                if (!this.isAdunitAllowed(instance)) {
                    continue;
                }
                // Written as a negated >= so that a NaN eCPM also ends the scan.
                if (!(instance.getEcpm() >= thresholdEcpm)) {
                    break;
                }
                thresholdEcpm = instance.getEcpm();
                topAdList.add(instance);
            }

            if (topAdList.size() > 0) {
                return topAdList.get((new Random()).nextInt(topAdList.size()));
            }

            return null;
        }
    }

    /**
     * Sorts ready, allowed instances other than excludedInstance into two kinds. Plain ones are
     * ranked directly, and those that require a runtime price comparison are checked against the
     * best plain eCPM as a baseline.
     */
    private Selection selectTopReadyAdInstance(double minEcpm, AdInstance excludedInstance) {
        // Starting maxEcpm at minEcpm keeps an offer equal to minEcpm and drops anything below it.
        EcpmCandidates alwaysExcludedCandidates = new EcpmCandidates(minEcpm);
        List<AdInstance> conditionalAdList = new ArrayList<>();
        // Keyed by reference, so looking up the record for the chosen instance does not depend on
        // AdInstance equality.
        Map<AdInstance, ComparisonRecord> comparisonRecords = new IdentityHashMap<>();

        for (AdInstance adInstance : adInstanceSet) {
            if (adInstance == excludedInstance
                    || !adInstance.isReady()
                    || !isAdunitAllowed(adInstance)) {
                continue;
            }
            if (adInstance instanceof AdPriceComparing
                    && ((AdPriceComparing) adInstance).requiresRuntimePriceComparison()) {
                conditionalAdList.add(adInstance);
            } else {
                alwaysExcludedCandidates.offer(adInstance, adInstance.getEcpm());
            }
        }

        // If no plain instance qualified, the baseline stays at minEcpm. With the default 0,
        // conditional instances compare against 0.
        double baselineEcpm = alwaysExcludedCandidates.maxEcpm;
        // Starts at the lowest finite double, so any finite offered eCPM is accepted.
        EcpmCandidates conditionalReinstatedCandidates = new EcpmCandidates(-1.7976931348623157E308D);
        EcpmCandidates fallbackCandidates = new EcpmCandidates(-1.7976931348623157E308D);
        boolean hasSelfExcludedOutperformer = false;
        // Only with no floor and no qualifying plain instance may conditional instances win
        // without beating the baseline.
        boolean allowFallbackToConditionalAds = minEcpm <= 0.0D && alwaysExcludedCandidates.isEmpty();
        for (AdInstance conditionalAd : conditionalAdList) {
            AdPriceComparing.Result result = ((AdPriceComparing) conditionalAd).comparePriceWithEcpm(baselineEcpm);
            // A null comparison result is treated like UNAVAILABLE.
            if (result == null) {
                result = AdPriceComparing.Result.UNAVAILABLE;
            }
            comparisonRecords.put(conditionalAd,
                    new ComparisonRecord(result, baselineEcpm, Calendar.getInstance().getTimeInMillis()));
            LogTool.d(TAG, "runtime price comparison slot=" + slot
                    + ", partner=" + conditionalAd.adunit.partner
                    + ", adunit=" + conditionalAd.adunit.id
                    + ", baseline=" + baselineEcpm
                    + ", result=" + result);
            // HIGHER and UNAVAILABLE compete at their own eCPM, as does every result when fallback
            // is allowed. Otherwise the instance counts as 0.
            double pickEcpm = result == AdPriceComparing.Result.HIGHER
                    || result == AdPriceComparing.Result.UNAVAILABLE
                    || allowFallbackToConditionalAds
                    ? conditionalAd.getEcpm()
                    : 0.0D;
            // HIGHER instances go to their own pool, which wins outright below. UNAVAILABLE
            // instances join the plain pool and must tie or beat its best price, which is at least
            // minEcpm.
            if (result == AdPriceComparing.Result.HIGHER) {
                hasSelfExcludedOutperformer = true;
                conditionalReinstatedCandidates.offer(conditionalAd, pickEcpm);
            } else if (result == AdPriceComparing.Result.UNAVAILABLE) {
                alwaysExcludedCandidates.offer(conditionalAd, pickEcpm);
            }
            if (allowFallbackToConditionalAds) {
                fallbackCandidates.offer(conditionalAd, pickEcpm);
            }
        }

        // Priority: any HIGHER instance, then the best of plain and UNAVAILABLE, then the best
        // conditional in fallback mode, else an empty Selection. Example: plain at 4 and a HIGHER
        // conditional at 3 returns the conditional.
        if (hasSelfExcludedOutperformer) {
            return createSelection(conditionalReinstatedCandidates.pickRandom(), comparisonRecords);
        }
        if (!alwaysExcludedCandidates.isEmpty()) {
            return createSelection(alwaysExcludedCandidates.pickRandom(), comparisonRecords);
        }
        if (allowFallbackToConditionalAds) {
            return createSelection(fallbackCandidates.pickRandom(), comparisonRecords);
        }
        return new Selection(null, null);
    }

    /** showRate -> Placement ------------------------------------------------------------- */
    public void triggerGlobalFallback(AdPlacementLoadContext loadContext) {
        // Returns without loading when there is no context, when a ready allowed ad already
        // exists, or when tryMarkFallbackTriggered returns false.
        if (loadContext == null) {
            return;
            // 可能已经有可用广告
        } else if (hasRuntimeReadyAdOnAdThread()) {
            return;
        } else if (!loadContext.tryMarkFallbackTriggered()) {
            return;
        } else {
            for (AdInstanceGroup adInstanceGroup : loadContext.getParticipatingGroups()) {
                if (adInstanceGroup != null) {
                    // Each participating group is pointed at this context before its fallback load
                    // starts.
                    adInstanceGroup.placementLoadContext = loadContext;
                    adInstanceGroup.triggerShowRateFallbackLoad(loadContext);
                }
            }
            // With a manual tracker and a manager, the manager is also asked to flush its cache
            // queue for this slot.
            if (loadContext.hasManualLoadTracker() && placementManager != null) {
                placementManager.flushCacheQueueForPlacement(getSlot());
            }
        }
    }

    /**
     * Purges expired ads, then allows caching while the set is empty or below minCacheCount.
     * Otherwise the price must reach the top cached instance's configured eCPM. Example: min 1 and
     * top at 2.5, so 2.5 passes and 2.4 fails.
     */
    public boolean checkEcpmCacheable(double ecpm) {
        this.clearInvalidAds();
        if(this.adInstanceSet.isEmpty()) {
            return true;
        } else if(this.adInstanceSet.size() < this.minCacheCount) {
            return true;
        } else {
            return ecpm < this.adInstanceSet.first().adunit.ecpm ? false : true;
        }
    }

    /**
     * Makes no purge here. Price is compared only when the top cached instance comes from the same
     * partner, and a different partner at the top always allows caching.
     */
    public boolean checkEcpmCacheable(double ecpm, String partner) {
        if (this.adInstanceSet.isEmpty()) {
            return true;
        } else if (this.adInstanceSet.size() < this.minCacheCount) {
            return true;
        }
        // 只和同一 partner 的最高价缓存比较
        AdInstance topInstance = this.adInstanceSet.first();
        if (!Objects.equals(topInstance.adunit.partner, partner)) {
            return true;
        }
        return ecpm >= topInstance.adunit.ecpm;
    }

    /**
     * Order matters: the debug bypass, then the floor-group rule, then the min count, then the
     * price.
     */
    public boolean checkAdInstanceCacheable(AdInstance adInstance) {
        if (adInstance == null) {
            com.velsavan.ad.common.LogTool.e(TAG, "checkAdInstanceCacheable failed, adInstance is null");
            return false;
        }

        this.clearInvalidAds();
        if (adInstance.isDebugInstance()) {
            LogTool.d(TAG, "checkAdInstanceCacheable, give permission for debug adinstance");
            return true;
        }

        // 如果是ecpm广告，且不是兜底，只看该分区是否有 Main ready 的广告：有就不再缓存，没有就直接允许缓存（跳过缓存数和价格检查）
        AdInstanceGroup instanceGroup = adInstance.getAdInstanceGroup();
        // For a main instance in a group the floor manager tracks, the only question is whether
        // that group already has a ready main. Count and price checks are skipped.
        if (AdEcpmFloorManager.getInstance().getStateForGroup(instanceGroup) != null // 有 level的分区
                && !adInstance.isBackup()
                && !AdunitEcpmHelper.isEcpmBackupAdunit(adInstance.adunit)) { // 不是备份
            return !getEcpmCacheStateForGroup(instanceGroup).hasReadyMain;
        }
        // Uses the allowed count. With min 1 and one allowed cached ad, further instances outside
        // floor groups are refused.
        if (allowedCachedCount() >= this.getMinCacheCount()) {
            LogTool.e("tortanix", "Cache ad skipped, because placement %s do not need more ad instance to be cached. (cached instance is more than minCacheCount.)", this.getSlot());
            return false;
        }
        // Bidding adunits skip the price check. Others must not undercut a same-partner top cached
        // ad.
        if (!adInstance.adunit.isBidding && !this.checkEcpmCacheable(adInstance.adunit.ecpm, adInstance.adunit.partner)) {
            com.velsavan.ad.common.LogTool.e("tortanix", "Cache ad failed, because adunit has lower price " + adInstance.getAdType() + "[" + adInstance.adunit.partner + "] : " + adInstance.adunit.id);
            return false;
        }
        return true;
    }

    /**
     * Returns false at the first floor-tracked group that lacks a ready or loading main. It also
     * returns false for a group with no ready main and no ready or loading backup while a usable
     * backup of the named partner exists. With no tracked group it returns false, which is why
     * callers pair it with hasRegisteredEcpmGroup.
     */
    public boolean ecpmAllGroupsHaveSufficientLoads(){
        AdEcpmFloorManager floorManager = AdEcpmFloorManager.getInstance();
        boolean hasEcpmGroup = false;
        for (AdInstanceGroup group : adInstanceGroupMap.values()) {
            if (group == null || floorManager.getStateForGroup(group) == null) {
                continue;
            }
            hasEcpmGroup = true;
            EcpmCacheState groupState = getEcpmCacheStateForGroup(group);

            if (!groupState.hasReadyMain && !groupState.hasLoadingMain) {
                return false;
            }
            // This rule applies only when such a backup exists in the group; other backup partners
            // never trigger it.
            if (!groupState.hasReadyMain && !groupState.hasReadyBackup && !groupState.hasLoadingBackup && 
                hasAppLovinMaxBackupAdunit(group)) {
                return false;
            }
        }
        return hasEcpmGroup;
    }
    
    // group 里是否有可用的 applovinMax 兜底 adunit
    private boolean hasAppLovinMaxBackupAdunit(AdInstanceGroup group) {
        List<AdInstance> available = group.getAdInstanceList();
        for (AdInstance candidate : available) {
            if (candidate == null || candidate.adunit == null) {
                continue;
            }
            if (candidate.isBackup() || AdunitEcpmHelper.isEcpmBackupAdunit(candidate.adunit)) {
                if ("applovinMax".equals(candidate.adunit.partner) && isAdunitAllowed(candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any group is known to the floor manager.
     */
    public boolean hasRegisteredEcpmGroup() {
        AdEcpmFloorManager floorManager = AdEcpmFloorManager.getInstance();
        for (AdInstanceGroup group : adInstanceGroupMap.values()) {
            if (group != null && floorManager.getStateForGroup(group) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * A group counts as a normal load group when it is bidding, unified S2S, or not on the eCPM
     * multiplier strategy. Groups without an adunit group are skipped.
     */
    public boolean hasNonEcpmLoadGroup() {
        for (AdInstanceGroup group : adInstanceGroupMap.values()) {
            if (group == null || group.getAdunitGroup() == null) {
                continue;
            }
            AdunitGroup adunitGroup = group.getAdunitGroup();
            if (adunitGroup.isEffectiveBiddingGroup()
                    || adunitGroup.isUnifiedS2SGroup()
                    || !adunitGroup.isEcpmMultiplierStrategy()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first match in set order, which is the highest-priced ready, allowed main
     * instance of that group.
     */
    public AdInstance getRuntimeReadyMainCachedAdInstanceForGroup(AdInstanceGroup group) {
        if (group == null) {
            return null;
        }
        for (AdInstance adInstance : adInstanceSet) {
            if (adInstance.getAdInstanceGroup() != group) {
                continue;
            }
            if (!adInstance.isReady() || !isAdunitAllowed(adInstance)) {
                continue;
            }
            if (adInstance.isBackup() || AdunitEcpmHelper.isEcpmBackupAdunit(adInstance.adunit)) {
                continue;
            }
            return adInstance;
        }
        return null;
    }

    /**
     * Ignores backups and the given instance. The partner must match and the instance must be
     * ready and allowed.
     */
    public boolean hasReadyMainCachedAdInstanceForPartner(String partner, AdInstance instanceToExclude) {
        if (partner == null || partner.isEmpty()) {
            return false;
        }
        for (AdInstance adInstance : adInstanceSet) {
            if (adInstance == instanceToExclude) {
                continue;
            }
            if (adInstance.isBackup() || AdunitEcpmHelper.isEcpmBackupAdunit(adInstance.adunit)) {
                continue;
            }
            if (!partner.equals(adInstance.adunit.partner)) {
                continue;
            }
            if (!adInstance.isReady() || !isAdunitAllowed(adInstance)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Ready flags come from the placement cache, and loading flags from the group's own instance
     * list. A null group yields all four flags false.
     */
    public EcpmCacheState getEcpmCacheStateForGroup(AdInstanceGroup group) {
        EcpmCacheState state = new EcpmCacheState();
        if (group == null) {
            return state;
        }
        for (AdInstance adInstance : adInstanceSet) {
            if (adInstance.getAdInstanceGroup() != group) {
                continue;
            }
            if (!adInstance.isReady() || !isAdunitAllowed(adInstance)) {
                continue;
            }
            if (adInstance.isBackup() || AdunitEcpmHelper.isEcpmBackupAdunit(adInstance.adunit)) {
                state.hasReadyBackup = true;
            } else {
                state.hasReadyMain = true;
            }
        }
        List<AdInstance> availableList = group.getAdInstanceList();
        for (AdInstance adInstance : availableList) {
            if (adInstance == null || !adInstance.isLoading() || !isAdunitAllowed(adInstance)) {
                continue;
            }
            if (adInstance.isBackup() || AdunitEcpmHelper.isEcpmBackupAdunit(adInstance.adunit)) {
                state.hasLoadingBackup = true;
            } else {
                state.hasLoadingMain = true;
            }
        }
        return state;
    }

    /**
     * All flags default to false, so an untouched state reads as having nothing ready or loading.
     */
    public static final class EcpmCacheState {
        public boolean hasReadyMain;
        public boolean hasReadyBackup;
        public boolean hasLoadingMain;
        public boolean hasLoadingBackup;
    }

    @Deprecated
    public boolean hasReadyAd() {
        // Alias kept for older callers.
        return hasRuntimeReadyAdOnAdThread();
    }

    /**
     * Checks only that an instance is ready and allowed. No thread check is made here.
     */
    public boolean hasRuntimeReadyAdOnAdThread() {
        for (AdInstance adInstance : adInstanceSet) {
            if (adInstance.isReady() && isAdunitAllowed(adInstance)) return true;
        }
        return false;
    }

    /**
     * With maxCacheCount 3 and three allowed instances this is true. With maxCacheCount 0 it is
     * never true.
     */
    public boolean hasReachedMaxCacheCount() {
        return this.maxCacheCount > 0 && allowedCachedCount() >= this.maxCacheCount;
    }

    /**
     * Readiness is not checked, so a loaded but expired instance still counts until it is purged.
     */
    public boolean hasAd() {
        for (AdInstance adInstance : adInstanceSet) {
            if (isAdunitAllowed(adInstance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Membership follows the set's ordering comparison.
     */
    public boolean hasCachedAdInstance(AdInstance adInstance) {
        return adInstanceSet.contains(adInstance);
    }

    /**
     * Readiness and quality are not checked here.
     */
    public boolean hasCachedAdInstanceForPartner(String partner) {
        if (partner == null || partner.isEmpty()) {
            return false;
        }
        for (AdInstance adInstance : adInstanceSet) {
            if (partner.equals(adInstance.adunit.partner)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasReadyCachedAdInstanceForPartner(String partner) {
        if (partner == null || partner.isEmpty()) {
            return false;
        }
        for (AdInstance adInstance : adInstanceSet) {
            if (partner.equals(adInstance.adunit.partner) && adInstance.isReady() && isAdunitAllowed(adInstance)) {
                return true;
            }
        }
        return false;
    }

    public AdInstance pickTopAdInstance() {
        return this.pickTopAdInstance(0.0D);
    }

    /**
     * Purges expired ads, selects like the show path, and removes the winner from the cache.
     * Comparison info is attached only when this call's removal succeeded; otherwise null is
     * returned.
     */
    public AdInstance pickTopReadyAdInstance() {
        this.clearInvalidAds();
        Selection selection = selectTopReadyAdInstance(0.0D, null);
        AdInstance adInstance = selection.instance;
        if (adInstance != null && this.adInstanceSet.remove(adInstance)) {
            preparePriceComparisonInfo(adInstance, selection.comparison);
            Iterator iterator = this.mListeners.iterator();

            while(iterator.hasNext()) {
                Listener listener = (Listener)iterator.next();
                listener.onAdInstanceRemoved(this);
            }

            return adInstance;
        } else {
            return null;
        }
    }

    public AdInstance getTopReadyAdInstance() {
        return this.getTopReadyAdInstance(0.0D);
    }

    /**
     * Read-only: the instance stays cached and no comparison info is attached.
     */
    public AdInstance getTopReadyAdInstance(double minEcpm) {
        return selectTopReadyAdInstance(minEcpm, null).instance;
    }

    public AdInstance prepareTopReadyAdInstanceForShow() {
        return this.prepareTopReadyAdInstanceForShow(0.0D, null);
    }

    /**
     * Attaches comparison info but keeps the instance cached. instanceToExclude lets a caller skip
     * one it already tried.
     */
    public AdInstance prepareTopReadyAdInstanceForShow(double minEcpm, AdInstance instanceToExclude) {
        Selection selection = selectTopReadyAdInstance(minEcpm, instanceToExclude);
        AdInstance adInstance = selection.instance;
        if (adInstance != null) {
            preparePriceComparisonInfo(adInstance, selection.comparison);
        }
        return adInstance;
    }

    /**
     * Chooses among all top allowed instances regardless of readiness, then rejects the pick if
     * its configured adunit eCPM is below minEcpm. It removes the instance and notifies listeners,
     * with no debug refresh.
     */
    public AdInstance pickTopAdInstance(double minEcpm) {
        AdInstance adInstance = this.getTopAdInstance();
        if (adInstance == null) {
            return null;
        } else if (adInstance.adunit.ecpm < minEcpm) {
            return null;
        } else {
            this.adInstanceSet.remove(adInstance);
            Iterator iterator = this.mListeners.iterator();

            while(iterator.hasNext()) {
                Listener listener = (Listener)iterator.next();
                listener.onAdInstanceRemoved(this);
            }

            return adInstance;
        }
    }

    /**
     * A null instance looks up null in the map and so yields a Selection with no comparison.
     */
    private Selection createSelection(AdInstance instance, Map<AdInstance, ComparisonRecord> comparisonRecords) {
        return new Selection(instance, comparisonRecords.get(instance));
    }

    /**
     * Null is never allowed. Otherwise the quality manager decides per adunit and ad type.
     */
    public boolean isAdunitAllowed(AdInstance adInstance) {
        if (adInstance == null) return false;
        return AdQualityManager.getInstance().isAdunitAllowed(
                    adInstance.adunit, this.adType);
    }

    public boolean isDefault() {
        return "default".equals(this.slot);
    }

    /**
     * The default slot itself always reports as disabled for use as an alternate.
     */
    public boolean isDisableDefaultAsAlternate() {
        return this.adPlacement.disableDefaultAsAlternate || isDefault();
    }

    /**
     * True when the map is empty, or when every group is null or empty.
     */
    public boolean isEmptyPlacement() {
        boolean isEmpty = true;

        for (Map.Entry<String, AdInstanceGroup> entry : this.adInstanceGroupMap.entrySet()) {
            AdInstanceGroup adInstanceGroup = entry.getValue();
            if (adInstanceGroup != null && !adInstanceGroup.isEmpty()) {
                isEmpty = false;
                break;
            }
        }

        return isEmpty;
    }

    /**
     * Lazily builds a bidding group with no config and registers it under its own name. Later
     * calls return the same group.
     */
    public BidInstanceGroup getAdBidInstanceGroup() {
        if (this.adBidInstanceGroup == null) {
            this.adBidInstanceGroup = BidInstanceGroup.create(this);
            this.adInstanceGroupMap.put(this.adBidInstanceGroup.getName(), this.adBidInstanceGroup);
        }

        return this.adBidInstanceGroup;
    }

    public boolean isUseDefaultAsAlternate() {
        return !this.isDisableDefaultAsAlternate();
    }

    // 按当前排序规则重排缓存的 AdInstance
    public void resortCachedAdInstances() {
        if (this.adInstanceSet == null || this.adInstanceSet.isEmpty()) {
            LogTool.d(TAG, "resortCachedAdInstances: adInstanceSet为空, 跳过重排序");
            return;
        }

        // ConcurrentSkipListSet 自动排序 ← AdInstance 实现 Comparable接口
        // 排序依据变化后，需要重新放入 adInstanceSet，调整其中的位置
        List<AdInstance> tempList = new ArrayList<>(this.adInstanceSet);
        // 先clear，再add，达到重排作用
        this.adInstanceSet.clear();

        // Re-adding makes the skip list place each instance again by its current comparison.
        // Between clear and addAll, concurrent readers see an empty set.
        this.adInstanceSet.addAll(tempList);

        LogTool.d(TAG, "重新排序缓存AdInstance: slot=%s, count=%d", this.slot, tempList.size());
        EventBus.getDefault().post(new RefreshDebugViewMessage());
    }

    /**
     * Counterpart of addAdCacheRecord, with the same banner and manager conditions.
     */
    public void removeAdCacheRecord(String eventName) {
        if (this.adType != "banner" && this.placementManager != null) {
            this.placementManager.removeAdCacheRecord(eventName);
            return;
        }
    }

    public void removeListener(Listener listener) {
        this.mListeners.remove(listener);
    }

    /**
     * Makes the next timed check pass the interval step at once.
     */
    public void resetCacheTime() {
        this.lastCacheTime = 0L;
    }

    /**
     * No-op when unchanged, so the write and its side effects never repeat. Enabling only resets
     * the interval so the next timed check can cache; disabling clears non-showing cached ads.
     */
    public void setEnabled(boolean enabled) {
        if (this.isEnabled == enabled) {
            return;
        }
        this.isEnabled = enabled;
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putBoolean(this.getAdType() + "_" + this.getSlot(), enabled);
        editor.apply();
        if (enabled) {
            // 重置时间即可，通过checkAndCacheWithTimer完成缓存
            this.resetCacheTime();
        } else {
            this.clearCachedAds();
        }
        LogTool.i(TAG, "setPlacement:" + this.getSlot() + " of type: " + this.getAdType() + (enabled ? " enabled" : " disabled"));
        // Called for its timing side effect under the name setPlacementEnabled. The returned value
        // is not used.
        ZenApp.INSTANCE.getTimeConsumingFromTortaNixInit("setPlacementEnabled");
    }

    /**
     * Returns null for null inputs or a null or empty group map. Placements made this way get no
     * manager, so records and auto-cache checks stay off.
     */
    public static Placement create(String adType, AdPlacement adPlacement) {
        return adType != null && adPlacement != null ? (adPlacement.adunitGroup != null && !adPlacement.adunitGroup.isEmpty() ? new Placement(adType, adPlacement) : null) : null;
    }

    public static Placement create(BasePlacementManager placementManager, AdPlacement adPlacement) {
        if (placementManager == null) {
            return null;
        } else if (adPlacement == null) {
            return null;
        } else if (adPlacement.adunitGroup != null && !adPlacement.adunitGroup.isEmpty()) {
            Placement placement = new Placement(placementManager.getAdType(), adPlacement);
            placement.placementManager = placementManager;
            // Overrides the constructor's choice: first-load tracking is off when the manager
            // reports isEnabledDuringRuntime.
            placement.shouldTrackFirstLoad = !placementManager.isEnabledDuringRuntime() && placement.isEnabled;
            return placement;
        } else {
            return null;
        }
    }

    /**
     * Outside production, creates or reuses the group keyed "_DEBUG_GROUP" and calls its cache
     * directly. This skips this placement's checkpoints.
     */
    public boolean pushDebugInstance() {
        if (AdManager.isProduction()) {
            com.velsavan.ad.common.LogTool.e(TAG, "pushDebugInstance can only work in non-production mode");
            return false;
        } else {
            AdInstanceGroup adInstanceGroup = this.adInstanceGroupMap.get("_DEBUG_GROUP");
            if (adInstanceGroup == null) {
                AdunitGroup adunitGroup = AdunitGroup.createDebugGroup("_DEBUG_GROUP");
                adInstanceGroup = AdInstanceGroup.create(this, adunitGroup);
                if (adInstanceGroup == null) {
                    com.velsavan.ad.common.LogTool.e(TAG, "pushDebugInstance, create debug instanceGroup failed.");
                    return false;
                }
                this.adInstanceGroupMap.put("_DEBUG_GROUP", adInstanceGroup);
            }
            adInstanceGroup.cache();
            return true;
        }
    }

    /**
     * The flag is cleared before the work, so a failed attempt is never retried. All values are
     * seconds, and any exception only logs.
     */
    public void trackFirstLoad(AdInstance adInstance) {
        if (this.shouldTrackFirstLoad) {
            this.shouldTrackFirstLoad = false;
            try {
                ZenApp app = ZenApp.INSTANCE;
                float timeConsumingFromTortaNixInit = app.getTimeConsumingFromTortaNixInit("first_ad_loaded");
                float timeConsumingFromAdTypeManagerInit = app.getTimeConsumingFromTortaNixInit(this.getAdType() + "Manager_init", this.createdTimestamp);
                // Example: placement created at 10,000 ms and the instance started caching at
                // 12,500 ms gives 2.5 s.
                float timeConsumingFromPlacementCacheInit = (float)(adInstance.startCacheTime - this.createdTimestamp) * 0.001F;
                float timeConsumingFromStartCache = adInstance.getCacheDuration();
                (new AdTracker("first_ad_loaded"))
                        .addProperty("adType", this.getAdType())
                        .addProperty("slot", this.getSlot())
                        .addProperty("timeConsumingFromTortaNixInit", timeConsumingFromTortaNixInit)
                        .addProperty("placementCreatedFromTortaNixInit", timeConsumingFromAdTypeManagerInit)
                        .addProperty("startCacheFromPlacementCreated", timeConsumingFromPlacementCacheInit)
                        .addProperty("adLoadedFromStartCache", timeConsumingFromStartCache)
                        .setAdInstance(adInstance)
                        .setDynamicFloorInfo(adInstance.getAdInstanceGroup())
                        .setEcpmInstanceMetrics(adInstance)
                        .send();
                LogTool.d(TAG, "first_ad_loaded type:%s slot:%s \ntimeConsumingFromTortaNixInit:%.2fs \nplacementCreatedFromTortaNixInit:%.2fs \nstartCacheFromPlacementCreated:%.2fs \nadLoadedFromStartCache:%.2fs", this.getAdType(), this.getSlot(), timeConsumingFromTortaNixInit, timeConsumingFromAdTypeManagerInit, timeConsumingFromPlacementCacheInit, timeConsumingFromStartCache);
            } catch (Exception e) {
                LogTool.d(TAG, "first_ad_loaded tracking error : " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * onAdInstanceRemoved does not say which instance left, so a listener must read the placement
     * to learn the new state.
     */
    public interface Listener {
        void onAdInstanceAdded(Placement placement, AdInstance adInstance);

        void onAdInstanceRemoved(Placement placement);
    }

    /**
     * Result of one runtime price comparison, the baseline it used, and when it ran.
     * preparePriceComparisonInfo copies these onto the chosen instance.
     */
    public static final class ComparisonRecord {
        public final AdPriceComparing.Result result;
        public final double baselineEcpm;
        public final long timestampMillis;

        public ComparisonRecord(AdPriceComparing.Result result, double baselineEcpm, long timestampMillis) {
            this.result = result;
            this.baselineEcpm = baselineEcpm;
            this.timestampMillis = timestampMillis;
        }
    }

    /**
     * Keeps only the instances tied at the highest eCPM offered so far. maxEcpm starts at a
     * threshold, and an offer equal to it is kept. Example: threshold 0 with offers 2, 3, 3, 1
     * ends with the two instances at 3.
     */
    public static final class EcpmCandidates {
        public final List<AdInstance> instances = new ArrayList<>();
        public double maxEcpm;

        public EcpmCandidates(double initialThreshold) {
            this.maxEcpm = initialThreshold;
        }

        public final void offer(AdInstance instance, double ecpm) {
            if (ecpm > maxEcpm) {
                maxEcpm = ecpm;
                instances.clear();
                instances.add(instance);
                return;
            }
            if (ecpm == maxEcpm) {
                instances.add(instance);
            }
        }

        public final boolean isEmpty() {
            return instances.isEmpty();
        }

        /**
         * Returns null when nothing was kept, otherwise one tied instance chosen uniformly at
         * random.
         */
        public final AdInstance pickRandom() {
            if (instances.isEmpty()) {
                return null;
            }
            return instances.get(new Random().nextInt(instances.size()));
        }
    }

    /**
     * Pairs the chosen instance, possibly null, with the comparison record made for it, possibly
     * null.
     */
    public static final class Selection {
        public final AdInstance instance;
        public final ComparisonRecord comparison;

        public Selection(AdInstance instance, ComparisonRecord comparison) {
            this.instance = instance;
            this.comparison = comparison;
        }
    }
}
