/*
 * Runs bid auctions over this group's bidding ad instances and caches the best acceptable bid.
 * cacheWithContext filters the eligible instances, sets the shared isInBidding flag and starts a
 * first-round BidAuction. Each instance gets a BidRequestCallback, and its response is posted to
 * the ad worker handler and collected until every instance has answered or a 10-second timer
 * fires. dealWithResponses settles once per flag cycle by flipping the flag back, picks a winner,
 * notifies the losers and reports failures to the load context. A first round with no winner may
 * record per-instance failures, trigger a global fallback, or start a second round that covers
 * only instances the show-rate gate blocks.
 */
package com.velsavan.ad.model.bo;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.AdQualityManager;
import com.velsavan.ad.manager.AdShowRateManager;
import com.velsavan.ad.manager.BiddingManager;
import com.velsavan.ad.model.po.AdunitGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers itself with BiddingManager when constructed, and holds the isInBidding flag that every
 * auction it starts shares, so at most one auction per group runs at a time.
 */
public class BidInstanceGroup extends AdInstanceGroup {

    /**
     * Pairs a response with the instance that produced it, so settlement can notify each loser and
     * report a failure against the right instance.
     */
    public static class BidEntry {
        public AdInstance instance;
        public AdBidResponse response;

        public BidEntry(AdInstance instance, AdBidResponse response) {
            this.instance = instance;
            this.response = response;
        }
    }

    /**
     * One callback per instance per auction. All callbacks of an auction share the group's bidding
     * flag and carry the run they were sent in, so a late response can tell that its run is
     * already settled.
     */
    public static class BidRequestCallback implements AdBidResponseCallback {
        public AdInstance instance;
        public AtomicBoolean biddingFlag;
        public long startTime;
        public BidAuction auction;
        /**
         * Assigned by BidAuction.start after construction and compared with the auction's
         * runCount, so responses from an earlier run of the same auction are treated as late.
         */
        public int runId;

        public BidRequestCallback(AtomicBoolean biddingFlag, AdInstance instance, BidAuction auction) {
            this.biddingFlag = biddingFlag;
            this.instance = instance;
            this.auction = auction;
        }

        public void sendRequest() {
            // The timestamp is taken before the request goes out, so elapsedSeconds measures the
            // full round trip for the response log.
            startTime = Calendar.getInstance().getTimeInMillis();
            instance.bidWithResponseCallback(this);
        }

        public float elapsedSeconds() {
            return (Calendar.getInstance().getTimeInMillis() - startTime) / 1000.f;
        }

        @Override
        public void onResponse(final AdBidResponse response) {
            // Handling is posted to the ad worker handler, the same handler that runs the
            // 10-second timeout. Collection and settlement therefore run on that handler's thread,
            // which serializes access to the unsynchronized responses list.
            AdManager.getInstance().getAdWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    LogTool.e("tortanix", String.format("BidResponse: %s return in %f seconds.", response.toString(), elapsedSeconds()));
                    // A false flag means some auction in this group has already settled. A
                    // non-current runId means this run is settled or a newer run has started.
                    // Either way the response still gets notifyLoss, so the bidder is always told
                    // it lost.
                    if (biddingFlag.get() == false || !auction.isCurrent(runId)) {
                        LogTool.e("tortanix", "bidResponse come back too late, this auction is already finished.");
                        response.notifyLoss();
                        return;
                    }

                    auction.collectResponse(instance, response);
                }
            });
        }
    }

    public static class BidAuction {
        public Placement placement;
        public boolean secondRound;
        public AtomicBoolean biddingFlag;
        public List<BidEntry> responses;
        public List<AdInstance> instances;
        public BidInstanceGroup group;
        /**
         * runCount increases by one on each start. settled starts as true, so isCurrent returns
         * false for every run id until the first start.
         */
        private int runCount;
        private boolean settled = true;

        public BidAuction(Placement placement, AtomicBoolean biddingFlag, List<AdInstance> instances, BidInstanceGroup group, boolean isSecondRound) {
            this.placement = placement;
            this.biddingFlag = biddingFlag;
            this.instances = instances;
            this.group = group;
            this.secondRound = isSecondRound;
            responses = new ArrayList<BidEntry>();
        }

        public void start() {
            LogTool.e("tortanix", "Start new BidAuction: " + Calendar.getInstance().getTime() + " before responses clear: " + responses.size() + " isSecondRound: " + secondRound);
            // Drops any entries left over from an earlier run before new requests go out, because
            // the completion check in collectResponse compares the list size with the instance
            // count.
            responses.clear();
            LogTool.e("tortanix", "Start new BidAuction: " + Calendar.getInstance().getTime() + " responses cleard to: " + responses.size());
            // The run id is captured in a final local so the timer and every callback of this run
            // carry the same value. For example, a second start makes runCount 2, and responses
            // tagged 1 are then rejected.
            final int currentRun = ++runCount;
            settled = false;

            for (AdInstance instance : instances) {
                BidRequestCallback callback = new BidRequestCallback(biddingFlag, instance, this);
                callback.runId = currentRun;
                callback.sendRequest();
            }
            LogTool.e("tortanix", " cache, sent " + instances.size() + " bidding requests.");

            // After 10 seconds, settle the auction with whatever responses have arrived.
            AdManager.getInstance().getAdWorkerHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If every response already arrived, the settle call here is skipped,
                    // because this run is already settled.
                    if (isCurrent(currentRun)) {
                        dealWithResponses(responses);
                    }
                }
            }, 10000L);
        }

        private boolean isCurrent(int runId) {
            // A run is current only when it is the latest start and has not settled yet. For
            // example, with runCount 2 and settled false, runId 2 is current and runId 1 is not.
            return runId == runCount && !settled;
        }

        public void collectResponse(AdInstance instance, AdBidResponse response) {
            responses.add(new BidEntry(instance, response));
            LogTool.e("tortanix", String.format("collect bid response: %s, %d / %d", response.toString(), responses.size(), instances.size()));
            // Settles early once every instance has answered. With 3 instances, the third response
            // settles the run, and the later timer finds isCurrent false and does nothing.
            if (responses.size() == instances.size()) {
                dealWithResponses(responses);
            }
        }

        public void dealWithResponses(List<BidEntry> responses) {
            // The flag is the group's isInBidding, so this compareAndSet lets only one settlement
            // through and also releases the group for its next cache call. This is the only place
            // shown that resets the flag, so until a run settles, further cache calls are only
            // logged.
            if (biddingFlag.compareAndSet(true, false)) {
                // Marking the run settled makes isCurrent false, which turns any response that
                // arrives later into a loss.
                settled = true;
                LogTool.e("tortanix", "BidInstanceGroup, dealWithBidResponses, bidding finished. isSecondRound: " + secondRound);
                if (responses.size() == 0) {
                    LogTool.e("tortanix", "BidInstanceGroup, dealWithBidResponses, no valid responses exist.");
                    AdPlacementLoadContext ctx = group.placementLoadContext;
                    // The fallback bracket opens only in the first round, with a manual load
                    // context and no fallback already pending. The failure reports and first-round
                    // failure handling then run between beginFallback and endFallback.
                    boolean shouldFallback = !secondRound && group.hasManualLoadContext()
                            && ctx != null && !ctx.hasPendingFallback();
                    if (shouldFallback) {
                        ctx.beginFallback();
                    }
                    for (AdInstance instance : instances) {
                        reportFailure(instance, "bid_no_response");
                    }
                    // A second round that gets no responses does not lead to another round,
                    // because only the first round calls handleFirstRoundFailure.
                    if (!secondRound) {
                        group.handleFirstRoundFailure(instances);
                    }
                    if (shouldFallback && ctx != null) {
                        ctx.endFallback();
                    }
                    return;
                }

                BidEntry win = null;
                // Starting at 0 means only prices above zero can win, and an equal price never
                // replaces the current winner. For prices 2.0, 2.0 and 3.5, the first 2.0 is taken
                // and then 3.5 replaces it.
                double highestPrice = 0;

                for (BidEntry pair : responses) {
                    AdBidResponse resp = pair.response;
                    if (resp.isSuccess() == false) {
                        LogTool.e("tortanix", "BidInstanceGroup, dealWithBidResponses, skip failed response:" + resp.toString());
                        continue;
                    }
                    double price = resp.getPrice();
                    if (price <= highestPrice) {
                        continue;
                    }
                    // Re-check the price against the placement's current cacheable floor.
                    if (placement.checkEcpmCacheable(price) == false) {
                        continue;
                    }
                    LogTool.e("tortanix", "BidInstanceGroup, dealWithBidResponses, win bid" + resp.toString());
                    // highestPrice tracks only accepted bids, so a higher price that fails
                    // checkEcpmCacheable does not raise the bar for the entries after it.
                    win = pair;
                    highestPrice = price;
                }
                AdPlacementLoadContext ctx = group.placementLoadContext;
                // noWinner covers three cases: every response failed, no price was above zero, or
                // every candidate failed the cacheable check.
                boolean noWinner = win == null;
                boolean shouldFallback = noWinner && !secondRound
                        && group.hasManualLoadContext() && ctx != null && !ctx.hasPendingFallback();
                if (shouldFallback) {
                    ctx.beginFallback();
                }
                // Every entry except the winner gets notifyLoss and a failure report. The reason
                // is chosen in this order: a failed response gives bid_response_failed, no winner
                // at all gives bid_no_winner, and otherwise bid_loss.
                for (BidEntry pair : responses) {
                    AdBidResponse resp = pair.response;
                    if (pair != win) {
                        resp.notifyLoss();
                        String reason;
                        if (!resp.isSuccess()) {
                            reason = "bid_response_failed";
                        } else if (noWinner) {
                            reason = "bid_no_winner";
                        } else {
                            reason = "bid_loss";
                        }
                        reportFailure(pair.instance, reason);
                    } else {
                        // After check price, we make win bid in cache.
                        resp.makeCache();
                    }
                }
                // Failure handling runs inside the fallback bracket opened above, while success
                // handling runs after endFallback.
                if (win == null && !secondRound) {
                    group.handleFirstRoundFailure(instances);
                }
                if (shouldFallback && ctx != null) {
                    ctx.endFallback();
                }
                // Only a first-round win records per-instance success and failure in the placement
                // context.
                if (win != null && !secondRound) {
                    group.handleFirstRoundSuccess(instances, win.instance);
                }
                // Clears the list that was passed in. Both callers shown pass the auction's own
                // responses field.
                responses.clear();
            } else {
                LogTool.e("tortanix", "BidInstanceGroup, dealWithBidResponses, bidding result already dealt.");
            }
        }

        /**
         * Reports nothing unless there is an instance, a group, a load context and a manual load
         * tracker. Each failure is wrapped as a bidding-failed cache error that carries the given
         * reason.
         */
        public final void reportFailure(AdInstance instance, String reason) {
            if (instance == null || group == null) {
                return;
            }
            AdPlacementLoadContext ctx = group.placementLoadContext;
            if (ctx == null || !ctx.hasManualLoadTracker()) {
                return;
            }
            ctx.onManualLoadInstanceFailed(instance, AdError.zadCacheError(AdError.ERROR_CODE_BIDDING_FAILED, reason));
        }
    }

    private final String TAG = "tortanixBidInstanceGroup";
    /**
     * True from the moment an auction starts until dealWithResponses flips it back. BidAuction and
     * BidRequestCallback hold this same object.
     */
    private AtomicBoolean isInBidding = new AtomicBoolean(false);

    public BidInstanceGroup(Placement placement, AdunitGroup adunitGroup) {
        super(placement, adunitGroup);
        if (adunitGroup == null) {
            // With no adunit group, the group gets the fixed name shown here.
            this.name = "VirtualBiddingGroup";
        }
        BiddingManager.getInstance().registerInstanceGroup(this);
    }

    public static BidInstanceGroup create(Placement placement) {
        return create(placement, null);
    }

    public static BidInstanceGroup create(Placement placement, AdunitGroup adunitGroup) {
        return new BidInstanceGroup(placement, adunitGroup);
    }

    @Override
    public boolean isBiddingGroup() {
        return true;
    }

    private List<AdInstance> fetchBiddingInstances() {
        return fetchBiddingInstances(false);
    }

    /**
     * The common filters skip an instance whose partner is not ready, whose quality level is
     * rejected, or that is loading, showing or already cached. requireBlockedForLoad then picks
     * the round: false keeps unblocked instances and true keeps only blocked ones. With the gate
     * disabled, the second round gets none. For example, with the gate on, blocked A and unblocked
     * B, the first round gets [B] and the second gets [A].
     */
    private List<AdInstance> fetchBiddingInstances(boolean requireBlockedForLoad) {
        boolean gateEnabled = AdShowRateManager.isShowRateEnabled(adunitGroup);
        List<AdInstance> result = new ArrayList<AdInstance>();
        for (AdInstance instance : adInstanceList) {
            if (AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse(instance.adunit.partner) == false) {
                LogTool.e(TAG, "skip instance bidding because partner is not yet initialized:" + instance.adunit.partner);
                continue;
            }

            if (AdQualityManager.getInstance().isAdunitAllowed(instance.adunit, getPlacement().getAdType()) == false) {
                com.velsavan.core.LogTool.i(TAG, "skip instance bidding because qualityLevel=" + AdQualityManager.getInstance().getQualityLevel() + " rejects adunitQualityLevel=" + instance.adunit.qualityLevel + " " + instance.adunit.id);
                continue;
            }
            if (instance.isLoading() || instance.isShowing() || getPlacement().hasCachedAdInstance(instance)) {
                LogTool.e(TAG, "skip in loading || in showing || already cached ad instance during bidding: " + instance.adunit.partner + ":" + instance.adunit.id + ", isLoading:" + instance.isLoading() + ", isShowing:" + instance.isShowing() + ", hasCached:" + getPlacement().hasCachedAdInstance(instance));
                continue;
            }
            if (gateEnabled) {
                boolean blockedForLoad = AdShowRateManager.isBlockedForLoad(instance);
                if (requireBlockedForLoad && !blockedForLoad) {
                    continue;
                }
                if (!requireBlockedForLoad && blockedForLoad) {
                    com.velsavan.core.LogTool.d(TAG, "fetchBiddingInstances: skip blocked instance " + instance.adunit.id + " (first round)");
                    continue;
                }
            } else {
                if (requireBlockedForLoad) {
                    continue;
                }
            }
            result.add(instance);
        }
        return result;
    }

    /**
     * With a placement context, this records failures for fallback-eligible instances and may
     * trigger the placement's global fallback when no ad is ready. Without a context, it goes
     * straight to a second round.
     */
    private void handleFirstRoundFailure(List<AdInstance> instances) {
        if (usePlacementContext() && this.placementLoadContext != null) {
            for (AdInstance instance : instances) {
                if (!AdShowRateManager.isFallbackEligible(instance)) {
                    continue;
                }
                this.placementLoadContext.recordFailure(instance.adunit.id);
            }
            if (this.placementLoadContext.shouldTriggerFallback() && !getPlacement().hasRuntimeReadyAdOnAdThread()) {
                com.velsavan.core.LogTool.i(TAG, "handleFirstRoundFailure: trigger global fallback for bidding group.");
                getPlacement().triggerGlobalFallback(this.placementLoadContext);
            }
        }
        if (!(usePlacementContext() && this.placementLoadContext != null)) {
            tryTriggerSecondRound();
        }
    }

    /**
     * Records success for the winner and failure for every other fallback-eligible instance.
     * Ineligible instances are not recorded.
     */
    private void handleFirstRoundSuccess(List<AdInstance> instances, AdInstance winner) {
        if (!usePlacementContext() || this.placementLoadContext == null) {
            return;
        }
        for (AdInstance instance : instances) {
            if (!AdShowRateManager.isFallbackEligible(instance)) {
                continue;
            }
            if (winner != null && instance == winner) {
                this.placementLoadContext.recordSuccess(instance.adunit.id);
            } else {
                this.placementLoadContext.recordFailure(instance.adunit.id);
            }
        }
    }

    /**
     * Does nothing when the placement already has an ad ready. A fallback this method begins is
     * ended on both paths shown, before any auction starts.
     */
    private void tryTriggerSecondRound() {
        if (getPlacement().hasRuntimeReadyAdOnAdThread()) {
            com.velsavan.core.LogTool.d(TAG, "tryTriggerSecondRound: skip because placement already has ad.");
            return;
        }
        boolean startedFallback = false;
        if (hasManualLoadContext() && this.placementLoadContext != null) {
            if (!this.placementLoadContext.hasPendingFallback()) {
                this.placementLoadContext.beginFallback();
                startedFallback = true;
            }
        }
        List<AdInstance> instances = fetchBiddingInstances(true);
        if (instances.isEmpty()) {
            com.velsavan.core.LogTool.d(TAG, "tryTriggerSecondRound: no blocked instances available.");
            if (startedFallback && this.placementLoadContext != null) {
                this.placementLoadContext.endFallback();
            }
            return;
        }
        com.velsavan.core.LogTool.i(TAG, "tryTriggerSecondRound: trigger second round bidding with " + instances.size() + " blocked instances.");
        // Second-round instances are registered with the manual tracker before the auction starts,
        // the same way the first round registers its own.
        if (hasManualLoadContext()) {
            for (AdInstance instance : instances) {
                this.placementLoadContext.registerManualLoadInstance(instance);
            }
            if (startedFallback) {
                this.placementLoadContext.endFallback();
            }
        }
        // When this runs from a first-round settlement, the flag has already been reset, so this
        // compareAndSet can succeed. A second round reuses the same flag as the first round.
        if (isInBidding.compareAndSet(false, true)) {
            BidAuction auction = new BidAuction(getPlacement(), isInBidding, instances, this, true);
            auction.start();
            return;
        }
        LogTool.e(TAG, "tryTriggerSecondRound: bidding still in progress.");
        // If an auction is still running, each selected instance is reported as failed with an
        // is-loading error. The round is not queued to run later.
        if (hasManualLoadContext() && this.placementLoadContext != null) {
            for (AdInstance instance : instances) {
                this.placementLoadContext.onManualLoadInstanceFailed(instance, AdError.zadCacheError(AdError.ERROR_CODE_IS_LOADING, "bidding still in progress"));
            }
        }
    }

    @Override
    public void cache() {
        cacheWithContext(null);
    }

    @Override
    public void cacheWithContext(AdPlacementLoadContext ctx) {
        // The context is stored before any early return. Through cache() it is null.
        this.placementLoadContext = ctx;
        if (adInstanceList.isEmpty()) {
            LogTool.e(TAG, " cache failed because adInstanceArray is empty.");
            return;
        }
        List<AdInstance> instances = fetchBiddingInstances();
        // With no first-round instances, a second round starts at once when there is no placement
        // context. With a context, it starts only once that context's fallback has been triggered,
        // and otherwise nothing happens.
        if (instances.isEmpty()) {
            LogTool.e(TAG, " cache: first round has no unblocked instances, try second round directly.");
            if (usePlacementContext() && placementLoadContext.isFallbackTriggered()) {
                tryTriggerSecondRound();
                return;
            }
            if (!usePlacementContext()) {
                tryTriggerSecondRound();
                return;
            }
            return;
        }
        if (isInBidding.compareAndSet(false, true)) {
            LogTool.e(TAG, " cache, start bidding at: " + new Date());
            // Tracking and manual registration happen only after the flag is won, so a call that
            // finds bidding in progress leaves the context unchanged.
            if (usePlacementContext()) {
                for (AdInstance instance : instances) {
                    if (AdShowRateManager.isFallbackEligible(instance)) {
                        placementLoadContext.trackInstance(instance.adunit.id);
                    }
                }
            }
            if (hasManualLoadContext()) {
                for (AdInstance instance : instances) {
                    this.placementLoadContext.registerManualLoadInstance(instance);
                }
            }
            BidAuction auction = new BidAuction(getPlacement(), isInBidding, instances, this, false);
            auction.start();
        } else {
            LogTool.e(TAG, "BidInstanceGroup, cache, last bidding not finished yet. isInBidding: " + isInBidding);
        }
    }

    /**
     * Accepts only non-null instances whose adunit is marked isBidding. There is no duplicate
     * check, so adding the same instance twice lists it twice.
     */
    public boolean registerBidInstance(AdInstance instance) {
        if (instance == null || instance.adunit.isBidding == false) {
            LogTool.e(TAG, "BidInstanceGroup, registerBidInstance: failed, not a valid bidding adInstance. " + instance);
            return false;
        }
        this.adInstanceList.add(instance);
        return true;
    }

    @Override
    public void triggerShowRateFallbackLoad(AdPlacementLoadContext ctx) {
        // Starts a second round only when a context is given, show rate is enabled and no ad is
        // ready yet.
        if (ctx == null) {
            return;
        }
        if (!isShowRateEnabled()) {
            return;
        }
        if (getPlacement().hasRuntimeReadyAdOnAdThread()) {
            return;
        }
        tryTriggerSecondRound();
    }

};
