/*
 * Drives IronSource demand-only interstitials, where each instance is addressed by its ad unit id.
 * The SDK reports every event to one global listener together with the instance id. The static
 * Listener therefore keeps a map from id to object and routes each callback to the registered
 * object, dropping callbacks for ids with no entry. The constructor registers before posting the
 * load to the UI thread, and destroy() removes the registration. IsReady combines the SDK
 * readiness check, network connectivity and the base-class m_isReady flag.
 */
package com.brilano.adv2;

import android.os.Handler;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.brilano.tortanix.TortaNix;

import java.util.HashMap;

/**
 * For IronSource SDK,
 * The interstitial callback will need to be able to find the right ad instance
 * In addition, Load request on an instance is done on the main thread
 */
public class ZAdInterInstanceIronSourceAndroid extends ZAdInterInstanceBase {
    private static String TAG = "IronSource";

    private final String m_adUnitId;

    private ZAdInterInstanceIronSourceAndroid(String adUnitId, long param) {
        super(param);
        m_adUnitId = adUnitId;

        // Registration comes first so that a ready or failed callback that arrives quickly still
        // finds this instance.
        Listener.registerAdInstance(this, m_adUnitId);

        TortaNix.AsyncRunOnUiThread(() -> IronSource.loadISDemandOnlyInterstitial(m_adUnitId));
    }

    ////////////////////    Native JNI calling    ///////////////////////////////////////////////////////
    private boolean IsReady() {
        // All three conditions must hold. For example, an ad the SDK reports as ready still counts
        // as not ready while TortaNix reports no network connection.
        if (!IronSource.isISDemandOnlyInterstitialReady(m_adUnitId))
            return false;

        if (!TortaNix.isNetworkConnected())
            return false;

        return m_isReady;
    }

    /**
     * Returns true when the show was scheduled, not when it succeeded. Readiness is checked again
     * on the UI thread, and a change in the meantime is reported through onAdShowFailedImpl.
     */
    private boolean Show() {
        if (!IsReady())
            return false;

        TortaNix.AsyncRunOnUiThread(() -> {
            if (!IsReady()) {
                onAdShowFailedImpl("ad not ready");
                return;
            }

            IronSource.showISDemandOnlyInterstitial(m_adUnitId);
        });

        return true;
    }

    @Override
    protected void destroy() {
        // Only this instance's own map entry is removed, so a newer instance registered for the
        // same id keeps receiving callbacks.
        Listener.unregisterAdInstance(this, m_adUnitId);
    }

    ////////////////////    Native methods    ///////////////////////////////////////////////////////
    @Override
    protected native void onAdLoadSucceed(long param);

    @Override
    protected native void onAdShowFailed(long param, String error);

    @Override
    protected native void onAdLoadFailed(long param, String error);

    @Override
    protected native void onAdClick(long param);

    @Override
    protected native void onAdClose(long param);

    ////////////////////    Listener    ///////////////////////////////////////////////////////
    private static class Listener implements ISDemandOnlyInterstitialListener {
        /**
         * The single listener is created on the first registration and installed with the SDK
         * once. put replaces any earlier instance under the same id, so the most recent instance
         * for an id receives its callbacks.
         */
        public static void registerAdInstance(ZAdInterInstanceIronSourceAndroid adInstance, String adUnitId) {
            if (m_instance == null) {
                m_instance = new Listener();
                IronSource.setISDemandOnlyInterstitialListener(m_instance);
            }
            m_fromIdToAdInstance.put(adUnitId, adInstance);
        }

        public static void unregisterAdInstance(ZAdInterInstanceIronSourceAndroid adInstance, String adUnitId) {
            // A later instance registered for the same id keeps its entry.
            if (m_fromIdToAdInstance.get(adUnitId) == adInstance) {
                m_fromIdToAdInstance.remove(adUnitId);
            }
        }

        /**
         * Returns null when no instance is registered for the id, and every callback below then
         * ignores the event.
         */
        ZAdInterInstanceIronSourceAndroid getAdInstance(String adUnitId) {
            if (m_fromIdToAdInstance.containsKey(adUnitId))
                return m_fromIdToAdInstance.get(adUnitId);

            return null;
        }

        @Override
        public void onInterstitialAdReady(String s) {
            ZAdInterInstanceIronSourceAndroid instance = getAdInstance(s);
            if (null != instance)
                instance.onAdLoadedImpl();
        }

        @Override
        public void onInterstitialAdLoadFailed(String s, IronSourceError ironSourceError) {
            ZAdInterInstanceIronSourceAndroid instance = getAdInstance(s);
            if (null != instance)
                instance.onAdFailedToLoadImpl(ironSourceError.getErrorMessage());
        }

        @Override
        public void onInterstitialAdClosed(final String s) {
            // new Handler() binds to the looper of the thread delivering the callback, and the
            // close is reported 500 ms later. The instance is looked up when the delayed task
            // runs, so a close for an instance unregistered within that window is dropped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ZAdInterInstanceIronSourceAndroid instance = getAdInstance(s);
                    if (null != instance)
                        instance.onAdClosedImpl();
                }
            }, 500); // report the close with a short delay
        }

        @Override
        public void onInterstitialAdShowFailed(String s, IronSourceError ironSourceError) {
            Log.e(TAG, "ZAd => Inter IronSource failed to show: " + s);
            ZAdInterInstanceIronSourceAndroid instance = getAdInstance(s);
            if (null != instance)
                instance.onAdShowFailedImpl(ironSourceError.getErrorMessage());
        }

        @Override
        public void onInterstitialAdClicked(String s) {
            ZAdInterInstanceIronSourceAndroid instance = getAdInstance(s);
            if (null != instance)
                instance.onAdClickedImpl();
        }

        // Empty implementation
        @Override
        public void onInterstitialAdShowSucceeded(String s) {
        }

        @Override
        public void onInterstitialAdOpened(String s) {
        }

        ////////////////////    Members    ///////////////////////////////////////////////////////
        private static HashMap<String, ZAdInterInstanceIronSourceAndroid> m_fromIdToAdInstance = new HashMap<>();
        private static Listener m_instance;
    }
}
