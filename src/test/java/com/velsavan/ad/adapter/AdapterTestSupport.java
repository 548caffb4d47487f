package com.velsavan.ad.adapter;

import static com.velsavan.ad.AdTestSupport.allowNextShow;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonParser;
import com.tortanix.connect.CocosWrapper;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.AdTestSupport;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.model.bo.BannerInstance;

import stubserver.AdRoutes;

/**
 * What the adapter tests share: the program's start with an ad config naming a network's partner
 * and adunits, and one round per format through AdManager: cached, shown, reported to the game's
 * listener.
 */
public final class AdapterTestSupport {
    private AdapterTestSupport() {
    }

    /**
     * An ad config with the given partners and, per ad type, a "default" placement of one adunit
     * group ("type", group, ...; see {@link #group}).
     */
    public static String config(String partners, String... typesAndGroups) {
        StringBuilder config = new StringBuilder("{\"tag\":\"zenjoy-ads-3.0\",\"version\":1,\"adgroup_name\":\"adapters\","
                + "\"partners\":[" + partners + "]");
        for (int i = 0; i < typesAndGroups.length; i += 2) {
            String type = typesAndGroups[i].equals("banner") ? "banner2" : typesAndGroups[i];
            config.append(",\"").append(type).append("\":{\"placements\":[{\"slot\":\"default\",\"adunitGroup\":{\"g\":")
                    .append(typesAndGroups[i + 1]).append("}}]}");
        }
        return config.append('}').toString();
    }

    /** An adunit group: its adunits, after its other fields ("\"isSequentialCache\":true," ...). */
    public static String group(String fields, String... adunits) {
        return "{" + fields + "\"adunits\":[" + String.join(",", adunits) + "]}";
    }

    /** Enables an ad type as the game does (which initialises the partners), and waits until it is. */
    public static void enable(String adType) throws InterruptedException {
        CocosWrapper.setAdTypeEnabled(adType, true);
        waitFor(adType + " enabled", () -> AdManager.getInstance().isAdTypeEnabled(adType));
    }

    /**
     * The program's start with this ad config, as a stored config that the ad config server also
     * answers: applied before the main activity. Its partners initialise when the game enables an ad type.
     */
    public static Activity start(String config) throws InterruptedException {
        AdRoutes.putAdConfig(1, "adapters", config);
        waitFor("AdManager init", () -> AdManager.getInstance().isReady());
        AdConfigManager.getInstance().initWithConfig(JsonParser.parseString(config).getAsJsonObject());
        return AdTestSupport.startMainActivity();
    }

    /** Enables the ad type; its default placement caches, shows and reports opened, then closed. */
    public static void showsFullscreen(String adType, Activity activity) throws InterruptedException {
        AdManager ads = AdManager.getInstance();
        AdTestSupport.RecordingListener listener = new AdTestSupport.RecordingListener();
        boolean rewarded = adType.equals("rewardedVideo");
        if (rewarded) {
            ads.addRewardedVideoListener(listener);
        } else if (adType.equals("interstitial")) {
            ads.addInterstitialListener(listener);
        } else {
            ads.addAppOpenListener(listener);
        }
        enable(adType);
        waitFor(adType + " cached", () -> rewarded ? ads.hasRewardedVideo("default")
                : adType.equals("interstitial") ? ads.hasInterstitial("default") : ads.hasAppOpen("default"));
        allowNextShow();
        if (rewarded) {
            ads.showRewardedVideo("default", adType, activity);
        } else if (adType.equals("interstitial")) {
            ads.showInterstitial("default", adType, activity);
        } else {
            ads.showAppOpen("default", adType, activity);
        }
        waitFor(adType + " closed", () -> listener.has("closed:default:" + adType + ":" + rewarded));
        assertEquals("opened:default:" + adType, listener.events.get(0));
    }

    /** Enables banners and shows one: on the activity's content view, its height reported; then hidden. */
    public static BannerInstance showsBanner(Activity activity) throws InterruptedException {
        AdManager ads = AdManager.getInstance();
        AdTestSupport.RecordingListener listener = new AdTestSupport.RecordingListener();
        ads.addBannerListener(listener);
        enable("banner");
        CocosWrapper.showBanner(0);
        waitFor("banner on screen", ads::isBannerShowing);
        waitFor("banner height reported", () -> listener.events.stream().anyMatch(e -> e.startsWith("height:") && !e.equals("height:0")));
        BannerInstance shown = ads.getBannerManager().currentBanner;
        assertNotNull(shown);
        View banner = shown.getBanner();
        assertSame(activity.findViewById(android.R.id.content), banner.getParent());
        CocosWrapper.hideBanner();
        waitFor("banner hidden", () -> listener.has("height:0"));
        return shown;
    }
}
