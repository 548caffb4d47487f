/*
 * Remembers one burl and bid price per ad instance and sends it through UnifiedS2SBurlClient at
 * most once per binding. State lives in a synchronized WeakHashMap, so an entry goes away once its
 * instance is no longer strongly referenced. bindBurl must come before fireBurl for anything to be
 * sent.
 */
package com.velsavan.ad.model.bo;

import com.velsavan.ad.manager.UnifiedS2SBurlClient;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdInstanceS2SBurlHelper {
    private static final Map<AdInstance, BurlState> BURL_STATES = Collections.synchronizedMap(new WeakHashMap<AdInstance, BurlState>());

    /**
     * A null instance or an empty burl is ignored; binding again replaces the state and resets its
     * fired flag.
     */
    public static void bindBurl(AdInstance instance, String burl, double bidPrice) {
        if (instance == null || burl == null || burl.length() == 0) {
            return;
        }
        synchronized (BURL_STATES) {
            BURL_STATES.put(instance, new BurlState(burl, bidPrice));
        }
    }

    public static void clearBurl(AdInstance instance) {
        if (instance == null) {
            return;
        }
        synchronized (BURL_STATES) {
            BURL_STATES.remove(instance);
        }
    }

    /**
     * compareAndSet lets only the first call per bound state send, and the entry stays, so later
     * calls do nothing until a new bind. Example: a resolved price of 0 with a bound 1.5 sends
     * 1.5, while a resolved 2.0 sends 2.0.
     */
    public static void fireBurl(AdInstance instance, double resolvedNetworkPrice) {
        if (instance == null) {
            return;
        }
        BurlState state;
        synchronized (BURL_STATES) {
            state = BURL_STATES.get(instance);
        }
        if (state == null) {
            return;
        }
        if (!state.fired.compareAndSet(false, true)) {
            return;
        }

        double finalPrice = resolvedNetworkPrice > 0 ? resolvedNetworkPrice : state.price;
        UnifiedS2SBurlClient.fireBurl(state.burl, finalPrice);
    }

    public static BurlState getStateForTest(AdInstance instance) {
        synchronized (BURL_STATES) {
            return BURL_STATES.get(instance);
        }
    }

    public static class BurlState {
        final String burl;
        final double price;
        final AtomicBoolean fired = new AtomicBoolean(false);

        public BurlState(String burl, double price) {
            this.burl = burl;
            this.price = price;
        }
    }
}
