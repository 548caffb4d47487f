/*
 * Wraps one Mintegral reward video handler for the RVInstance base class. The first cacheImpl
 * builds the handler on the UI thread from the placement and unit ids and attaches a listener that
 * forwards load, show, show failure and close. Later loads reuse the same handler. The reward is
 * decided inside the close callback. releaseAd drops the handler so that a later cacheImpl
 * rebuilds it. isReady and showImpl need a handler to exist.
 */
package com.velsavan.ad.adapter.mintegral;

import com.mbridge.msdk.out.MBRewardVideoHandler;
import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.out.RewardVideoListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

/**
 * Rewarded video over one MBRewardVideoHandler: the adunit id is the Mintegral unit id and the
 * secondary id its placement id. The reward is given when the ad closes after a complete view.
 */
public class MIntegralRVInstance extends RVInstance {
    /**
     * Assigned inside the UI thread job and read by isReady and showImpl.
     */
    private MBRewardVideoHandler rewardVideoHandler;

    public MIntegralRVInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);
    }

    @Override
    public boolean cacheImpl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Built once together with its listener, then reused until releaseAd sets the
                    // field back to null.
                    if (rewardVideoHandler == null) {
                        rewardVideoHandler = new MBRewardVideoHandler(AdManager.getInstance().getActivity(), adunit.secondaryId, adunit.id);
                        rewardVideoHandler.setRewardVideoListener(new RewardVideoListener() {
                            @Override
                            public void onVideoLoadSuccess(MBridgeIds ids) {
                                onAdLoadSucceed();
                            }

                            @Override
                            public void onVideoLoadFail(MBridgeIds ids, String message) {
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
                                // Reward is given only for a complete view, and before onAdClosed
                                // so listeners see it first. A video skipped early, where
                                // isCompleteView is false, only closes, and a null rewardInfo also
                                // gives no reward.
                                if (rewardInfo != null && rewardInfo.isCompleteView()) {
                                    onAdRewarded();
                                }
                                onAdClosed();
                            }
                        });
                    }
                    // Load is requested on every cacheImpl, including when the handler already
                    // existed.
                    rewardVideoHandler.load();
                } catch (Exception e) {
                    // Exceptions while building or loading are reported as a load failure.
                    onAdLoadFailed(e.getLocalizedMessage());
                }
            }
        });
        return true;
    }

    @Override
    public boolean isReady() {
        // False before the first load job has run, since the handler is then null.
        return super.isReady() && rewardVideoHandler != null && rewardVideoHandler.isReady();
    }

    @Override
    public boolean showImpl() {
        if (rewardVideoHandler == null) {
            // No handler exists yet or after releaseAd, so the show is refused.
            return false;
        }
        runOnUiThread(() -> rewardVideoHandler.show());
        return true;
    }

    @Override
    public void releaseAd() {
        // Drops only the reference, which makes the next cacheImpl build a new handler.
        rewardVideoHandler = null;
    }
}
