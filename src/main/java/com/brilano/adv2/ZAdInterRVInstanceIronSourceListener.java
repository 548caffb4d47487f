/*
 * Routes IronSource demand-only rewarded-video events to ZAdInterRVInstanceIronSourceAndroid
 * objects keyed by instance id. One lazily created instance holds the map and a single SDK
 * listener, which getRewardedListener hands out. Each event looks up its id and calls the matching
 * *Impl callback; events for ids with no registered object are dropped. Objects add themselves
 * when constructed and remove themselves in destroy.
 */
package com.brilano.adv2;

import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.HashMap;

public class ZAdInterRVInstanceIronSourceListener {

    /**
     * Created on the first getInstance call and never reset.
     */
    private static ZAdInterRVInstanceIronSourceListener instance = null;

    /**
     * Holds at most one object per id. The callers shown change it only inside
     * TortaNix.AsyncRunOnUiThread tasks.
     */
    private HashMap<String, ZAdInterRVInstanceIronSourceAndroid> listenerMap = new HashMap<String, ZAdInterRVInstanceIronSourceAndroid>();

    private static String TAG = "ZAdIronSource";

    private ZAdInterRVInstanceIronSourceListener() {

    }

    public static ZAdInterRVInstanceIronSourceListener getInstance() {
        if (instance == null) {
            instance = new ZAdInterRVInstanceIronSourceListener();
        }
        return instance;
    }

    private final ISDemandOnlyRewardedVideoListener rewardedListener = new ISDemandOnlyRewardedVideoListener() {

        @Override
        public void onRewardedVideoAdOpened(String instanceId) {
        }

        @Override
        public void onRewardedVideoAdClosed(String instanceId) {
            if (listenerMap.containsKey(instanceId)) {
                listenerMap.get(instanceId).onAdClosedImpl();
            }
        }

        // Availability doubles as the load result. true maps to a loaded ad; false maps to a load
        // failure whose message carries the id, for example "IronSource rewarded video load failed
        // : abc" for id abc.
        @Override
        public void onRewardedVideoAvailabilityChanged(String instanceId, boolean isAvailable) {
            if (listenerMap.containsKey(instanceId)) {
                if (isAvailable) {
                    listenerMap.get(instanceId).onAdLoadedImpl();
                } else {
                    listenerMap.get(instanceId).onAdFailedToLoadImpl("IronSource rewarded video load failed : " + instanceId);
                }
            }
        }

        // The event is logged before the lookup, so a reward for an unregistered id still leaves a
        // log line.
        @Override
        public void onRewardedVideoAdRewarded(String instanceId, Placement placement) {
            Log.i(TAG, "ZAd => onRewardedVideoAdRewarded, instanceId: " + instanceId + " placement: " + placement);
            if (listenerMap.containsKey(instanceId)) {
                Log.i(TAG, "ZAd => onRewardedVideoAdRewarded, listenerMap.containsKey and call onAdRewardedImpl instanceId: " + instanceId);
                listenerMap.get(instanceId).onAdRewardedImpl();
            }
        }

        // Show failures are logged whether or not the id is registered; only registered ids get
        // the SDK's error message forwarded.
        @Override
        public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError ironSourceError) {
            Log.e(TAG, "ZAd => onRewardedVideoAdShowFailed, instanceId: " + instanceId);
            if (listenerMap.containsKey(instanceId)) {
                listenerMap.get(instanceId).onAdShowFailedImpl(ironSourceError.getErrorMessage());
            }
        }

        @Override
        public void onRewardedVideoAdClicked(String instanceId, Placement placement) {
            if (listenerMap.containsKey(instanceId)) {
                listenerMap.get(instanceId).onAdClickedImpl();
            }
        }


    };

    public void addListener(String adUnit, ZAdInterRVInstanceIronSourceAndroid listener) {
        // Replaces any instance already mapped to adUnit, so the latest registration is kept.
        listenerMap.put(adUnit, listener);
    }

    public void removeListener(String adUnit, ZAdInterRVInstanceIronSourceAndroid listener) {
        // Removes the entry only while adUnit is still mapped to this instance.
        if (listenerMap.get(adUnit) == listener) {
            // Because the check uses ==, destroying an older object leaves a newer one registered
            // under the same id in place.
            listenerMap.remove(adUnit);
        }
    }

    public boolean containsListener(String adUnit) {
        return listenerMap.containsKey(adUnit);
    }

    /**
     * Each call returns the same listener object. It reads the map when an event arrives, so
     * objects registered after the listener was handed out still receive events.
     */
    public ISDemandOnlyRewardedVideoListener getRewardedListener() {
        return rewardedListener;
    }

}
