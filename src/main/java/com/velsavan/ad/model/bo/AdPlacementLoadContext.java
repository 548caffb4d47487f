/*
 * Tracks one on-demand load session for a placement, keyed by a random session id, and keeps
 * thread-safe counters that callers read to decide when to fall back. Fingerprints enter through
 * trackInstance and leave through untrackInstance, and recordSuccess/recordFailure only count
 * fingerprints that are currently tracked. shouldTriggerFallback compares failures with tracked
 * instances, and tryMarkFallbackTriggered lets exactly one caller claim the fallback. A separate
 * manual-load path becomes active only after setManualLoadTracker. It dedupes instances by partner
 * and ad unit id, reports starts and failures to the tracker, and reports only the first success.
 * beginFallback/endFallback hold completion back while fallbacks are pending.
 */
package com.velsavan.ad.model.bo;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 广告位加载上下文，用于记录参与某次广告按需加载的实例集合及其关联信息。
 */
public class AdPlacementLoadContext {

    /**
     * Only trackInstance writes to instanceLoadSessionMap, and it always writes this id, so the
     * equality check in recordSuccess/recordFailure amounts to "this fingerprint is currently
     * tracked".
     */
    private final String sessionId = UUID.randomUUID().toString();

    private final List<AdInstanceGroup> participatingGroups = new CopyOnWriteArrayList<>();
    private final Set<AdInstanceGroup> blockedGroups =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Grows only through addDeclaredUnblockedCount and is independent of trackedUnblockedCount,
     * which follows trackInstance/untrackInstance.
     */
    private final AtomicInteger declaredUnblockedCount = new AtomicInteger(0);
    private final AtomicInteger trackedUnblockedCount = new AtomicInteger(0);
    private final AtomicInteger eligibleInstanceCount = new AtomicInteger(0);
    private final AtomicInteger ignoredLoadableCount = new AtomicInteger(0);
    private final AtomicInteger successCount = new AtomicInteger(0);
    private final AtomicInteger failureCount = new AtomicInteger(0);

    private final AtomicBoolean fallbackTriggered = new AtomicBoolean(false);

    /**
     * Maps fingerprint to sessionId; its size moves in step with trackedUnblockedCount.
     */
    private final ConcurrentHashMap<String, String> instanceLoadSessionMap = new ConcurrentHashMap<>();
    private final Set<String> fallbackTrackedGroupKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Manual-load state below is touched only when a tracker is set; manualLoadInstanceIds holds
     * "partner_adunitId" keys so each instance counts once while in flight.
     */
    private final AtomicInteger manualLoadStartCount = new AtomicInteger(0);
    private final AtomicBoolean manualLoadStarted = new AtomicBoolean(false);
    private final AtomicBoolean manualLoadCompleted = new AtomicBoolean(false);
    private final AtomicInteger pendingFallback = new AtomicInteger(0);
    private final Set<String> manualLoadInstanceIds = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final AtomicInteger manualLoadInFlight = new AtomicInteger(0);

    private volatile ManualLoadTrackerInterface manualLoadTracker;

    /**
     * Only positive deltas are applied, so the counter never decreases here; e.g. count 3 with
     * delta -2 returns 3 unchanged.
     */
    public int addDeclaredUnblockedCount(int delta) {
        if (delta <= 0) {
            return declaredUnblockedCount.get();
        }

        return declaredUnblockedCount.addAndGet(delta);
    }

    public int addEligibleCount(int delta) {
        if (delta <= 0) {
            return eligibleInstanceCount.get();
        }

        return eligibleInstanceCount.addAndGet(delta);
    }

    public int addIgnoredLoadableCount(int delta) {
        if (delta <= 0) {
            return ignoredLoadableCount.get();
        }

        return ignoredLoadableCount.addAndGet(delta);
    }

    public void addParticipatingGroup(AdInstanceGroup group) {
        if (group != null) {
            participatingGroups.add(group);
        }
    }

    public void beginFallback() {
        pendingFallback.incrementAndGet();
    }

    /**
     * The CAS loop clamps at zero, so an unmatched end cannot go negative. The tracker is told
     * whenever the result is 0, including repeat calls at 0. For example, pending 1 becomes 0 and
     * notifies, and pending 0 stays 0 and notifies again.
     */
    public void endFallback() {
        int next;
        while (true) {
            int current = pendingFallback.get();
            if (current <= 0) {
                next = 0;
            } else {
                next = current - 1;
            }

            if (pendingFallback.compareAndSet(current, next)) {
                break;
            }
        }

        if (next == 0 && manualLoadTracker != null) {
            manualLoadTracker.onFallbackEnd();
        }
    }

    public int getDeclaredUnblockedCount() {
        return declaredUnblockedCount.get();
    }

    public int getEligibleCount() {
        return eligibleInstanceCount.get();
    }

    public int getFailureCount() {
        return failureCount.get();
    }

    public int getIgnoredLoadableCount() {
        return ignoredLoadableCount.get();
    }

    public int getManualLoadInFlight() {
        return manualLoadInFlight.get();
    }

    public int getManualLoadStartCount() {
        return manualLoadStartCount.get();
    }

    public ManualLoadTrackerInterface getManualLoadTracker() {
        return manualLoadTracker;
    }

    public List<AdInstanceGroup> getParticipatingGroups() {
        return participatingGroups;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getSuccessCount() {
        return successCount.get();
    }

    public int getTrackedUnblockedCount() {
        return trackedUnblockedCount.get();
    }

    public boolean hasManualLoadTracker() {
        return manualLoadTracker != null;
    }

    public boolean hasPendingFallback() {
        return pendingFallback.get() > 0;
    }

    public boolean isFallbackTriggered() {
        return fallbackTriggered.get();
    }

    public boolean isParticipating(AdInstanceGroup group) {
        return participatingGroups.contains(group);
    }

    /**
     * True only on the first call for a given non-null placement, so callers can report a fallback
     * once per placement.
     */
    public boolean markFallbackTracked(String placement) {
        return placement != null && fallbackTrackedGroupKeys.add(placement);
    }

    public void markGroupBlocked(AdInstanceGroup group) {
        if (group != null) {
            blockedGroups.add(group);
        }
    }

    public void notifyManualLoadFailed(AdInstance loadedInstance, AdError error) {
        onManualLoadInstanceFailed(loadedInstance, error);
    }

    /**
     * Acts only on an instance whose key is still registered; removing the key first makes a
     * second report for the same instance a no-op. Every such failure is forwarded to the tracker.
     * Completion is marked only when nothing is left in flight and no fallback is pending.
     */
    public void onManualLoadInstanceFailed(AdInstance loadedInstance, AdError error) {
        if (manualLoadTracker == null || loadedInstance == null || loadedInstance.adunit == null) {
            return;
        }

        String manualKey = getManualLoadKey(loadedInstance);
        if (manualKey == null || manualKey.isEmpty()) {
            return;
        }

        if (!manualLoadInstanceIds.remove(manualKey)) {
            return;
        }

        int remaining = manualLoadInFlight.decrementAndGet();
        loadedInstance.clearManualLoadState();
        manualLoadTracker.onInstanceLoadFailed(loadedInstance, error);
        if (remaining <= 0 && !hasPendingFallback()) {
            manualLoadCompleted.compareAndSet(false, true);
        }
    }

    /**
     * The completed flag is flipped by compare-and-set, so only the first success reaches the
     * tracker. Later successes still free their key and decrement the in-flight count, and nothing
     * in this class resets the flag.
     */
    public void onManualLoadInstanceSuccess(AdInstance loadedInstance) {
        if (manualLoadTracker == null || loadedInstance == null || loadedInstance.adunit == null) {
            return;
        }

        String manualKey = getManualLoadKey(loadedInstance);
        if (manualKey == null || manualKey.isEmpty()) {
            return;
        }

        if (!manualLoadInstanceIds.remove(manualKey)) {
            return;
        }

        manualLoadInFlight.decrementAndGet();
        loadedInstance.clearManualLoadState();
        if (manualLoadCompleted.compareAndSet(false, true)) {
            manualLoadTracker.onInstanceLoadSucceed(loadedInstance);
        }
    }

    /**
     * Returns false and counts nothing for null or untracked fingerprints, so stray callbacks do
     * not inflate the failures that shouldTriggerFallback compares.
     */
    public boolean recordFailure(String fingerprint) {
        if (fingerprint == null) {
            return false;
        }

        String sessionValue = instanceLoadSessionMap.get(fingerprint);
        if (!sessionId.equals(sessionValue)) {
            return false;
        }

        failureCount.incrementAndGet();
        return true;
    }

    public boolean recordSuccess(String fingerprint) {
        if (fingerprint == null) {
            return false;
        }

        String sessionValue = instanceLoadSessionMap.get(fingerprint);
        if (!sessionId.equals(sessionValue)) {
            return false;
        }

        successCount.incrementAndGet();
        return true;
    }

    /**
     * Requires setManualLoadTracker to have been called first. A duplicate key returns early, so
     * the in-flight and start counts and the tracker's start callback fire once per instance.
     */
    public void registerManualLoadInstance(AdInstance instance) {
        if (manualLoadTracker == null || instance == null || instance.adunit == null) {
            return;
        }

        String manualKey = getManualLoadKey(instance);
        if (manualKey == null || manualKey.isEmpty()) {
            return;
        }

        if (!manualLoadInstanceIds.add(manualKey)) {
            return;
        }

        manualLoadInFlight.incrementAndGet();
        manualLoadStartCount.incrementAndGet();
        instance.markManualLoad();
        manualLoadTracker.onInstanceStartLoading();
    }

    /**
     * Links the tracker back to this context so it can query counters; passing null turns the
     * manual-load methods into no-ops.
     */
    public void setManualLoadTracker(ManualLoadTrackerInterface manualLoadTracker) {
        this.manualLoadTracker = manualLoadTracker;
        if (manualLoadTracker != null) {
            manualLoadTracker.setContext(this);
        }
    }

    /**
     * Example: 3 tracked and 3 failures with no prior trigger gives true, while 0 tracked always
     * gives false. The check is not atomic, so callers still use tryMarkFallbackTriggered to claim
     * the trigger once.
     */
    public boolean shouldTriggerFallback() {
        int tracked = trackedUnblockedCount.get();
        return tracked > 0
                && failureCount.get() >= tracked
                && !fallbackTriggered.get();
    }

    /**
     * Does nothing without a tracker; the flag is set once and never cleared here.
     */
    public void startManualLoad() {
        if (manualLoadTracker == null) {
            return;
        }

        manualLoadStarted.compareAndSet(false, true);
    }

    /**
     * putIfAbsent makes repeats harmless: the tracked count rises only on the first insert of a
     * fingerprint.
     */
    public void trackInstance(String fingerprint) {
        if (fingerprint == null) {
            return;
        }

        String previous = instanceLoadSessionMap.putIfAbsent(fingerprint, sessionId);
        if (previous == null) {
            trackedUnblockedCount.incrementAndGet();
        }
    }

    public boolean tryMarkFallbackTriggered() {
        return fallbackTriggered.compareAndSet(false, true);
    }

    /**
     * Decrements only if the fingerprint was present, keeping trackedUnblockedCount equal to the
     * map size.
     */
    public void untrackInstance(String fingerprint) {
        if (fingerprint == null) {
            return;
        }

        String removed = instanceLoadSessionMap.remove(fingerprint);
        if (removed != null) {
            trackedUnblockedCount.decrementAndGet();
        }
    }

    /**
     * Builds the key as partner + "_" + id, e.g. partner "p" and id "42" give "p_42". An empty
     * partner gives just "42", and an empty or null id gives null, which makes the callers return
     * early.
     */
    private String getManualLoadKey(AdInstance instance) {
        if (instance == null || instance.adunit == null) {
            return null;
        }

        String partner = instance.adunit.partner;
        String adunitId = instance.adunit.id;
        if (adunitId == null || adunitId.isEmpty()) {
            return null;
        }

        if (partner == null || partner.isEmpty()) {
            return adunitId;
        }

        return partner + "_" + adunitId;
    }
}
