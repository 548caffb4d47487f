/*
 * Routes Vungle load and play callbacks to per-placement listeners. A lazily created singleton
 * keeps a map from placement id to AdCallbackImpl. It hands out two shared callback objects, which
 * look up the placement id the SDK reports and forward each event to the listener registered for
 * that id. Events for ids with no registered listener are only logged.
 */
package com.brilano.adv2;

import android.util.Log;

import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;

import java.util.HashMap;

public class VungleRVListener {
    /**
     * Created on the first getInstance call and never reset afterwards, so every caller shares one
     * map and one pair of SDK callbacks.
     */
    private static VungleRVListener instance = null;
    private String TAG = "VungleRV";

    /**
     * Keyed by placement reference id with one listener per id; a later addListener for the same
     * id replaces the earlier listener.
     */
    private HashMap<String, AdCallbackImpl> listenerMap = new HashMap<>();

    private VungleRVListener() {
    }

    public static VungleRVListener getInstance() {
        if (null == instance) {
            instance = new VungleRVListener();
        }

        return instance;
    }

    public void addListener(String adId, AdCallbackImpl listener) {
        listenerMap.put(adId, listener);
    }

    public void removeListener(String adId, AdCallbackImpl listener) {
        // Compares by identity, so an old listener that has since been replaced for the same id
        // cannot remove the newer registration.
        if (listenerMap.get(adId) == listener) {
            listenerMap.remove(adId);
        }
    }

    public boolean containsListener(String adId) {
        return listenerMap.containsKey(adId);
    }

    private final LoadAdCallback loadAdCallback = new LoadAdCallback() {
        @Override
        public void onAdLoad(String placementReferenceId) {
            Log.i(TAG, "load rewarded video success with id : " + placementReferenceId + " in : " + listenerMap);
            if (listenerMap.containsKey(placementReferenceId)) {
                listenerMap.get(placementReferenceId).onAdLoadedImpl();
            }
        }

        @Override
        public void onError(String placementReferenceId, Throwable throwable) {
            Log.i(TAG, "load rewarded video failed : " + placementReferenceId + ", " + throwable.getMessage());
            if (listenerMap.containsKey(placementReferenceId)) {
                listenerMap.get(placementReferenceId).onAdFailedToLoadImpl(throwable.getMessage());
            }
        }
    };

    private final PlayAdCallback playAdCallback = new PlayAdCallback() {
        @Override
        public void onAdStart(String placementReferenceId) {
        }

        @Override
        public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            Log.i(TAG, "rewarded video end with id : " + placementReferenceId);
            if (listenerMap.containsKey(placementReferenceId)) {
                if (wasCallToActionClicked) {
                    listenerMap.get(placementReferenceId).onAdClickedImpl();
                }
                if (wasSuccessfulView) {
                    AdCallbackImpl callback = listenerMap.get(placementReferenceId);
                    if (callback instanceof AdRewardCallbackImpl) {
                        AdRewardCallbackImpl rwdCallback = (AdRewardCallbackImpl) callback;
                        rwdCallback.onAdRewardedImpl();
                    }
                }
                listenerMap.get(placementReferenceId).onAdClosedImpl();
            }
        }

        @Override
        public void onError(String placementReferenceId, Throwable throwable) {
            Log.i(TAG, "play rewarded video failed with id: " + placementReferenceId + " with error: " + throwable.getMessage());
            if (listenerMap.containsKey(placementReferenceId)) {
                listenerMap.get(placementReferenceId).onAdShowFailedImpl(throwable.getMessage());
            }
        }
    };

    public LoadAdCallback getLoadAdCallback() {
        return loadAdCallback;
    }

    public PlayAdCallback getPlayAdCallback() {
        return playAdCallback;
    }
}
