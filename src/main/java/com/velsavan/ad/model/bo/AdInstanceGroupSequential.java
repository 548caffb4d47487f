/*
 * Loads a placement's ad instances one at a time in sorted order. The next instance starts only
 * after the current one finishes, is skipped, or fails synchronously with a skippable code.
 * cacheAllInstance sorts the list, builds the manual-load candidates and starts at index 0. cache
 * then skips, stops or starts one load, and the load callbacks resume the chain through
 * cacheNextInSequential. The index field is the shared cursor: Integer.MAX_VALUE means no run has
 * started, and setting it to the list size ends a run.
 */
package com.velsavan.ad.model.bo;

import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.AdQualityManager;
import com.velsavan.ad.manager.AdShowRateManager;
import com.velsavan.ad.model.po.AdunitGroup;

import java.security.InvalidParameterException;
import java.util.Collections;
import java.util.Comparator;

public class AdInstanceGroupSequential extends AdInstanceGroup {
    private static final String tag = "tortanixAdInstanceGroupSequential ->";

    /**
     * Integer.MAX_VALUE until the first cacheAllInstance, so load callbacks that arrive before
     * that start no chain.
     */
    private int index = Integer.MAX_VALUE;
    /**
     * Set when a run begins after fallback was already triggered; in that mode only
     * show-rate-blocked instances may load.
     */
    private boolean fallbackOnlyBlocked = false;
    /**
     * Instances expected to load for a manual request, in adInstanceList order; null without a
     * manual load context. manualLoadCandidateIndex points at the next candidate whose outcome is
     * still open.
     */
    private java.util.List<AdInstance> manualLoadCandidates = null;
    private int manualLoadCandidateIndex = 0;

    /**
     * Throws InvalidParameterException unless the unit group has isSequentialCache set.
     */
    public AdInstanceGroupSequential(Placement placement, AdunitGroup adunitGroup) {
        super(placement, adunitGroup);

        if (!adunitGroup.isSequentialCache) {
            throw new InvalidParameterException(
                    "adunitGroup.isSequentialCache must be true for initializing AdInstanceGroupSequential");
        }
    }

    /**
     * Each skip case reports a manual outcome and moves on, placement-level failures end the whole
     * run, and otherwise a load starts and the chain waits for its callback.
     */
    private void cache(int index) {
        // Past the end nothing is left to load, so every pending manual candidate is reported as
        // failed.
        if (adInstanceList.size() <= index) {
            LogTool.e(tag, "cache index out of range.");
            failRemainingManualCandidates();
            return;
        }

        AdInstance adInstance = adInstanceList.get(index);
        com.velsavan.core.LogTool.i(tag, "    cache index : " + index + ", " + adInstance.adunit.partner + ", " + adInstance.adunit.id);

        boolean showRateEnabled = isShowRateEnabled();
        boolean fallbackContext = usePlacementContext();
        hasManualLoadContext();
        boolean blockedByShowRate = showRateEnabled && AdShowRateManager.isBlockedForLoad(adInstance);

        // In fallback-only mode an unblocked instance is reported as failed and skipped.
        if (fallbackOnlyBlocked && !blockedByShowRate) {
            consumeManualCandidateAsFailure(adInstance, AdError.zadCacheError(AdError.ERROR_CODE_LOAD_FAILED, "manual load skipped (fallback only)"));
            cacheNextInSequential();
            return;
        }

        // A show-rate-blocked instance may load only while fallback is triggered; otherwise it is
        // skipped with ERROR_CODE_SHOWRATE_BLOCKED. The two values computed next feed only the log
        // line.
        if (blockedByShowRate && !(fallbackContext && placementLoadContext.isFallbackTriggered())) {
            boolean fired = fallbackContext && placementLoadContext.isFallbackTriggered();
            boolean hasReady = getPlacement().hasRuntimeReadyAdOnAdThread();
            com.velsavan.core.LogTool.d(tag, "cache: skip blocked instance " + adInstance.adunit.id
                    + " (fallbackTriggered=" + fired + ", hasRuntimeReadyAd=" + hasReady + ")");
            consumeManualCandidateAsFailure(adInstance, AdError.zadCacheError(AdError.ERROR_CODE_SHOWRATE_BLOCKED, "blocked by show rate control"));
            cacheNextInSequential();
            return;
        }

        // If the placement refuses caching, no later instance is tried: index jumps to the list
        // size so cacheNextInSequential does nothing, and all remaining candidates fail.
        if (!getPlacement().checkAdInstanceCacheable(adInstance)) {
            com.velsavan.core.LogTool.e(tag, "check ad instance cacheable in placement: %s failed.", getPlacement().getSlot());
            this.index = adInstanceList.size();
            consumeManualCandidateAsFailure(adInstance, AdError.zadCacheError(AdError.ERROR_CODE_LOAD_FAILED, "placement not cacheable"));
            failRemainingManualCandidates();
            return;
        }

        // An instance that is already cached counts as a manual success without a new load.
        if (getPlacement().hasCachedAdInstance(adInstance)) {
            com.velsavan.core.LogTool.i(tag, "adInstance %s:%s already loaded, skip this and proceed on the chain.",
                    adInstance.adunit.partner, adInstance.adunit.id);
            consumeManualCandidateAsSuccess(adInstance);
            cacheNextInSequential();
            return;
        }

        // 同 partner ready 缓存存在时跳过
        if (getPlacement().hasReadyCachedAdInstanceForPartner(adInstance.adunit.partner)) {
            com.velsavan.core.LogTool.d("tortanix", "Skip %s - partner %s already has cached instance",
                    adInstance.adunit.id, adInstance.adunit.partner);
            consumeManualCandidateAsFailure(adInstance, AdError.zadCacheError(AdError.ERROR_CODE_LOAD_FAILED, "partner already has cached instance"));
            cacheNextInSequential();
            return;
        }

        if (hasManualLoadContext()) {
            placementLoadContext.registerManualLoadInstance(adInstance);
        }

        // Fallback tracking covers only eligible, unblocked instances, and is undone below if the
        // load fails synchronously.
        if (fallbackContext && isFallbackEligible(adInstance) && !blockedByShowRate) {
            placementLoadContext.trackInstance(adInstance.adunit.id);
        }

        // Moves the candidate pointer past this instance before loading, so skip bookkeeping for
        // later instances compares against the next candidate.
        if (manualLoadCandidates != null
                && manualLoadCandidateIndex < manualLoadCandidates.size()
                && manualLoadCandidates.get(manualLoadCandidateIndex) == adInstance) {
            manualLoadCandidateIndex++;
        }

        // A null result means an asynchronous load began; the chain resumes from onAdLoadSucceed
        // or onAdLoadFailed.
        AdError adError = adInstance.checkAndCache();
        if (adError == null) {
            // waiting for load callback
            return;
        }

        notifyForSyncError(adunitGroup, placementLoadContext, adInstance, adError);

        if (fallbackContext && isFallbackEligible(adInstance) && !blockedByShowRate) {
            placementLoadContext.untrackInstance(adInstance.adunit.id);
        }

        // These four codes concern only this instance, so the next one is tried; any other code
        // ends the run. Example: ERROR_CODE_OVER_LIMITATION (3) moves on, while
        // ERROR_CODE_IS_LOADING (0) sets index to the list size and fails the remaining
        // candidates.
        if (adError.getErrorCode() == AdError.ERROR_CODE_IS_PARTNER_BLOCKED
                || adError.getErrorCode() == AdError.ERROR_CODE_OVER_LIMITATION
                || adError.getErrorCode() == AdError.ERROR_CODE_SHOWRATE_BLOCKED
                || adError.getErrorCode() == AdError.ERROR_CODE_QUALITY_FILTERED) {
            com.velsavan.core.LogTool.i(tag, adError.getErrorMessage());
            cacheNextInSequential();
        } else {
            //获取到未知错误，应该停止针对此广告的所有load
            com.velsavan.core.LogTool.i(tag, adError.getErrorMessage());
            this.index = adInstanceList.size();
            failRemainingManualCandidates();
        }
    }

    /**
     * Nothing happens before the first run, or after index was pushed to the list size, because
     * size plus one is out of range. Skips inside cache call back here, so a run of skipped
     * instances nests one call per instance, and each level flushes the placement's cache queue on
     * the way out.
     */
    private void cacheNextInSequential() {
        if (index == Integer.MAX_VALUE) {
            return;
        }
        index++;
        if (index < adInstanceList.size()) {
            cache(index);
            Placement placement = getPlacement();
            if (placement != null && placement.getPlacementManager() != null) {
                placement.getPlacementManager().flushCacheQueueForPlacement(placement.getSlot());
            }
        }
    }

    /**
     * Reports only when the instance is the exact object at the pointer, so skipped instances that
     * were left out of the candidate list report nothing; returns whether a candidate was
     * consumed.
     */
    private boolean consumeManualCandidateAsFailure(AdInstance adInstance, AdError error) {
        if (!hasManualLoadContext() || manualLoadCandidates == null) {
            return false;
        }
        if (manualLoadCandidateIndex >= manualLoadCandidates.size()) {
            return false;
        }
        AdInstance candidate = manualLoadCandidates.get(manualLoadCandidateIndex);
        if (candidate != adInstance) {
            return false;
        }
        placementLoadContext.onManualLoadInstanceFailed(adInstance, error);
        manualLoadCandidateIndex++;
        return true;
    }

    /**
     * Same matching rule as the failure variant, but reports success.
     */
    private boolean consumeManualCandidateAsSuccess(AdInstance adInstance) {
        if (!hasManualLoadContext() || manualLoadCandidates == null) {
            return false;
        }
        if (manualLoadCandidateIndex >= manualLoadCandidates.size()) {
            return false;
        }
        AdInstance candidate = manualLoadCandidates.get(manualLoadCandidateIndex);
        if (candidate != adInstance) {
            return false;
        }
        placementLoadContext.onManualLoadInstanceSuccess(adInstance);
        manualLoadCandidateIndex++;
        return true;
    }

    /**
     * Fails every candidate from the pointer onward, skipping nulls, then parks the pointer at the
     * end so no candidate is reported twice.
     */
    private void failRemainingManualCandidates() {
        if (!hasManualLoadContext() || manualLoadCandidates == null) {
            return;
        }
        int start = manualLoadCandidateIndex;
        for (int i = start; i < manualLoadCandidates.size(); i++) {
            AdInstance candidate = manualLoadCandidates.get(i);
            if (candidate == null) {
                continue;
            }
            placementLoadContext.onManualLoadInstanceFailed(candidate, AdError.zadCacheError(AdError.ERROR_CODE_LOAD_FAILED, "Manual load aborted"));
        }
        manualLoadCandidateIndex = manualLoadCandidates.size();
    }

    /**
     * True if any instance in the group is loading, not only the one at index.
     */
    private boolean isLoading(){
        for (AdInstance adInstance : adInstanceList) {
            if (adInstance.isLoading()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses to start while any instance is still loading.
     */
    @Override
    public void cacheAllInstance() {
        if (isLoading()) {
            LogTool.e(tag, "AdInstanceGroupSequential " + getPlacement().getAdType() + "-" +getPlacement().getSlot() +" cache failed... because last cache is in loading.");
            return;
        }

        boolean fallbackContext = usePlacementContext();
        fallbackOnlyBlocked = fallbackContext && placementLoadContext.isFallbackTriggered();
        boolean showRateEnabled = AdShowRateManager.isShowRateEnabled(adunitGroup);
        // With show rate on, unblocked instances sort before blocked ones and ties keep the
        // natural AdInstance order, so blocked ones are reached last.
        if (showRateEnabled) {
            Collections.sort(adInstanceList, new Comparator<AdInstance>() {
                @Override
                public int compare(AdInstance a, AdInstance b) {
                    boolean blockedA = AdShowRateManager.isBlockedForLoad(a);
                    boolean blockedB = AdShowRateManager.isBlockedForLoad(b);
                    if (blockedA != blockedB) {
                        return blockedA ? 1 : -1;
                    }
                    return a.compareTo(b);
                }
            });
        } else {
            Collections.sort(adInstanceList);
        }

        // Candidates pass the same skip checks as cache, and backups and adunits that
        // AdQualityManager disallows are also removed, so the list follows the order in which
        // cache visits instances.
        if (hasManualLoadContext()) {
            manualLoadCandidates = new java.util.ArrayList<>();
            manualLoadCandidateIndex = 0;
            for (AdInstance candidate : adInstanceList) {
                if (candidate == null) continue;
                if (candidate.isBackup()) continue;
                // 质量过滤：被禁用的 adunit 不加入载入列表
                if (!AdQualityManager.getInstance().isAdunitAllowed(candidate.adunit, getPlacement().getAdType())) continue;
                boolean blockedByShowRate = showRateEnabled && AdShowRateManager.isBlockedForLoad(candidate);
                if (fallbackOnlyBlocked && !blockedByShowRate) continue;
                if (blockedByShowRate && !(fallbackContext && placementLoadContext.isFallbackTriggered())) continue;
                if (!getPlacement().checkAdInstanceCacheable(candidate)) continue;
                if (getPlacement().hasCachedAdInstance(candidate)) continue;
                if (getPlacement().hasReadyCachedAdInstanceForPartner(candidate.adunit.partner)) continue;
                placementLoadContext.registerManualLoadInstance(candidate);
                manualLoadCandidates.add(candidate);
            }
        } else {
            manualLoadCandidates = null;
            manualLoadCandidateIndex = 0;
        }

        index = 0;
        cache(index);
    }

    @Override
    public String getDebugTitle() {
        // Before any run the index shows Integer.MAX_VALUE; after a stopped run it shows the list
        // size or more.
        return String.format("%s - isLoading: %s index: %d", super.getDebugTitle(), String.valueOf(isLoading()), index);
    }

    /**
     * The parent handles the outcome first, then the next instance is loaded.
     */
    @Override
    public void onAdLoadFailed(AdInstance adInstance, AdError adError) {
        super.onAdLoadFailed(adInstance, adError);
        cacheNextInSequential();
    }

    @Override
    public void onAdLoadSucceed(AdInstance adInstance) {
        super.onAdLoadSucceed(adInstance);
        cacheNextInSequential();
    }

    /**
     * Starts a fallback run only when show rate is enabled, no runtime-ready ad exists, and no
     * chain or load is in progress. With a manual load tracker, beginFallback is matched by
     * endFallback on every path after it, including after cacheAllInstance returns.
     */
    @Override
    public void triggerShowRateFallbackLoad(AdPlacementLoadContext loadContext) {
        if (loadContext == null || !isShowRateEnabled()) {
            return;
        }
        if (getPlacement().hasRuntimeReadyAdOnAdThread()) {
            return;
        }
        if (loadContext.hasManualLoadTracker()) {
            loadContext.beginFallback();
        }
        // An index inside the list means a run is still moving, so no new run starts.
        if (index != Integer.MAX_VALUE && index < adInstanceList.size()) {
            if (loadContext.hasManualLoadTracker()) {
                loadContext.endFallback();
            }
            return;
        }
        if (isLoading()) {
            if (loadContext.hasManualLoadTracker()) {
                loadContext.endFallback();
            }
            return;
        }
        cacheAllInstance();
        if (loadContext.hasManualLoadTracker()) {
            loadContext.endFallback();
        }
    }

    @Override
    public boolean isSequentialGroup() {
        return true;
    }
}
