/*
 * Keeps one shared registry of ad instances keyed by string, plus one Chartboost delegate that
 * forwards SDK events to entries under the two fixed keys "interstitial" and "rewardedVideo". The
 * location argument of every callback is ignored, so every interstitial event goes to the instance
 * under "interstitial" and every rewarded-video event to the one under "rewardedVideo". Instances
 * register themselves with their ad unit id as the key, so only ids equal to those keys ever
 * receive events. Each forwarding callback first checks that the key is present, then casts the
 * entry to the Chartboost interstitial or rewarded-video class and calls its *Impl method.
 */
package com.brilano.adv2;

import android.util.Log;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import java.util.HashMap;

public class ZAdInterInstanceChartboostListener {
    /**
     * Holds at most one instance per key: a later put for the same key replaces the earlier
     * instance.
     */
    private HashMap<String, ZAdInstanceBase> listenerMap = new HashMap<>();

    /**
     * Created lazily on the first call, with no locking.
     */
    public static ZAdInterInstanceChartboostListener getInstance() {
        if (instance == null)
            instance = new ZAdInterInstanceChartboostListener();
        return instance;
    }

    private static ZAdInterInstanceChartboostListener instance;

    private ZAdInterInstanceChartboostListener() {
    }

    public void addListener(String adUnitId, ZAdInstanceBase listener) {
        // Replaces any instance already under this id, and that instance then receives no more
        // events.
        listenerMap.put(adUnitId, listener);
    }

    public void removeListener(String adUnitId, ZAdInstanceBase listener) {
        // Compares by reference, so destroying an older instance after a newer one took over the
        // same id leaves the newer registration in place.
        if (listenerMap.get(adUnitId) == listener) {
            listenerMap.remove(adUnitId);
        }
    }

    public boolean containsListener(String adUnitId) {
        return listenerMap.containsKey(adUnitId);
    }

    private static String TAG = "ZAdChartboost";

    /**
     * Lookup keys for event routing. An instance gets events only if its adUnitId equals one of
     * these strings.
     */
    private static String CHARTBOOST_INTERSTITIAL = "interstitial";
    private static String CHARTBOOST_REWARDED_VIDEO = "rewardedVideo";

    public ChartboostDelegate getChartboostListener() {
        return chartboostListener;
    }

    /**
     * All forwarding callbacks below follow the same pattern. Callbacks with empty bodies drop
     * their events.
     */
    private final ChartboostDelegate chartboostListener = new ChartboostDelegate() {
        @Override
        public void didInitialize() {
        }

        @Override
        public void didCacheInPlay(String location) {
        }

        @Override
        public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
        }

        @Override
        public void didDismissInterstitial(String location) {
        }

        @Override
        public void didCloseInterstitial(String location) {
            // The entry under "interstitial" must be a ZAdInterInstanceChartboostAndroid. Any
            // other ZAdInstanceBase registered under that key makes this cast throw
            // ClassCastException.
            if (listenerMap.containsKey(CHARTBOOST_INTERSTITIAL)) {
                ((ZAdInterInstanceChartboostAndroid) listenerMap.get(CHARTBOOST_INTERSTITIAL)).onAdClosedImpl();
            }
        }

        @Override
        public void didClickInterstitial(String location) {
            if (listenerMap.containsKey(CHARTBOOST_INTERSTITIAL)) {
                ((ZAdInterInstanceChartboostAndroid) listenerMap.get(CHARTBOOST_INTERSTITIAL)).onAdClickedImpl();
            }
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            Log.i(TAG, "ZAd => didCacheRewardedVideo, instanceId: " + CHARTBOOST_REWARDED_VIDEO + "");
            // The rewarded-video callbacks cast to ZAdInterRVInstanceChartboostAndroid, so the
            // entry under "rewardedVideo" must be of that class.
            if (listenerMap.containsKey(CHARTBOOST_REWARDED_VIDEO)) {
                ((ZAdInterRVInstanceChartboostAndroid) listenerMap.get(CHARTBOOST_REWARDED_VIDEO)).onAdLoadedImpl();
            }
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            // The error is added by string concatenation, so its toString text ends up at the end
            // of the message passed to the native load-failure hook.
            if (listenerMap.containsKey(CHARTBOOST_INTERSTITIAL)) {
                ((ZAdInterInstanceChartboostAndroid) listenerMap.get(CHARTBOOST_INTERSTITIAL)).onAdFailedToLoadImpl("Chartboost interstitial load failed : " + error);
            }
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            Log.i(TAG, "ZAd => didFailToLoadRewardedVideo, instanceId: " + CHARTBOOST_REWARDED_VIDEO + "");
            if (listenerMap.containsKey(CHARTBOOST_REWARDED_VIDEO)) {
                ((ZAdInterRVInstanceChartboostAndroid) listenerMap.get(CHARTBOOST_REWARDED_VIDEO)).onAdFailedToLoadImpl("Chartboost rewarded video load failed : " + error);
            }
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            // The close reaches onAdClosedImpl, which clears m_isReady for the rewarded instance.
            if (listenerMap.containsKey(CHARTBOOST_REWARDED_VIDEO)) {
                ((ZAdInterRVInstanceChartboostAndroid) listenerMap.get(CHARTBOOST_REWARDED_VIDEO)).onAdClosedImpl();
            }
        }

        @Override
        public void didClickRewardedVideo(String location) {
            if (listenerMap.containsKey(CHARTBOOST_REWARDED_VIDEO)) {
                ((ZAdInterRVInstanceChartboostAndroid) listenerMap.get(CHARTBOOST_REWARDED_VIDEO)).onAdClickedImpl();
            }
        }

        // The reward amount is not passed on. Only the fact of completion reaches
        // onAdRewardedImpl.
        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            Log.i(TAG, "ZAd => onRewardedVideoAdRewarded, instanceId: " + CHARTBOOST_REWARDED_VIDEO + "");
            if (listenerMap.containsKey(CHARTBOOST_REWARDED_VIDEO)) {
                Log.i(TAG, "ZAd => onRewardedVideoAdRewarded, listenerMap.containsKey and call onAdRewardedImpl instanceId: " + CHARTBOOST_REWARDED_VIDEO + "");
                ((ZAdInterRVInstanceChartboostAndroid) listenerMap.get(CHARTBOOST_REWARDED_VIDEO)).onAdRewardedImpl();
            }
        }

        @Override
        public void didDismissRewardedVideo(String location) {
        }

        @Override
        public void didCacheInterstitial(String location) {
            // Caching is the load signal for interstitials. It sets m_isReady through
            // onAdLoadedImpl.
            Log.i(TAG, "ZAd => didCacheInterstitial, instanceId: " + CHARTBOOST_INTERSTITIAL + "");
            if (listenerMap.containsKey(CHARTBOOST_INTERSTITIAL)) {
                ((ZAdInterInstanceChartboostAndroid) listenerMap.get(CHARTBOOST_INTERSTITIAL)).onAdLoadedImpl();
            }
        }

        @Override
        public void didDisplayInterstitial(String location) {
            Log.i(TAG, "ZAd => didDisplayInterstitial, instanceId: " + CHARTBOOST_INTERSTITIAL + "");
        }

        @Override
        public void didFailToRecordClick(String location, CBError.CBClickError error) {
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            // Returning true lets every interstitial display go ahead. The rewarded-video and
            // request callbacks below do the same.
            return true;
        }

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            return true;
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            return true;
        }

        @Override
        public void willDisplayInterstitial(String location) {
        }

        @Override
        public void willDisplayVideo(String location) {
        }
    };
}
