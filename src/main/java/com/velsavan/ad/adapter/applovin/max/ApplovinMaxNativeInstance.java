/*
 * Loads AppLovin MAX native ads into three slots (prepared, current, pending) and manages each
 * ad's lifetime until it is promoted, expired or destroyed. Each load request gets a LoadContext
 * that serves as the loader's native and revenue listener. View and SDK work hops onto the UI
 * thread through runOnUiThread, and slot bookkeeping hops onto the ad thread through
 * runOnAdThread. Only the context held in inFlightContext may fill a slot; any other loaded result
 * is destroyed. revenueAd selects the ad whose network, creative and revenue data the
 * ZMediationInfo getters report.
 */
package com.velsavan.ad.adapter.applovin.max;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.NativeAdSlot;
import com.velsavan.ad.model.bo.NativeInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplovinMaxNativeInstance extends NativeInstance implements ZMediationInfo {
    private final static String TAG = "tortanixMaxNative ->";

    /**
     * State for a single load request, used as both the SDK's native listener and its revenue
     * listener. Its cancelled flag gates every callback, and loaderDestroyed and destroyedAd let
     * releaseCtxOnUi run more than once without destroying anything twice.
     */
    private class LoadContext extends MaxNativeAdListener implements MaxAdRevenueListener {

        final NativeAdSlot slot;
        final long token;
        /**
         * Volatile because releaseCtx sets it on the calling thread while UI-thread lambdas and
         * SDK callbacks read it.
         */
        volatile boolean cancelled = false;

        MaxNativeAdLoader loader;
        MaxNativeAdView adView;
        boolean loaderDestroyed = false;
        MaxAd deliveredAd;
        MaxAd destroyedAd;

        LoadContext(NativeAdSlot slot, long token, MaxNativeAdLoader loader, MaxNativeAdView view) {
            this.slot = slot;
            this.token = token;
            this.loader = loader;
            this.adView = view;
        }

        @Override
        public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
            // Recorded before the thread hop so that a release arriving in between can still
            // destroy this ad through the deliveredAd fallback in releaseCtxOnUi.
            this.deliveredAd = ad;
            runOnUiThread(() -> {
                if (cancelled) {
                    releaseCtxOnUi(LoadContext.this, ad);
                    return;
                }
                // Falls back to the view created in loadNativeForSlot when the SDK passes no view,
                // so the slot still gets a view.
                MaxNativeAdView loadedView = nativeAdView != null ? nativeAdView : adView;
                adView = loadedView;
                ZenMaxNativeAdView.applyOptionalAssetVisibility(loadedView, ad);
                // Asset visibility is applied on the UI thread first; handleLoaded then decides on
                // the ad thread whether this result is kept or released.
                runOnAdThread(() -> handleLoaded(LoadContext.this, ad));
            });
        }

        @Override
        public void onNativeAdLoadFailed(String adUnitIdentifier, MaxError error) {
            // The message is built before the cancel check, and a null SDK message becomes an
            // empty string.
            String errorMsg = String.format("native load failed unit %s err %d-%s", adUnitIdentifier,
                    error.getCode(), error.getMessage() == null ? "" : error.getMessage());
            // A cancelled failure still goes through releaseCtx so the loader built for it is
            // destroyed, but no failure is reported.
            if (cancelled) {
                releaseCtx(LoadContext.this, null);
                return;
            }
            runOnAdThread(() -> handleFailed(LoadContext.this, errorMsg));
        }

        @Override
        public void onNativeAdClicked(final MaxAd ad) {
            runOnAdThread(() -> {
                if (cancelled)
                    return;
                // A click makes the clicked ad the source for the mediation getters.
                revenueAd = ad;
                ApplovinMaxNativeInstance.this.onAdClicked();
                if (loadListener != null) {
                    loadListener.didClick(ApplovinMaxNativeInstance.this);
                }
            });
        }

        @Override
        public void onNativeAdExpired(final MaxAd ad) {
            runOnAdThread(() -> {
                if (cancelled)
                    return;
                handleExpired(ad);
            });
        }

        @Override
        public void onAdRevenuePaid(final MaxAd ad) {
            runOnAdThread(() -> {
                if (cancelled)
                    return;
                revenueAd = ad;
                // The instance records revenue first, then the listener is told with the same
                // amount.
                ApplovinMaxNativeInstance.this.onAdRevenuePaid(ad.getRevenue());
                if (loadListener != null) {
                    loadListener.didPayRevenue(ApplovinMaxNativeInstance.this, ad.getRevenue());
                }
            });
        }
    }

    /**
     * A loaded ad held in a slot, with its view, its loader and the context that produced it.
     * expired is set only by the SDK expiry callback, and loadedTime is stamped in handleLoaded.
     */
    private class SlotEntry {
        MaxNativeAdView view;
        MaxAd ad;
        MaxNativeAdLoader loader;
        LoadContext context;
        boolean expired;
        long loadedTime;
    }

    /**
     * Ad reported by the mediation getters; clicks, revenue callbacks, promotion to CURRENT and
     * destroySlot update it.
     */
    private MaxAd revenueAd;

    // 单路在飞
    private LoadContext inFlightContext;

    // 全部 ctx
    private final Set<LoadContext> activeContexts = new HashSet<>();

    /**
     * Each slot holds at most one entry, and a null entry means the slot is empty.
     */
    private SlotEntry preparedEntry;
    private SlotEntry currentEntry;
    private SlotEntry pendingEntry;

    public ApplovinMaxNativeInstance(Adunit adunit, AdunitGroup group) {
        super(adunit, group);
    }

    /**
     * Returns null for an empty slot, and also for any enum value the switch does not list.
     */
    private SlotEntry entryAtSlot(NativeAdSlot slot) {
        switch (slot) {
            case PREPARED:
                return preparedEntry;
            case CURRENT:
                return currentEntry;
            case PENDING:
                return pendingEntry;
        }
        return null;
    }

    /**
     * Switch setter matching entryAtSlot; for an unlisted slot value it changes nothing.
     */
    private void setEntry(SlotEntry entry, NativeAdSlot slot) {
        switch (slot) {
            case PREPARED:
                preparedEntry = entry;
                return;
            case CURRENT:
                currentEntry = entry;
                return;
            case PENDING:
                pendingEntry = entry;
                return;
        }
    }

    /**
     * inFlightContext is replaced at once without cancelling the previous context. That older
     * context stays in activeContexts, and its result is later dropped as superseded in
     * handleLoaded. Each thread hop re-checks cancellation, because cancelAllInFlightLoads can run
     * between any two hops.
     */
    @Override
    public void loadNativeForSlot(NativeAdSlot slot, long token) {
        isLoading = true;
        startCacheTime = System.currentTimeMillis();
        Context ctx = AdManager.getInstance().getContext();
        LoadContext loadContext = new LoadContext(slot, token, null, null);
        inFlightContext = loadContext;
        activeContexts.add(loadContext);
        runOnUiThread(() -> {
            if (loadContext.cancelled)
                return;
            // The view and loader are created on the UI thread, and the context receives them only
            // here.
            MaxNativeAdView nativeAdView = ZenMaxNativeAdView.create(ctx);
            MaxNativeAdLoader maxNativeAdLoader = new MaxNativeAdLoader(adunit.id, ctx);
            maxNativeAdLoader.setNativeAdListener(loadContext);
            maxNativeAdLoader.setRevenueListener(loadContext);
            loadContext.loader = maxNativeAdLoader;
            loadContext.adView = nativeAdView;
            // The flag is checked again after construction, so a cancel that arrived during
            // creation destroys the loader that was just built.
            if (loadContext.cancelled) {
                releaseCtxOnUi(loadContext, null);
            } else {
                runOnAdThread(() -> {
                    // cancelAllInFlightLoads clears activeContexts before releasing, so a context
                    // missing from it here has been cancelled.
                    if (!activeContexts.contains(loadContext)) {
                        LogTool.w(TAG, "loadNativeForSlot: ctx cancelled before loadAd (slot %s token %d), release loader", slot, token);
                        releaseCtx(loadContext, null);
                        return;
                    }
                    LogTool.d(TAG, "loadAd slot %s token %d unit %s", slot, token, adunit.id);
                    runOnUiThread(() -> {
                        if (loadContext.cancelled) {
                            releaseCtxOnUi(loadContext, null);
                            return;
                        }
                        // loadAd is started only after the ad-thread membership check and a final
                        // UI-thread cancel check.
                        maxNativeAdLoader.loadAd(nativeAdView);
                    });
                });
            }
        });
    }

    /**
     * Has three outcomes. A cancelled context (no longer active) is released. An active context
     * that is not the in-flight one was superseded by a newer load, so it is removed and released.
     * Otherwise the ad fills the context's slot and the listener is told.
     */
    private void handleLoaded(LoadContext ctx, MaxAd ad) {
        if (!activeContexts.contains(ctx)) {
            LogTool.w(TAG, "onNativeAdLoaded on cancelled ctx (slot %s token %d), destroy", ctx.slot, ctx.token);
            releaseCtx(ctx, ad);
            return;
        }
        if (ctx != inFlightContext) {
            LogTool.w(TAG, "onNativeAdLoaded superseded (slot %s token %d), destroy stale ad", ctx.slot, ctx.token);
            activeContexts.remove(ctx);
            releaseCtx(ctx, ad);
            return;
        }
        inFlightContext = null;
        isLoading = false;
        activeContexts.remove(ctx);

        // An entry already in the slot is released before being overwritten so that its loader and
        // ad are not leaked.
        SlotEntry existing = entryAtSlot(ctx.slot);
        if (existing != null) {
            LogTool.w(TAG, "onNativeAdLoaded slot %s already has entry, release old before replace", ctx.slot);
            releaseEntry(existing);
        }

        SlotEntry entry = new SlotEntry();
        entry.view = ctx.adView;
        entry.ad = ad;
        entry.loader = ctx.loader;
        entry.context = ctx;
        entry.loadedTime = System.currentTimeMillis();
        setEntry(entry, ctx.slot);

        // Only the CURRENT slot drives the instance-level loaded state; PREPARED and PENDING loads
        // leave it untouched.
        if (ctx.slot == NativeAdSlot.CURRENT) {
            syncInstanceLoadedState(entry.loadedTime);
        }
        LogTool.d(TAG, "onNativeAdLoaded slot %s token %d", ctx.slot, ctx.token);
        if (loadListener != null) {
            loadListener.didLoadSlot(this, ctx.slot, ctx.token);
        }
    }

    /**
     * Returns silently if the context is no longer active, because cancellation already released
     * it. isLoading is cleared only for the in-flight context, so the failure of a superseded load
     * leaves a newer load's state intact.
     */
    private void handleFailed(LoadContext ctx, String errorMsg) {
        if (!activeContexts.contains(ctx)) {
            return;
        }
        if (ctx == inFlightContext) {
            inFlightContext = null;
            isLoading = false;
        }
        activeContexts.remove(ctx);
        releaseCtx(ctx, null);
        if (loadListener != null) {
            loadListener.didFailSlot(this, ctx.slot, ctx.token, errorMsg);
        }
    }

    /**
     * Matches the ad by reference, checking prepared, then pending, then current, and marks the
     * first matching entry.
     */
    private void handleExpired(MaxAd ad) {
        NativeAdSlot hitSlot = null;
        SlotEntry hit = null;
        if (preparedEntry != null && ad == preparedEntry.ad) {
            hitSlot = NativeAdSlot.PREPARED;
            hit = preparedEntry;
        } else if (pendingEntry != null && ad == pendingEntry.ad) {
            hitSlot = NativeAdSlot.PENDING;
            hit = pendingEntry;
        } else if (currentEntry != null && ad == currentEntry.ad) {
            hitSlot = NativeAdSlot.CURRENT;
            hit = currentEntry;
        }
        if (hitSlot == null) {
            LogTool.w(TAG, "native onNativeAdExpired for unknown ad, ignore.");
            return;
        }
        hit.expired = true;
        if (loadListener != null) {
            loadListener.didExpireSlot(this, hitSlot);
        }
    }

    @Override
    public View getNativeView(NativeAdSlot slot) {
        SlotEntry entry = entryAtSlot(slot);
        return entry == null ? null : entry.view;
    }

    @Override
    public boolean isSlotReady(NativeAdSlot slot) {
        SlotEntry entry = entryAtSlot(slot);
        return entry != null && entry.ad != null && entry.view != null;
    }

    @Override
    public boolean isSlotExpired(NativeAdSlot slot) {
        SlotEntry entry = entryAtSlot(slot);
        if (entry == null || entry.ad == null) {
            return false;
        }
        // A slot counts as expired when the callback flagged it or when the SDK reports the native
        // ad expired on its own.
        MaxNativeAd nativeAd = entry.ad.getNativeAd();
        return entry.expired || (nativeAd != null && nativeAd.isExpired());
    }

    @Override
    public float getSlotEcpm(NativeAdSlot slot) {
        SlotEntry entry = entryAtSlot(slot);
        if (entry == null || entry.ad == null) {
            return 0f;
        }
        // getRevenue is per impression, so it is scaled to cost per thousand; for example, 0.0025
        // becomes 2.5.
        return (float) (entry.ad.getRevenue() * 1000);
    }

    /**
     * The target slot is destroyed first so its old ad is released, then the entry reference moves
     * and the source is cleared. If the source is empty, the target ends up empty. Promoting into
     * CURRENT recomputes isLoaded and copies loadedTime and revenueAd from the moved entry.
     */
    @Override
    public void promoteSlot(NativeAdSlot from, NativeAdSlot to) {
        if (from == to) {
            return;
        }
        destroySlot(to);
        setEntry(entryAtSlot(from), to);
        setEntry(null, from);
        if (to == NativeAdSlot.CURRENT) {
            SlotEntry target = currentEntry;
            isLoaded = target != null && target.ad != null && target.view != null;
            if (target != null) {
                loadedTime = target.loadedTime;
                revenueAd = target.ad;
            }
        }
    }

    @Override
    public void destroySlot(NativeAdSlot slot) {
        // The slot is cleared before its entry is released, so lookups during release see it
        // empty.
        SlotEntry entry = entryAtSlot(slot);
        setEntry(null, slot);
        if (slot == NativeAdSlot.CURRENT) {
            isLoaded = false;
        }
        if (entry != null) {
            // If the reported ad was the removed one, reporting switches to the current slot's ad.
            // That ad is null when CURRENT itself was just cleared.
            if (revenueAd == entry.ad) {
                revenueAd = currentEntry != null ? currentEntry.ad : null;
            }
        } else {
            return;
        }
        releaseEntry(entry);
    }

    /**
     * Destroys the slot only when its entry came from the load issued with this token; an entry
     * without a context never matches.
     */
    @Override
    public boolean destroySlotIfToken(NativeAdSlot slot, long token) {
        SlotEntry entry = entryAtSlot(slot);
        if (entry != null && entry.context != null && entry.context.token == token) {
            destroySlot(slot);
            return true;
        }
        return false;
    }

    private void destroyAllSlots() {
        destroySlot(NativeAdSlot.PREPARED);
        destroySlot(NativeAdSlot.CURRENT);
        destroySlot(NativeAdSlot.PENDING);
    }

    /**
     * Takes a snapshot of the contexts and then clears the shared state. Entries that already sit
     * in slots are unaffected, because handleLoaded removed their contexts from activeContexts.
     */
    @Override
    public void cancelAllInFlightLoads() {
        if (activeContexts.isEmpty() && inFlightContext == null) {
            return;
        }
        LogTool.d(TAG, "cancelAllInFlightLoads, count %d", activeContexts.size());
        List<LoadContext> snapshot = new ArrayList<>(activeContexts);
        activeContexts.clear();
        inFlightContext = null;
        isLoading = false;
        // activeContexts 必须在释放前清空，否则后续 handleLoaded/handleFailed 回来时不会走过期分支。
        for (LoadContext ctx : snapshot) {
            releaseCtx(ctx, null);
        }
    }

    @Override
    public void releaseAd() {
        // Loads are cancelled before slots are destroyed, so a late load result is treated as
        // cancelled rather than filling a slot that was just emptied.
        cancelAllInFlightLoads();
        destroyAllSlots();
    }

    @Override
    public boolean isReady() {
        return isSlotReady(NativeAdSlot.CURRENT);
    }

    /**
     * An entry with a context is released through releaseCtx so it shares that context's
     * double-destroy guards; otherwise its parts are destroyed directly.
     */
    private void releaseEntry(SlotEntry entry) {
        if (entry.context != null) {
            releaseCtx(entry.context, entry.ad);
        } else {
            releaseLoaderOnUi(entry.loader, entry.ad, entry.view);
        }
    }

    @Override
    public void confirmLoadSucceedForSlot(NativeAdSlot slot) {
        SlotEntry entry = entryAtSlot(slot);
        // Only a CURRENT slot holding an ad updates the reported ad; the success mark happens for
        // every slot.
        if (slot == NativeAdSlot.CURRENT && entry != null && entry.ad != null) {
            revenueAd = entry.ad;
        }
        markLoadSucceedWithoutNotifyListener();
    }

    /**
     * Does nothing when all three are null. Otherwise it detaches the view from its parent and
     * destroys the ad before the loader itself, all on the UI thread.
     */
    private void releaseLoaderOnUi(MaxNativeAdLoader loader, MaxAd ad, MaxNativeAdView nativeAdView) {
        if (loader == null && ad == null && nativeAdView == null) {
            return;
        }
        runOnUiThread(() -> {
            if (nativeAdView != null && nativeAdView.getParent() instanceof ViewGroup) {
                ((ViewGroup) nativeAdView.getParent()).removeView(nativeAdView);
            }
            if (loader != null) {
                if (ad != null) {
                    loader.destroy(ad);
                }
                loader.destroy();
            }
        });
    }

    private void releaseCtx(LoadContext ctx, MaxAd destroyedAd) {
        // Accepts null, and may be called repeatedly for the same context.
        if (ctx == null) {
            return;
        }
        // 1. 同步标记 cancelled = true（调用线程立即可见）
        // 2. UI 线程做实际 SDK destroy
        ctx.cancelled = true;
        runOnUiThread(() -> releaseCtxOnUi(ctx, destroyedAd));
    }

    /**
     * The view is detached even when no loader exists yet, for example when the context was
     * cancelled before the UI step built one. Listeners are cleared first so no further callbacks
     * reach a released context. The ad passed in takes precedence, with deliveredAd as the
     * fallback. For example, a superseded load calls releaseCtx(ctx, ad) and destroys both the ad
     * and the loader; a later cancel with null falls back to deliveredAd, which equals
     * ctx.destroyedAd, so both destroys are skipped.
     */
    private void releaseCtxOnUi(LoadContext ctx, MaxAd destroyedAd) {
        final MaxNativeAdLoader loader = ctx.loader;
        final MaxNativeAdView nativeAdView = ctx.adView;
        if (nativeAdView != null && nativeAdView.getParent() instanceof ViewGroup) {
            ((ViewGroup) nativeAdView.getParent()).removeView(nativeAdView);
        }
        if (loader == null) {
            return;
        }
        if (!ctx.loaderDestroyed) {
            loader.setNativeAdListener(null);
            loader.setRevenueListener(null);
        }
        MaxAd adToDestroy = destroyedAd;
        if (adToDestroy == null) {
            adToDestroy = ctx.deliveredAd;
        }
        if (adToDestroy != null && ctx.destroyedAd != adToDestroy) {
            loader.destroy(adToDestroy);
            ctx.destroyedAd = adToDestroy;
        }
        if (!ctx.loaderDestroyed) {
            loader.destroy();
            ctx.loaderDestroyed = true;
        }
    }

    @Override
    public String getProvider() {
        return "max";
    }

    @Override
    public String getNetworkName() {
        // These getters return null until some ad has been recorded in revenueAd.
        return revenueAd == null ? null : revenueAd.getNetworkName();
    }

    @Override
    public String getNetworkPlacementId() {
        return revenueAd == null ? null : revenueAd.getNetworkPlacement();
    }

    @Override
    public String getCreativeId() {
        return revenueAd == null ? null : revenueAd.getCreativeId();
    }

    @Override
    public String getAdReviewCreativeId() {
        return revenueAd == null ? null : revenueAd.getAdReviewCreativeId();
    }

    @Override
    public String getAdFormat() {
        // The catch also covers a null revenueAd, a null format or a null waterfall, and returns
        // null in each case.
        try {
            return revenueAd.getFormat().getDisplayName();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getWaterfallName() {
        try {
            return revenueAd.getWaterfall().getName();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public double getRevenue() {
        // Returns 0 when no ad has been recorded.
        return revenueAd == null ? 0 : revenueAd.getRevenue();
    }

    @Override
    public ZMediationInfo getMediationInfo() {
        // The instance reports its own mediation details, using revenueAd as the source.
        return this;
    }

    @Override
    public boolean isMediationInstance() {
        return true;
    }
}
