/*
 * Runs server-to-server auctions for a placement's ad units: each load cycle collects a bidder
 * token from every loadable instance, sends one bid request to a unified auction endpoint, and
 * loads the winning instance with the returned payload. A cycle is guarded by isInBidding and
 * tagged with a number from loadToken. TokenRoundCallback and BidResponseCallback check that tag
 * through isActiveToken and report back through handleRoundFailure, dispatchWinner and
 * finishBidCycle. With show-rate control on, a first round bids only unblocked instances, and a
 * fallback round bids only blocked ones.
 */
package com.velsavan.ad.model.bo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.manager.AdCacheLimitation;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.manager.AdQualityManager;
import com.velsavan.ad.manager.AdShowRateManager;
import com.velsavan.ad.manager.UnifiedS2SBidClient;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.model.protocol.S2SBidPayloadConsumer;
import com.velsavan.ad.model.protocol.S2SBidTokenProvider;
import com.velsavan.core.ZenApp;
import com.velsavan.core.config.ServerInfo;
import com.velsavan.tracking.manager.TKManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class UnifiedS2SBidGroup extends AdInstanceGroup {

    private static final String TAG = "zensdkUnifiedS2SBidGroup";
    private static final String AUCTION_PATH = "/api4/ad_bid/auction";
    private static final String CONFIG_ENDPOINT = "unifiedS2SEndpoint";
    private static final String CONFIG_TMAX_MS = "unifiedS2STmaxMs";
    private static final String CONFIG_TOKEN_TIMEOUT_MS = "unifiedS2STokenTimeoutMs";
    private static final String CONFIG_HTTP_TIMEOUT_MS = "unifiedS2SHttpTimeoutMs";
    private static final String CONFIG_EXPIRES_BUFFER_SEC = "unifiedS2SExpiresAtBufferSec";

    /**
     * Defaults used when no partner of the group supplies the matching extraParams key through
     * configValue.
     */
    static final long DEFAULT_TMAX_MS = 30_000L;
    static final long DEFAULT_TOKEN_TIMEOUT_MS = 15_000L;
    static final long DEFAULT_HTTP_TIMEOUT_MS = 40_000L;
    static final double DEFAULT_EXPIRES_BUFFER_SEC = 60D;
    static final String DEFAULT_PRODUCTION_ENDPOINT = "";
    static final String DEFAULT_BETA_ENDPOINT =
            "http://sdk-agent-ads-beta.example:80" + AUCTION_PATH;
    /**
     * Returned when no advertising ID is available or reading it throws; its -1 values differ from
     * the 0 and 1 that fromAdvertisingId produces.
     */
    private static final DevicePrivacyInfo EMPTY_DEVICE_PRIVACY_INFO =
            new DevicePrivacyInfo("", -1, -1);
    /**
     * Static and volatile so a provider set through setDevicePrivacyProviderForTest is seen by
     * every group on any thread; buildDeviceInfo reads it for each request.
     */
    private static volatile DevicePrivacyProvider devicePrivacyProvider =
            new DefaultDevicePrivacyProvider();

    /**
     * True from cacheWithContext or triggerShowRateFallbackLoad until finishBidCycle;
     * compareAndSet on it lets only one cycle run at a time, and further cacheWithContext calls
     * during a cycle return at once.
     */
    private final AtomicBoolean isInBidding = new AtomicBoolean(false);

    /**
     * Incremented once per cycle, so the first cycle gets 1; callbacks carry this number and are
     * ignored once bidding has ended or activeLoadToken holds another one.
     */
    private final AtomicLong loadToken = new AtomicLong(0L);

    /**
     * The per-cycle state below is set by beginBidCycle and cleared by finishBidCycle, which
     * leaves activeLoadToken at 0.
     */
    private AdPlacementLoadContext activeLoadContext;
    private long activeLoadToken;
    private AdInstance activeWinnerInstance;
    private boolean activeWinnerFromFallback;
    private boolean fallbackRoundRequested;
    private boolean activeRoundIncludingBlocked;
    private boolean showRateOutcomeReported;

    public UnifiedS2SBidGroup(Placement placement, AdunitGroup adunitGroup) {
        super(placement, adunitGroup, false);
        initUnifiedInstances(placement, adunitGroup);
    }

    /**
     * Pins the cycle's load context in both activeLoadContext and the inherited
     * placementLoadContext, and clears the winner, fallback and show-rate flags left by an earlier
     * cycle.
     */
    private void beginBidCycle(AdPlacementLoadContext context,
                               long token,
                               boolean includingBlocked) {
        AdPlacementLoadContext activeContext = context;
        placementLoadContext = activeContext;
        activeLoadContext = activeContext;
        activeLoadToken = token;
        activeWinnerInstance = null;
        activeWinnerFromFallback = false;
        fallbackRoundRequested = false;
        activeRoundIncludingBlocked = includingBlocked;
        showRateOutcomeReported = false;
    }

    /**
     * With no Context the App is returned with its fields unset; otherwise bundle, label and app
     * version are filled.
     */
    private UnifiedS2SBidRequest.App buildAppInfo() {
        UnifiedS2SBidRequest.App app = new UnifiedS2SBidRequest.App();
        Context context = AdManager.getInstance().getContext();
        if (context == null) {
            return app;
        }

        app.bundle = context.getPackageName();
        app.name = getAppName(context);
        app.version = ZenApp.INSTANCE.getAppVersion();
        return app;
    }

    private UnifiedS2SBidRequest.Device buildDeviceInfo() {
        UnifiedS2SBidRequest.Device device = new UnifiedS2SBidRequest.Device();
        Context context = AdManager.getInstance().getContext();

        device.os = "Android";
        device.osv = Build.VERSION.RELEASE;
        device.make = Build.MANUFACTURER;
        device.model = Build.MODEL;
        device.language = Locale.getDefault().toLanguageTag();

        if (context != null) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            device.w = displayMetrics.widthPixels;
            device.h = displayMetrics.heightPixels;

            int smallestScreenWidthDp = context.getResources()
                    .getConfiguration().smallestScreenWidthDp;
            // Screens whose smallest width is 600dp or more are sent as 5, narrower ones as 4.
            device.deviceType = smallestScreenWidthDp >= 600 ? 5 : 4;
        }

        // The provider is called even when context is null, so a custom provider receives null in
        // that case.
        DevicePrivacyInfo privacyInfo =
                devicePrivacyProvider.getDevicePrivacyInfo(context);
        device.ifa = privacyInfo.ifa;
        device.lmt = privacyInfo.lmt;
        device.dnt = privacyInfo.dnt;
        return device;
    }

    /**
     * A Number is converted directly; anything else is parsed from its string form, and a failed
     * parse or a missing key gives defaultValue.
     */
    private double configDouble(String key, double defaultValue) {
        Object value = configValue(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value != null) {
            try {
                return Double.parseDouble(String.valueOf(value));
            } catch (Exception ignored) {
                // ingore invalid config value.
            }
        }
        return defaultValue;
    }

    /**
     * Package-visible for TokenRoundCallback. A Number is truncated, so 1500.7 becomes 1500, but
     * the string "1500.7" fails Long.parseLong and yields defaultValue.
     */
    final long configLong(String key, long defaultValue) {
        Object value = configValue(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(String.valueOf(value));
            } catch (Exception ignored) {
                // ingore invalid config value.
            }
        }
        return defaultValue;
    }

    private String configString(String key, String defaultValue) {
        Object value = configValue(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * Scans the group's ad units in order and returns the value from the first one whose partner's
     * extraParams holds the key, so when two partners set the same key the earlier ad unit wins.
     * Null if the group has no ad units or no partner sets the key.
     */
    private Object configValue(String key) {
        if (adunitGroup == null || adunitGroup.adunits == null) {
            return null;
        }

        for (Adunit adunit : adunitGroup.adunits) {
            AdPartner partner = findPartner(adunit.partner);
            if (partner != null && partner.extraParams != null &&
                    partner.extraParams.containsKey(key)) {
                return partner.extraParams.get(key);
            }
        }
        return null;
    }

    public static UnifiedS2SBidGroup create(Placement placement, AdunitGroup adunitGroup) {
        return new UnifiedS2SBidGroup(placement, adunitGroup);
    }

    /**
     * While a cycle runs, the context pinned at its start is used, so the cycle keeps reporting to
     * the context it began with even if placementLoadContext changes; otherwise the shared field
     * is used.
     */
    private AdPlacementLoadContext currentLoadContext() {
        return isInBidding.get() ? activeLoadContext : placementLoadContext;
    }

    /**
     * Runs the shared failure handling and wraps its result for dispatchWinner; fallbackStarted
     * tells BidResponseCallback whether to leave the cycle open.
     */
    private DispatchResult failDispatch(
            List<AdInstance> candidates,
            String reason,
            boolean fallbackRound,
            long token) {
        boolean fallbackStarted =
                handleRoundFailure(candidates, reason, fallbackRound, token);
        return DispatchResult.failed(reason, fallbackStarted);
    }

    /**
     * Selects the loadable instances for one round. Without show-rate control, the first round
     * takes them all and the fallback round (includingBlocked true) takes none. With it, the first
     * round takes only instances not blocked for load and the fallback round only blocked ones, so
     * the two rounds never bid the same instance.
     */
    private List<AdInstance> fetchUnifiedCandidates(boolean includingBlocked) {
        final List<AdInstance> result = new ArrayList<>();
        boolean showRateEnabled = AdShowRateManager.isShowRateEnabled(adunitGroup);
        for (AdInstance inst : adInstanceList) {
            if (!isBaseCandidateLoadable(inst)) {
                continue;
            }
            if (!showRateEnabled) {
                if (!includingBlocked) {
                    result.add(inst);
                }
                continue;
            }
            boolean blockedForLoad = AdShowRateManager.isBlockedForLoad(inst);
            if ((!includingBlocked && blockedForLoad)
                    || (includingBlocked && !blockedForLoad)) {
                continue;
            }
            result.add(inst);
        }
        return result;
    }

    /**
     * Returns the first partner with exactly that name from the global configuration list,
     * skipping null entries.
     */
    private AdPartner findPartner(String partnerName) {
        if (partnerName == null) {
            return null;
        }
        for (AdPartner partner : AdConfigManager.getInstance().getAdPartnerList()) {
            if (partner == null || !partnerName.equals(partner.name)) {
                continue;
            }
            return partner;
        }
        return null;
    }

    private String findPartnerAppId(String partnerName) {
        AdPartner partner = findPartner(partnerName);
        return partner == null ? null : partner.appId;
    }

    /**
     * The winner is matched on both partner name and ad unit id; the first candidate with both
     * equal is taken.
     */
    private AdInstance findWinnerInstance(
            UnifiedS2SBidResponse.Winner winner,
            List<AdInstance> candidates) {
        if (winner == null || candidates == null) {
            return null;
        }

        for (AdInstance inst : candidates) {
            if (inst == null || inst.adunit == null) {
                continue;
            }
            if (!TextUtils.equals(inst.adunit.partner, winner.partner)) {
                continue;
            }
            if (!TextUtils.equals(inst.adunit.id, winner.placementId)) {
                continue;
            }
            return inst;
        }
        return null;
    }

    /**
     * Package-visible for the round callbacks. A mismatched token is ignored only while a cycle is
     * active, so a call made after the cycle ended clears the fields again.
     */
    final void finishBidCycle(long token) {
        if (isInBidding.get() && activeLoadToken != token) {
            return;
        }
        activeWinnerInstance = null;
        activeWinnerFromFallback = false;
        fallbackRoundRequested = false;
        activeRoundIncludingBlocked = false;
        activeLoadContext = null;
        activeLoadToken = 0L;
        isInBidding.set(false);
    }

    /**
     * Any failure reading the label gives an empty name instead of failing the request.
     */
    private String getAppName(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            CharSequence label = context.getPackageManager().getApplicationLabel(applicationInfo);
            return label == null ? "" : label.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Shared failure path for a round: it reports a show-rate failure, may start the fallback
     * round, and sends a loss notice with the given reason for every candidate. For a first round
     * with a manual load tracker and no pending fallback, these steps are wrapped in beginFallback
     * and endFallback, and the bracket is closed only if this call opened it. Returns true when a
     * fallback round started, and callers then leave the cycle open.
     */
    final boolean handleRoundFailure(List<AdInstance> candidates,
                                     String reason,
                                     boolean fallbackRound,
                                     long token) {
        AdPlacementLoadContext context = currentLoadContext();
        boolean beganFallback = false;
        if (!fallbackRound && context != null && context.hasManualLoadTracker()
                && !context.hasPendingFallback()) {
            context.beginFallback();
            beganFallback = true;
        }
        boolean fallbackStarted =
                handleShowRateRoundFailure(fallbackRound, token);
        notifyAllLoseCandidates(candidates, reason);
        if (beganFallback) {
            context.endFallback();
        }
        return fallbackStarted;
    }

    /**
     * Only first-round failures under show-rate control can lead to a fallback. With a load
     * context, the failure is recorded first and the fallback round runs only if
     * triggerShowRateFallbackLoad requested it; with no context, the fallback round starts at
     * once.
     */
    private boolean handleShowRateRoundFailure(boolean fallbackRound, long token) {
        if (fallbackRound || !isShowRateEnabled()) {
            return false;
        }

        if (currentLoadContext() != null) {
            reportShowRateOutcome(false);
            return startRequestedFallbackIfNeeded(token);
        }
        return startFallbackRound(token);
    }

    /**
     * True when the placement already has a ready ad, which stops fallback rounds from starting.
     */
    private boolean hasPlacementAd() {
        Placement placement = getPlacement();
        return placement != null && placement.hasRuntimeReadyAdOnAdThread();
    }

    /**
     * Only instances implementing both S2SBidTokenProvider and S2SBidPayloadConsumer join
     * adInstanceList, since a round asks them for a token and later loads them with the auction
     * payload; others are logged and left out.
     */
    private void initUnifiedInstances(Placement placement, AdunitGroup adunitGroup) {
        if (placement == null || adunitGroup == null || adunitGroup.adunits == null) {
            return;
        }

        for (Adunit adunit : adunitGroup.adunits) {
            AdInstance inst = createAdInstanceBy(placement.getAdType(), adunit);
            if (inst == null) {
                com.velsavan.ad.common.LogTool.e(TAG, "initUnifiedInstances, failed to create ad instance: "
                        + adunit.partner + ":" + adunit.id);
                continue;
            }

            if (inst instanceof S2SBidTokenProvider && inst instanceof S2SBidPayloadConsumer) {
                inst.initWithAdInstanceGroup(this);
                adInstanceList.add(inst);
            } else {
                com.velsavan.core.LogTool.d(TAG, "initUnifiedInstances, skip instance without unified S2S protocols: "
                        + adunit.partner + ":" + adunit.id);
            }
        }
    }

    /**
     * Package-visible for the callbacks: a callback is current only while a cycle runs and its
     * token equals the cycle's, so results from an earlier cycle are dropped.
     */
    final boolean isActiveToken(long token) {
        return isInBidding.get() && activeLoadToken == token;
    }

    /**
     * The caller holds the collection lock. Once every instance has answered, compareAndSet lets
     * only this path or the timeout deliver, and the map is copied so tokens arriving later do not
     * change what the callback receives.
     */
    private void maybeFinishLocked(int totalCount,
                                   int finishedCount,
                                   Map<AdInstance, String> tokenMap,
                                   AtomicBoolean finished,
                                   TokenCollectionCallback callback) {
        if (finishedCount >= totalCount && finished.compareAndSet(false, true)) {
            postTokenResult(callback, new HashMap<>(tokenMap));
        }
    }

    private void notifyAllLoseCandidates(List<AdInstance> candidates, String reason) {
        if (candidates == null) {
            return;
        }
        for (AdInstance inst : candidates) {
            notifyLoseInstance(inst, reason);
        }
    }

    /**
     * Skips candidates without an ad unit. Only a context with a manual load tracker receives the
     * failure, as a bidding-failed cache error carrying the reason.
     */
    private void notifyLoseInstance(AdInstance inst, String reason) {
        if (inst == null || inst.adunit == null) {
            return;
        }

        com.velsavan.core.LogTool.d(TAG, "UnifiedS2S loss: " + inst.adunit.partner
                + ":" + inst.adunit.id + " reason=" + reason);
        AdPlacementLoadContext context = currentLoadContext();
        if (context != null && context.hasManualLoadTracker()) {
            context.onManualLoadInstanceFailed(inst, AdError.zadCacheError(
                    AdError.ERROR_CODE_BIDDING_FAILED, reason));
        }
    }

    /**
     * Delivery is posted to the ad worker handler, so TokenRoundCallback.onComplete runs there
     * rather than on the thread that answered last.
     */
    private void postTokenResult(TokenCollectionCallback callback,
                                 Map<AdInstance, String> tokenMap) {
        AdManager.getInstance().getAdWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(tokenMap);
            }
        });
    }

    /**
     * Done before token collection, so the tracker holds every candidate before any loss notice
     * for them arrives.
     */
    private void registerManualLoadCandidates(List<AdInstance> candidates) {
        AdPlacementLoadContext context = currentLoadContext();
        if (context == null || !context.hasManualLoadTracker() || candidates == null) {
            return;
        }
        for (AdInstance candidate : candidates) {
            context.registerManualLoadInstance(candidate);
        }
    }

    /**
     * Records the round's outcome against showRateAttemptId in the context.
     * showRateOutcomeReported is set only when recordSuccess or recordFailure returns true, which
     * stops further reports in this cycle. In that case a failure triggers the placement's global
     * fallback when the context asks for it and no ad is ready.
     */
    private void reportShowRateOutcome(boolean loaded) {
        AdPlacementLoadContext context = currentLoadContext();
        if (context == null || !isShowRateEnabled() || showRateOutcomeReported) {
            return;
        }

        boolean tripped =
                loaded ? context.recordSuccess(showRateAttemptId()) : context.recordFailure(showRateAttemptId());
        if (!tripped) {
            return;
        }

        showRateOutcomeReported = true;
        if (!loaded && context.shouldTriggerFallback() && !hasPlacementAd()) {
            Placement placement = getPlacement();
            if (placement != null) {
                placement.triggerGlobalFallback(context);
            }
        }
    }

    /**
     * Runs one round of a cycle; includingBlocked true marks the fallback round. With no
     * candidates, a first round may go straight to the fallback round; otherwise the cycle ends. A
     * fallback round keeps the cycle's token.
     */
    private void runBiddingRound(long token, boolean includingBlocked) {
        if (isActiveToken(token)) {
            activeRoundIncludingBlocked = includingBlocked;
        }

        List<AdInstance> candidates = fetchUnifiedCandidates(includingBlocked);
        if (candidates.isEmpty()) {
            com.velsavan.core.LogTool.d(TAG, "runBiddingRound, no unified S2S candidate.");
            if (shouldStartFallbackRound(includingBlocked)) {
                startFallbackRound(token);
            } else {
                finishBidCycle(token);
            }
            return;
        }
        // Candidates are registered and the show-rate attempt is tracked before tokens are
        // requested, since failures can be reported from the token callbacks onward.
        registerManualLoadCandidates(candidates);
        trackShowRateAttemptIfNeeded(candidates, includingBlocked);

        collectTokensFromInstances(candidates,
                configLong(CONFIG_TOKEN_TIMEOUT_MS, DEFAULT_TOKEN_TIMEOUT_MS),
                new TokenRoundCallback(this, token, candidates, includingBlocked));
    }

    /**
     * A null provider restores the default one.
     */
    public static void setDevicePrivacyProviderForTest(DevicePrivacyProvider provider) {
        devicePrivacyProvider = provider == null
                ? new DefaultDevicePrivacyProvider()
                : provider;
    }

    /**
     * Asked when a first round has no candidates. The fallback round follows only with show-rate
     * control on, no ready placement ad, and either no context or a context whose fallback is
     * already triggered.
     */
    private boolean shouldStartFallbackRound(boolean fallbackRound) {
        if (fallbackRound || !isShowRateEnabled() || hasPlacementAd()) {
            return false;
        }

        AdPlacementLoadContext context = currentLoadContext();
        return context == null || context.isFallbackTriggered();
    }

    /**
     * One attempt id per group name; a null name gives the bare prefix.
     */
    private String showRateAttemptId() {
        return "unifiedS2S:" + (getName() == null ? "" : getName());
    }

    /**
     * Reuses the current token and runs the round with blocked instances. Returns true once that
     * round is started, even if it then finds no candidate and ends the cycle itself. It cannot
     * recurse further, because shouldStartFallbackRound rejects a fallback round.
     */
    private boolean startFallbackRound(long token) {
        if (!isShowRateEnabled() || hasPlacementAd()) {
            return false;
        }

        com.velsavan.core.LogTool.i(TAG, "startFallbackRound, unified S2S trigger round2 for group: "
                + getName());
        runBiddingRound(token, true);
        return true;
    }

    /**
     * Consumes a fallback request made by triggerShowRateFallbackLoad; nothing happens if none is
     * pending or the active round already includes blocked instances. The flag is cleared before
     * starting, so one request runs at most once.
     */
    private boolean startRequestedFallbackIfNeeded(long token) {
        if (!fallbackRoundRequested || activeRoundIncludingBlocked) {
            return false;
        }

        fallbackRoundRequested = false;
        return startFallbackRound(token);
    }

    /**
     * At most one attempt is tracked per first round, and only if some candidate is fallback
     * eligible.
     */
    private void trackShowRateAttemptIfNeeded(List<AdInstance> candidates,
                                              boolean fallbackRound) {
        AdPlacementLoadContext context = currentLoadContext();
        if (fallbackRound || context == null || !isShowRateEnabled() || candidates == null) {
            return;
        }
        for (AdInstance candidate : candidates) {
            if (AdShowRateManager.isFallbackEligible(candidate)) {
                context.trackInstance(showRateAttemptId());
                return;
            }
        }
    }

    /**
     * Builds one request with a random UUID id, and test is true outside production. Each
     * candidate with a non-empty collected token and the token-provider type adds one imp, with a
     * zero bid floor, the placement's ad type as format, and the partner's configured appId, which
     * is null if no partner matches.
     */
    public UnifiedS2SBidRequest buildBidRequest(List<AdInstance> candidates,
                                                Map<AdInstance, String> tokenMap,
                                                long tmaxMs) {
        UnifiedS2SBidRequest request = new UnifiedS2SBidRequest();
        request.requestId = UUID.randomUUID().toString();
        request.sdkVersion = ZenApp.getSdkVersion();
        request.platform = "android";
        request.test = isTestRequest(AdManager.isProduction());
        request.tmax = tmaxMs;
        request.app = buildAppInfo();
        request.device = buildDeviceInfo();

        Placement placement = getPlacement();
        String adFormat = placement == null ? "" : placement.getAdType();

        for (AdInstance inst : candidates) {
            String token = tokenMap.get(inst);
            if (TextUtils.isEmpty(token) || !(inst instanceof S2SBidTokenProvider)) {
                continue;
            }

            S2SBidTokenProvider tokenProvider = (S2SBidTokenProvider) inst;
            UnifiedS2SBidRequest.Imp imp = new UnifiedS2SBidRequest.Imp();
            imp.partner = tokenProvider.s2sPartnerName();
            imp.appId = findPartnerAppId(inst.adunit.partner);
            imp.placementId = inst.adunit.id;
            imp.adFormat = adFormat;
            imp.bidFloor = 0;
            imp.buyerToken = token;
            request.imps.add(imp);
        }
        return request;
    }

    /**
     * A cache without a context still runs a full cycle, with the load context left null.
     */
    @Override
    public void cache() {
        cacheWithContext(null);
    }

    @Override
    public void cacheWithContext(AdPlacementLoadContext context) {
        // Only one cycle may run; a request made while bidding is dropped rather than queued.
        if (!isInBidding.compareAndSet(false, true)) {
            com.velsavan.core.LogTool.d(TAG, "cacheWithContext, unified S2S bidding already in progress.");
            return;
        }
        long token = loadToken.incrementAndGet();
        beginBidCycle(context, token, false);
        runBiddingRound(token, false);
    }

    /**
     * Asks every candidate for a bidder token and calls callback once, with the tokens from
     * candidates that answered with a non-empty one. Delivery happens when all candidates have
     * answered or when timeoutMs passes, whichever comes first, and the finished flag stops the
     * second. For example, with three candidates where two return tokens and one never answers,
     * the timeout delivers a map of two entries. An empty or null list calls back at once on the
     * calling thread with an empty map.
     */
    public void collectTokensFromInstances(List<AdInstance> candidates,
                                           long timeoutMs,
                                           TokenCollectionCallback callback) {
        final Object lock = new Object();
        final Map<AdInstance, String> tokenMap = new HashMap<>();
        final int totalCount = candidates == null ? 0 : candidates.size();
        // Single-element array so the anonymous callbacks can increment the count; it is changed
        // only under lock.
        final int[] finishedCount = {0};
        final AtomicBoolean finished = new AtomicBoolean(false);

        if (totalCount == 0) {
            callback.onComplete(tokenMap);
            return;
        }

        // On timeout, deliver whatever tokens have been collected so far.
        Handler adWorkerHandler = AdManager.getInstance().getAdWorkerHandler();
        adWorkerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (finished.compareAndSet(false, true)) {
                    Map<AdInstance, String> snapshot;
                    synchronized (lock) {
                        snapshot = new HashMap<>(tokenMap);
                    }
                    postTokenResult(callback, snapshot);
                }
            }
        }, timeoutMs);

        // Instances that are not token providers, or that throw, count as answered without a
        // token, so the count can still reach totalCount.
        for (AdInstance inst : candidates) {
            if (!(inst instanceof S2SBidTokenProvider)) {
                synchronized (lock) {
                    finishedCount[0]++;
                    maybeFinishLocked(totalCount, finishedCount[0], tokenMap, finished, callback);
                }
                continue;
            }

            try {
                ((S2SBidTokenProvider) inst).provideBidderToken(timeoutMs, new S2SBidTokenProvider.BidTokenCallback() {
                    @Override
                    public void onTokenReady(String token) {
                        synchronized (lock) {
                            if (!TextUtils.isEmpty(token)) {
                                tokenMap.put(inst, token);
                            }
                            finishedCount[0]++;
                            maybeFinishLocked(totalCount, finishedCount[0], tokenMap, finished, callback);
                        }
                    }

                    @Override
                    public void onTokenFailed(String lossReason) {
                        com.velsavan.core.LogTool.d(TAG, "collectTokensFromInstances, token failed: "
                                + lossReason);
                        synchronized (lock) {
                            finishedCount[0]++;
                            maybeFinishLocked(totalCount, finishedCount[0], tokenMap, finished, callback);
                        }
                    }
                });
            } catch (Throwable throwable) {
                com.velsavan.ad.common.LogTool.e(TAG, "collectTokensFromInstances, provide token exception: "
                        + throwable.getMessage());
                synchronized (lock) {
                    finishedCount[0]++;
                    maybeFinishLocked(totalCount, finishedCount[0], tokenMap, finished, callback);
                }
            }
        }
    }

    /**
     * Checks the response in a fixed order, and each failure gives its own loss reason: a null
     * response or non-zero code, no winner, a winner expiring within the configured buffer, an
     * empty payload, a currency other than USD (an empty currency passes), or a winner not among
     * the candidates. Every failure goes through handleRoundFailure.
     */
    public DispatchResult dispatchWinner(UnifiedS2SBidResponse response,
                                         List<AdInstance> candidates,
                                         boolean fallbackRound,
                                         long token) {
        if (response == null || response.code != 0) {
            return failDispatch(candidates, "server_error", fallbackRound, token);
        }
        if (response.winner == null) {
            return failDispatch(candidates, "no_bid", fallbackRound, token);
        }
        if (response.winner.isExpired(
                configDouble(CONFIG_EXPIRES_BUFFER_SEC, DEFAULT_EXPIRES_BUFFER_SEC))) {
            return failDispatch(candidates, "expired", fallbackRound, token);
        }
        if (TextUtils.isEmpty(response.winner.payload)) {
            return failDispatch(candidates, "empty_payload", fallbackRound, token);
        }
        if (!TextUtils.isEmpty(response.winner.currency)
                && !"USD".equalsIgnoreCase(response.winner.currency)) {
            return failDispatch(candidates, "currency_mismatch", fallbackRound, token);
        }

        AdInstance winnerInstance = findWinnerInstance(response.winner, candidates);
        if (winnerInstance == null) {
            return failDispatch(candidates, "winner_unmatched", fallbackRound, token);
        }

        // The winner is recorded before its load starts so onAdLoadSucceed and onAdLoadFailed can
        // recognise it; it is cleared again if the load does not start.
        activeWinnerInstance = winnerInstance;
        activeWinnerFromFallback = fallbackRound;
        boolean loadStarted = loadWinnerWithPayload(winnerInstance, response.winner);
        if (!loadStarted) {
            activeWinnerInstance = null;
            activeWinnerFromFallback = false;
            return failDispatch(candidates,
                    "winner_load_not_started", fallbackRound, token);
        }

        // After a started load, every other candidate is notified as having lost on price.
        for (AdInstance inst : candidates) {
            if (inst == winnerInstance) {
                continue;
            }
            notifyLoseInstance(inst, "lower_price");
        }
        // loaded never reports a fallback, so BidResponseCallback keeps the cycle open for the
        // load callbacks.
        return DispatchResult.loaded(winnerInstance, true);
    }

    /**
     * An instance can bid only if its partner is enabled and ready, its ad unit is allowed for the
     * placement's ad type, and it is not loading, showing or ready. Its partner must also still
     * have cache room, and the placement must hold neither this instance nor a ready cached ad
     * from the same partner. With no placement, nothing can bid.
     */
    public boolean isBaseCandidateLoadable(AdInstance instance) {
        if (instance == null || instance.adunit == null) {
            return false;
        }

        if (!AdManager.getInstance().getPartnerManager().isPartnerEnabled(instance.adunit.partner)) {
            return false;
        }
        if (!AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse(instance.adunit.partner)) {
            return false;
        }

        Placement placement = getPlacement();
        if (placement == null) {
            return false;
        }
        if (!AdQualityManager.getInstance().isAdunitAllowed(instance.adunit, placement.getAdType())) {
            return false;
        }
        if (instance.isLoading() || instance.isShowing() || instance.isReady()) {
            return false;
        }
        if (!AdCacheLimitation.getInstance().isNewCacheAvailable(instance.adunit.partner)) {
            return false;
        }
        if (placement.hasCachedAdInstance(instance)) {
            return false;
        }
        return !placement.hasReadyCachedAdInstanceForPartner(instance.adunit.partner);
    }

    /**
     * With no placement, any price is accepted.
     */
    public boolean isWinnerPriceCacheable(double price) {
        Placement placement = getPlacement();
        return placement == null || placement.checkEcpmCacheable(price);
    }

    /**
     * Clears any previous burl before loading; returns false for a null instance or winner.
     */
    public boolean loadWinnerWithPayload(AdInstance instance,
                                         UnifiedS2SBidResponse.Winner winner) {
        if (instance == null || winner == null) {
            return false;
        }

        AdInstanceS2SBurlHelper.clearBurl(instance);
        boolean started =
                instance.cacheWithS2SPayload(winner.payload, winner.price, winner.extra);
        // Bound once the load has started: starting it releases the instance's previous ad, and
        // the burl with it.
        String burl = winner.burl();
        if (started && !TextUtils.isEmpty(burl)) {
            AdInstanceS2SBurlHelper.bindBurl(instance, burl, winner.price);
        }
        return started;
    }

    /**
     * For the cycle's winner, placementLoadContext is set back to the cycle's context before the
     * superclass handles the failure. A first-round winner failure is treated like a round
     * failure: the show-rate failure is recorded and a requested fallback round may start, inside
     * a beginFallback bracket when this call opens one. The cycle ends unless a fallback round
     * started; failures of other instances leave it open.
     */
    @Override
    public void onAdLoadFailed(AdInstance instance, AdError adError) {
        boolean isActiveWinner = instance != null && instance == activeWinnerInstance;
        boolean winnerFromFallback = activeWinnerFromFallback;
        long token = activeLoadToken;
        AdPlacementLoadContext context = currentLoadContext();
        if (isActiveWinner && activeLoadContext != null) {
            placementLoadContext = activeLoadContext;
        }
        boolean fallbackStarted = false;
        if (isActiveWinner && !winnerFromFallback) {
            activeWinnerInstance = null;
            activeWinnerFromFallback = false;
            boolean beganFallback = false;
            if (context != null && context.hasManualLoadTracker()
                    && !context.hasPendingFallback()) {
                context.beginFallback();
                beganFallback = true;
            }
            reportShowRateOutcome(false);
            fallbackStarted = startRequestedFallbackIfNeeded(token);
            if (beganFallback) {
                context.endFallback();
            }
        }
        super.onAdLoadFailed(instance, adError);
        if (isActiveWinner && !fallbackStarted) {
            finishBidCycle(token);
        }
    }

    /**
     * Only the cycle's winner ends the cycle; a first-round winner also records a show-rate
     * success, while a fallback winner does not.
     */
    @Override
    public void onAdLoadSucceed(AdInstance instance) {
        boolean isActiveWinner = instance != null && instance == activeWinnerInstance;
        boolean winnerFromFallback = activeWinnerFromFallback;
        long token = activeLoadToken;
        if (isActiveWinner && activeLoadContext != null) {
            placementLoadContext = activeLoadContext;
        }
        super.onAdLoadSucceed(instance);
        if (!isActiveWinner) {
            return;
        }
        if (!winnerFromFallback) {
            reportShowRateOutcome(true);
        }
        finishBidCycle(token);
    }

    /**
     * Declares this group's state to a new load context before loading, and is skipped while a
     * cycle runs, since the cycle keeps its own context. With show-rate control on, the group
     * counts once, not per instance: one ignored count if any loadable instance is not fallback
     * eligible, and, if any is eligible, one eligible count plus either one unblocked count or a
     * mark that the whole group is blocked.
     */
    @Override
    public void prepareForLoadWithContext(AdPlacementLoadContext context) {
        if (isInBidding.get()) {
            com.velsavan.core.LogTool.d(TAG,
                    "prepareForLoadWithContext, active unified S2S cycle owns its context.");
            return;
        }

        placementLoadContext = context;
        if (context == null || !isShowRateEnabled()) {
            return;
        }

        boolean hasEligibleInstance = false;
        boolean hasUnblockedInstance = false;
        boolean hasUnsupportedInstance = false;

        for (AdInstance inst : adInstanceList) {
            if (!isBaseCandidateLoadable(inst)) {
                continue;
            }

            if (!AdShowRateManager.isFallbackEligible(inst)) {
                hasUnsupportedInstance = true;
                continue;
            }

            hasEligibleInstance = true;
            if (!AdShowRateManager.isBlockedForLoad(inst)) {
                hasUnblockedInstance = true;
            }
        }

        if (hasUnsupportedInstance) {
            context.addIgnoredLoadableCount(1);
        }

        if (!hasEligibleInstance) {
            return;
        }

        context.addEligibleCount(1);
        if (hasUnblockedInstance) {
            context.addDeclaredUnblockedCount(1);
        } else {
            context.markGroupBlocked(this);
        }
    }

    /**
     * A configured endpoint wins; otherwise the environment's default is used, with the beta one
     * passed through ServerInfo.redirect. The result is always normalized, and an empty value
     * stays empty, which TokenRoundCallback treats as a failed round.
     */
    public String resolveEndpoint() {
        String endpoint = configString(CONFIG_ENDPOINT, "");
        if (TextUtils.isEmpty(endpoint)) {
            endpoint = AdManager.isProduction()
                    ? DEFAULT_PRODUCTION_ENDPOINT : ServerInfo.redirect(DEFAULT_BETA_ENDPOINT);
            if (!TextUtils.isEmpty(endpoint)) {
                com.velsavan.core.LogTool.i(TAG,
                        "UnifiedS2S endpoint missing, fallback to "
                                + (AdManager.isProduction() ? "production" : "beta")
                                + " default: " + endpoint);
            }
        }
        return normalizeAuctionEndpoint(endpoint);
    }

    public void sendBidRequest(UnifiedS2SBidRequest request,
                               String endpoint,
                               long timeoutMs,
                               UnifiedS2SBidClient.UnifiedS2SBidCallback callback) {
        UnifiedS2SBidClient.sendBidRequest(request, endpoint, timeoutMs, callback);
    }

    /**
     * Called by a load context to request a fallback round. If the group is bidding for that same
     * context, the request is stored and consumed after a failed first round. A request from
     * another context is ignored, and placementLoadContext is restored to the cycle's context. If
     * the group is idle, a new cycle starts directly with the blocked-instance round.
     */
    @Override
    public void triggerShowRateFallbackLoad(AdPlacementLoadContext context) {
        if (context == null || !isShowRateEnabled() || hasPlacementAd()) {
            return;
        }

        if (isInBidding.get()) {
            if (context != activeLoadContext) {
                placementLoadContext = activeLoadContext;
                com.velsavan.core.LogTool.d(TAG,
                        "triggerShowRateFallbackLoad, ignore fallback from a different active context.");
                return;
            }
            placementLoadContext = activeLoadContext;
            if (!activeRoundIncludingBlocked) {
                fallbackRoundRequested = true;
            }
            return;
        }

        if (isInBidding.compareAndSet(false, true)) {
            long token = loadToken.incrementAndGet();
            beginBidCycle(context, token, true);
            runBiddingRound(token, true);
        }
    }

    /**
     * Makes the endpoint end with AUCTION_PATH while keeping any query or fragment. The path is
     * cut at the first '?' or '#', trailing slashes are removed, and AUCTION_PATH is appended
     * unless it is already there. For example, 'host/base//?x=1' becomes 'host/base' plus
     * AUCTION_PATH plus '?x=1'; null or blank input gives an empty string.
     */
    public static String normalizeAuctionEndpoint(String endpoint) {
        if (endpoint == null) {
            return "";
        }
        String normalized = endpoint.trim();
        if (normalized.isEmpty()) {
            return normalized;
        }

        int queryIndex = normalized.indexOf('?');
        int fragmentIndex = normalized.indexOf('#');
        int suffixIndex = queryIndex < 0
                ? fragmentIndex
                : (fragmentIndex < 0 ? queryIndex : Math.min(queryIndex, fragmentIndex));
        String path = suffixIndex >= 0 ? normalized.substring(0, suffixIndex) : normalized;
        String suffix = suffixIndex >= 0 ? normalized.substring(suffixIndex) : "";

        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (!path.endsWith(AUCTION_PATH)) {
            path = path + AUCTION_PATH;
        }
        return path + suffix;
    }

    public static boolean isTestRequest(boolean productionMode) {
        return !productionMode;
    }

    @Override
    public boolean isUnifiedS2SGroup() {
        return true;
    }

    public interface TokenCollectionCallback {
        void onComplete(Map<AdInstance, String> tokenMap);
    }

    /**
     * Outcome of dispatchWinner; BidResponseCallback ends the cycle only when both loadStarted and
     * fallbackStarted are false.
     */
    public static class DispatchResult {
        final boolean loadStarted;
        final boolean fallbackStarted;
        final String lossReason;
        final AdInstance winnerInstance;

        private DispatchResult(boolean loadStarted,
                               boolean fallbackStarted,
                               String lossReason,
                               AdInstance winnerInstance) {
            this.loadStarted = loadStarted;
            this.fallbackStarted = fallbackStarted;
            this.lossReason = lossReason;
            this.winnerInstance = winnerInstance;
        }

        public static DispatchResult failed(String lossReason, boolean fallbackStarted) {
            return new DispatchResult(false, fallbackStarted, lossReason, null);
        }

        public static DispatchResult loaded(AdInstance winnerInstance, boolean loadStarted) {
            return new DispatchResult(loadStarted, false, null, winnerInstance);
        }
    }

    public interface DevicePrivacyProvider {
        DevicePrivacyInfo getDevicePrivacyInfo(Context context);
    }

    /**
     * Reads the cached advertising ID from TKManager; a missing ID or any exception gives
     * EMPTY_DEVICE_PRIVACY_INFO.
     */
    public static class DefaultDevicePrivacyProvider implements DevicePrivacyProvider {
        @Override
        public DevicePrivacyInfo getDevicePrivacyInfo(Context context) {
            try {
                TKManager tkManager = TKManager.getInstance();
                String advertisingId =
                        tkManager == null ? null : tkManager.getAdvertisingId();
                if (TextUtils.isEmpty(advertisingId)) {
                    return EMPTY_DEVICE_PRIVACY_INFO;
                }

                return DevicePrivacyInfo.fromAdvertisingId(
                        advertisingId, tkManager.getIsLimitAdTrackingEnabled());
            } catch (Throwable throwable) {
                com.velsavan.ad.common.LogTool.e(TAG, "get cached advertisingId for unified S2S failed: "
                        + throwable.getMessage());
                return EMPTY_DEVICE_PRIVACY_INFO;
            }
        }
    }

    /**
     * Privacy fields copied into the request's device; a null ifa is stored as an empty string.
     */
    public static class DevicePrivacyInfo {
        final String ifa;
        final int lmt;
        final int dnt;

        public DevicePrivacyInfo(String ifa, int lmt, int dnt) {
            this.ifa = ifa == null ? "" : ifa;
            this.lmt = lmt;
            this.dnt = dnt;
        }

        /**
         * With limit ad tracking on, the ID is withheld and lmt is 1; otherwise the ID is sent
         * with lmt 0. dnt is 0 in both cases.
         */
        public static DevicePrivacyInfo fromAdvertisingId(String advertisingId,
                                                          boolean limitAdTrackingEnabled) {
            if (limitAdTrackingEnabled) {
                return new DevicePrivacyInfo("", 1, 0);
            }
            return new DevicePrivacyInfo(advertisingId, 0, 0);
        }
    }
}
