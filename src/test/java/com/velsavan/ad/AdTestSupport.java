package com.velsavan.ad;

import static net.brilano.GameStart.waitFor;

import android.app.Activity;

import com.velsavan.ad.adapter.AdapterTestSupport;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.ad.model.bo.Placement;

import net.brilano.GameStart;

import java.util.ArrayList;
import java.util.List;

/**
 * What the ad tests share: the program's start as far as ads need it (the Application has run
 * ZenApp.init, which created AdManager; the launcher opens the game activity).
 */
public final class AdTestSupport {
    private AdTestSupport() {
    }

    /** Starts the game activity once AdManager is ready. */
    public static Activity startMainActivity() throws InterruptedException {
        waitFor("AdManager init", () -> AdManager.getInstance().isReady());
        Activity activity = GameStart.launch(null);
        waitFor("partners registered", () -> AdManager.getInstance().getPartnerManager().getPartnerRuntime("applovin") != null);
        return activity;
    }

    /** Enables an ad type as the game does, and waits until it is and AppLovin MAX is ready. */
    public static void enable(String adType) throws InterruptedException {
        AdapterTestSupport.enable(adType);
        waitFor("AppLovin MAX ready", () -> AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("applovinMax"));
    }

    /** Lets the next show through the 2 s show interval. */
    public static void allowNextShow() {
        AdManager.getInstance().lastShowTime = 0;
    }

    /** Listener that records its callbacks as "opened:slot:params", "closed:slot:params:rewarded"... */
    public static class RecordingListener implements AdBannerListener {
        public final List<String> events = new ArrayList<>();

        @Override
        public synchronized void onAdOpened(String slot, String customParams) {
            events.add("opened:" + slot + ":" + customParams);
        }

        @Override
        public synchronized void onAdOpenFailed(String slot, String customParams) {
            events.add("openFailed:" + slot + ":" + customParams);
        }

        @Override
        public synchronized void onAdClosed(String slot, String customParams, boolean isRewarded) {
            events.add("closed:" + slot + ":" + customParams + ":" + isRewarded);
        }

        @Override
        public synchronized void onAdHeightChanged(int height) {
            events.add("height:" + height);
        }

        public synchronized boolean has(String event) {
            return events.contains(event);
        }
    }

    public static Placement placement(String adType) {
        return AdManager.getInstance().getPlacementManagerByType(adType).getPlacementsArray().get(0);
    }

    /** The placement's ad instance of an adunit, from any of its groups. */
    public static AdInstance instance(Placement placement, String adunitId) {
        for (AdInstanceGroup group : placement.getAdInstanceGroups()) {
            for (AdInstance instance : group.getAdInstanceList()) {
                if (instance.adunit.id.equals(adunitId)) return instance;
            }
        }
        throw new AssertionError("no instance of " + adunitId);
    }
}
