/*
 * Wraps one Mintegral new-interstitial handler for the InterInstance base class. The first
 * cacheImpl builds the handler on the UI thread from the placement and unit ids. It also attaches
 * a listener that forwards load, show, show failure and close events. Every cacheImpl then asks
 * the handler to load. releaseAd drops the handler, so the next cacheImpl builds a fresh one.
 * isReady and showImpl both depend on a handler existing.
 */
package com.velsavan.ad.adapter.mintegral;

import com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler;
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

/**
 * Interstitial over one MBNewInterstitialHandler: the adunit id is the Mintegral unit id and the
 * secondary id its placement id.
 */
public class MIntegralInterInstance extends InterInstance {
    /**
     * Written inside UI thread jobs and read by isReady and showImpl.
     */
    private MBNewInterstitialHandler interstitialHandler;

    public MIntegralInterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);
    }

    @Override
    public boolean cacheImpl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The handler and its listener are created once and reused for later loads
                    // until releaseAd clears the field.
                    if (interstitialHandler == null) {
                        interstitialHandler = new MBNewInterstitialHandler(AdManager.getInstance().getActivity(), adunit.secondaryId, adunit.id);
                        interstitialHandler.setInterstitialVideoListener(new NewInterstitialListener() {
                            @Override
                            public void onResourceLoadSuccess(MBridgeIds ids) {
                                onAdLoadSucceed();
                            }

                            @Override
                            public void onResourceLoadFail(MBridgeIds ids, String message) {
                                onAdLoadFailed(message);
                            }

                            @Override
                            public void onAdShow(MBridgeIds ids) {
                                onAdOpened();
                            }

                            @Override
                            public void onShowFail(MBridgeIds ids, String message) {
                                onAdOpenFailed(message);
                            }

                            @Override
                            public void onAdClose(MBridgeIds ids, RewardInfo rewardInfo) {
                                onAdClosed();
                            }
                        });
                    }
                    // Runs on every cacheImpl, whether the handler was just built or reused.
                    interstitialHandler.load();
                } catch (Exception e) {
                    // Any exception from building or loading ends as a load failure instead of
                    // escaping the UI thread job.
                    onAdLoadFailed(e.getLocalizedMessage());
                }
            }
        });
        // True only means the job was posted; the listener reports the outcome.
        return true;
    }

    @Override
    public boolean isReady() {
        // False until the first load job has run, because the handler is still null.
        return super.isReady() && interstitialHandler != null && interstitialHandler.isReady();
    }

    @Override
    public boolean showImpl() {
        if (interstitialHandler == null) {
            // No handler means no load job has run since creation or release, so there is nothing
            // to show.
            return false;
        }
        runOnUiThread(() -> interstitialHandler.show());
        return true;
    }

    @Override
    public void releaseAd() {
        // Only the reference is cleared; the next cacheImpl creates a new handler and listener.
        interstitialHandler = null;
    }
}
