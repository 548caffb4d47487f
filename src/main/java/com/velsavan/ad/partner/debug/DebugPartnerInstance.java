/*
 * Provides a stand-alone fake network: initialize succeeds at once, and the three factories return
 * anonymous interstitial, rewarded and app open instances that share two helpers. Loading only
 * reports success through the ad thread. Showing needs a current activity and builds a dialog on
 * the UI thread, which reports opened after it is shown and, on dismissal, rewarded (rewarded
 * instances only) and then closed. releaseAd does nothing.
 */
package com.velsavan.ad.partner.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.AppOpenInstance;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenApp;

/**
 * The "zendebug" partner, registered outside production: its ads load at once and show as a plain
 * dialog whose dismissal closes the ad (Placement.pushDebugInstance caches them).
 */
public class DebugPartnerInstance extends PartnerInstance {

    @Override
    public String getPartnerName() {
        return "zendebug";
    }

    @Override
    public String getSDKVersion() {
        return ZenApp.getSdkVersion();
    }

    @Override
    public boolean initialize(Context context, AdPartner adPartner, OnInitializeListener listener) {
        // The listener is called on the calling thread before initialize returns, so it runs
        // inside this call.
        listener.onInitialized(true);
        return true;
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        return new InterInstance(adunit, listener, group) {
            @Override public boolean cacheImpl() { return loadDebugAd(this); }
            @Override public boolean showImpl() { return showDebugAd(this); }
            @Override public void releaseAd() { }
        };
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        return new RVInstance(adunit, listener, group) {
            @Override public boolean cacheImpl() { return loadDebugAd(this); }
            @Override public boolean showImpl() { return showDebugAd(this); }
            @Override public void releaseAd() { }
        };
    }

    @Override
    public AdInstance createAppOpen(Adunit adunit, AdInstanceListener listener, AdunitGroup group) {
        return new AppOpenInstance(adunit, listener, group) {
            @Override public boolean cacheImpl() { return loadDebugAd(this); }
            @Override public boolean showImpl() { return showDebugAd(this); }
            @Override public void releaseAd() { }
        };
    }

    static boolean loadDebugAd(AdInstance instance) {
        // The success callback goes through runOnAdThread, so the listener hears it on the ad
        // thread whatever thread called cacheImpl.
        instance.runOnAdThread(instance::onAdLoadSucceed);
        return true;
    }

    /** The dialog opens the ad; dismissing it closes it (a rewarded ad is rewarded first). */
    static boolean showDebugAd(AdInstance instance) {
        Activity activity = AdManager.getInstance().getCurrentActivity();
        // With no current activity there is no window to hold the dialog, so the show fails at
        // once with false.
        if (activity == null) {
            return false;
        }
        // The dialog must be built on the UI thread; showDebugAd returns true before the dialog is
        // on screen.
        activity.runOnUiThread(() -> {
            new AlertDialog.Builder(activity)
                    .setTitle("Debug " + instance.getAdType())
                    .setMessage(instance.adunit.id)
                    .setPositiveButton("Close", null)
                    .setOnDismissListener(dialog -> {
                        // Runs on every dismissal, by the Close button or otherwise, and a
                        // rewarded instance is rewarded before it is closed.
                        if (instance instanceof RVInstance) {
                            instance.onAdRewarded();
                        }
                        instance.onAdClosed();
                    })
                    .show();
            // Reported after show() returns, on the UI thread.
            instance.onAdOpened();
        });
        return true;
    }
}
