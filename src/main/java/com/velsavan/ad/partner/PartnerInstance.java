/*
 * Base class for an ad partner adapter: it acts as an InstanceCreator whose format methods return
 * null until overridden, and it drives partner initialization. init rejects repeat calls and
 * banned partners, applies any stored user consent, then marks the partner initialized and stamps
 * the start time. It then calls the subclass initialize with an InitCallback wrapping this partner
 * and the listener. The result arrives either through that callback or, when initialize returns
 * false, through a task posted to the ad worker handler that records failure. Every listener
 * notification passes through dispatchInitResult.
 */
package com.velsavan.ad.partner;

import android.app.Application;
import android.content.Context;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.BadDeviceManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.MediationProvider;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenModuleValidationResult;

import java.util.Date;

public abstract class PartnerInstance implements InstanceCreator {

    /**
     * Receives the final init result once per init call, always on the ad worker handler.
     */
    public interface OnInitializeListener {
        void onInitialized(boolean success);
    }

    /**
     * Null until init passes its checks, and read by both duration computations.
     */
    public Date initStartTime;
    /**
     * Set before the subclass starts and never reset, even when init fails, so any later init call
     * is refused.
     */
    public boolean initialized;

    public AdPartner adPartner = null;
    /**
     * Written by InitResultRunnable or by the failure task in init; getIsReadyToUse requires it.
     */
    public boolean initSucceeded = false;
    public boolean banned = false;
    /**
     * Whole seconds, because the millisecond difference is truncated before the float cast.
     */
    public float initDurationSeconds = 0;

    /**
     * The listener call is posted, so it always runs later on the ad worker handler, even for
     * immediate rejections. A null listener is skipped, and a listener exception is logged rather
     * than propagated.
     */
    public final void dispatchInitResult(final OnInitializeListener listener, final boolean success){
        AdManager.getInstance().getAdWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (listener != null) {
                        listener.onInitialized(success);
                    }
                }catch (Exception e) {
                    LogTool.e("tortanix", e.getLocalizedMessage());
                }
            }
        });
    }

    public boolean usesAdapterManagedLoadTimeout() {
        return false;
    }

    public void init(Context context,
                     AdPartner adPartner,
                     OnInitializeListener initializeListener) {
        // A repeat call reports false but leaves the first initialization's state untouched.
        // getAdPartner is non-null here because adPartner is assigned before initialized is set.
        if (initialized) {
            LogTool.e("tortanix","partner init skipped: " + this.getAdPartner().name + " is already initialized.");
            dispatchInitResult(initializeListener, false);
            return;
        }

        this.adPartner = adPartner;
        banned = adPartner.banned;

        //BAN 除非是作为外部mediation的provider使用，否则初始化不成功
        if (!adPartner.useAsMediationProvider
                && (AdManager.isProduction() || BadDeviceManager.getInstance().isEnabled())
                && (banned || BadDeviceManager.getInstance().isBadDeviceFor(adPartner.name))) {
            // On a ban, initialized stays false and initStartTime is not set, so a later init call
            // can still try again.
            LogTool.e("tortanix", "partner init skipped: " + this.getAdPartner().name + " is banned.");
            dispatchInitResult(initializeListener, false);
            return;
        }

        ZenApp zenApp = ZenApp.INSTANCE;
        // Consent is applied before the subclass initialize runs, and only when the user has
        // already answered.
        if (zenApp.getUserConsent().getHasGotUserConsent()) {
            setUserConsentAccepted(zenApp.getUserConsent().getConsentType());
        }

        // Setting this before initialize means duplicate calls are rejected even while
        // initialization is still in progress.
        initialized = true;
        initStartTime = new Date();

        // A false return means the subclass did not start. A true return leaves reporting to the
        // InitCallback.
        if (!initialize(context, adPartner, new InitCallback(this, initializeListener))) {
            AdManager.getInstance().getAdWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Same whole-second truncation as in InitResultRunnable.
                    initDurationSeconds = (float)((new Date().getTime() - initStartTime.getTime()) / 1000);
                    PartnerInstance.this.initSucceeded = false;
                    com.velsavan.core.LogTool.i("tortanix", "Partner: " + PartnerInstance.this.adPartner.name + " initialized failed.");
                    dispatchInitResult(initializeListener, false);
                }
            });
        }
    }

    public void setAdPartner(AdPartner adPartner) {
        this.adPartner = adPartner;
    }

    public AdPartner getAdPartner() {
        return this.adPartner;
    }

    public abstract String getPartnerName();
    public abstract String getSDKVersion();
    public abstract boolean initialize(Context context, AdPartner adPartner, OnInitializeListener listener);

    /**
     * An initialized partner whose result has not arrived yet, or whose init failed, is not ready.
     */
    public boolean getIsReadyToUse() {
        return initialized && initSucceeded;
    }

    /**
     * Returns false before init, and also outside production unless the bad-device manager is
     * enabled. Otherwise the partner counts as banned if flagged or if its name is a bad device.
     */
    public boolean getIsBanned() {
        if (!initialized) {
            return false;
        }

        if (!AdManager.isProduction() && !BadDeviceManager.getInstance().isEnabled()) {
            return false;
        }

        return this.banned || (this.adPartner != null && BadDeviceManager.getInstance().isBadDeviceFor(this.adPartner.name));
    }

    /**
     * Keeps the local flag and the AdPartner record in step. The log shows the record's value when
     * one exists.
     */
    public void setBanned(boolean banned) {
        this.banned = banned;
        if (this.adPartner != null) {
            this.adPartner.banned = banned;
        }
        com.velsavan.core.LogTool.i("tortanix", "update partner " + (this.adPartner != null ? this.adPartner.name : null)
                + " banned status: " + (this.adPartner != null ? this.adPartner.banned : banned));
    }

    public void setMuted(boolean muted) {
        com.velsavan.core.LogTool.i("tortanix", "PartnerInstance setMuted: " + muted);
    }

    public int getPriority() {return Integer.MAX_VALUE; }

    public void validateModule(ZenModuleValidationResult validationResult) {

    }

    public void setUserConsentAccepted(String source) {

    }

    /**
     * Turns the new-user protection targeting of an ad type on or off, for partners that have it.
     */
    public void setNewUserProtectEnabled(String adType, boolean isEnable) {
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        com.velsavan.core.LogTool.w("tortanix", "PartnerInstance setVerboseLoggingEnabled unimplemented: " + enabled);
    }

    public boolean hasDebugView() {
        return false;
    }

    public void showDebugView() {
    }

    public boolean isSupportAdaptiveBanner() {
        return false;
    }

    public float getAdaptiveBannerHeight() {
        return 0;
    }

    public MediationProvider getMediationProvider() {
        return null;
    }

    /**
     * With app-open, mrec, native and banner defined here, subclasses must still supply rewarded
     * video, interstitial, getPartnerName, getSDKVersion and initialize.
     */
    @Override
    public AdInstance createAppOpen(Adunit adunit,
                                    AdInstanceListener listener,
                                    AdunitGroup group) {
        return null;
    }

    @Override
    public AdInstance createMrec(Adunit adunit,
                                 AdInstanceListener listener,
                                 AdunitGroup group) {
        return null;
    }

    @Override
    public AdInstance createNative(Adunit adunit,
                                   AdInstanceListener listener,
                                   AdunitGroup group) {
        return null;
    }

    @Override
    public AdInstance createBanner(Adunit adunit, AdInstanceListener listener) {
        return null;
    }

    public Application.ActivityLifecycleCallbacks getActivityLifecycleCallback() {
        return null;
    }

    /**
     * Comes from the AdManager singleton, not from the context passed to init.
     */
    public Context getContext() {
        return AdManager.getInstance().getContext();
    }

}
