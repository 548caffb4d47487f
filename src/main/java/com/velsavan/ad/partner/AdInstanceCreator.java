/*
 * Static facade that hands each ad-format creation request to one registered InstanceCreator,
 * which is set through setInstanceCreator. Every create method returns null in two cases: when no
 * creator is registered, or when the creator throws. A thrown exception is logged under a fixed
 * tag and is not rethrown. A creator must therefore be registered before any instance is
 * requested, and callers must treat null as "no instance".
 */
package com.velsavan.ad.partner;

import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public class AdInstanceCreator {
    /**
     * Process-wide and shared by all the create methods below. Each setInstanceCreator call
     * replaces it, so the last registration wins.
     */
    public static InstanceCreator instanceCreator = null;

    public static void setInstanceCreator(InstanceCreator creator) {
        instanceCreator = creator;
    }

    public static AdInstance createRewardedVideo(Adunit adunit,
                                                 AdInstanceListener listener,
                                                 AdunitGroup bidGroup) {
        if (instanceCreator != null) {
            try {
                return instanceCreator.createRewardedVideo(adunit, listener, bidGroup);
            }catch (Exception exception){
                // Catching here keeps a failing creator from reaching the caller, and control
                // falls through to the null return below.
                LogTool.e("tortanixAdInstanceCreator", exception.getMessage());
            }
        }
        return null;
    }

    public static AdInstance createInterstitial(Adunit adunit,
                                                AdInstanceListener listener,
                                                AdunitGroup bidGroup) {
        if (instanceCreator != null) {
            try {
                return instanceCreator.createInterstitial(adunit, listener, bidGroup);
            } catch (Exception exception) {
                LogTool.e("tortanixAdInstanceCreator", exception.getMessage());
            }
        }
        return null;
    }

    /**
     * Unlike the other formats, banner takes no AdunitGroup, which matches the InstanceCreator
     * signature.
     */
    public static AdInstance createBanner(Adunit adunit, AdInstanceListener listener) {
        if (instanceCreator != null) {
            try {
                return instanceCreator.createBanner(adunit, listener);
            }catch (Exception exception){
                LogTool.e("tortanixAdInstanceCreator", exception.getMessage());
            }
        }
        return null;
    }

    /**
     * A null result can also come from the creator itself, because InstanceCreator's default
     * createMrec returns null unless it is overridden.
     */
    public static AdInstance createMrec(Adunit adunit,
                                        AdInstanceListener listener,
                                        AdunitGroup bidGroup) {
        if (instanceCreator != null) {
            try {
                return instanceCreator.createMrec(adunit, listener, bidGroup);
            } catch (Exception exception){
                LogTool.e("tortanixAdInstanceCreator", exception.getMessage());
            }
        }
        return null;
    }

    public static AdInstance createNative(Adunit adunit,
                                          AdInstanceListener listener,
                                          AdunitGroup bidGroup) {
        if (instanceCreator != null) {
            try {
                return instanceCreator.createNative(adunit, listener, bidGroup);
            }catch (Exception exception){
                LogTool.e("tortanixAdInstanceCreator", exception.getMessage());
            }
        }
        return null;
    }

    /**
     * PartnerInstance implements createAppOpen as null, so with a partner that does not override
     * it this also yields null.
     */
    public static AdInstance createAppOpen(Adunit adunit,
                                           AdInstanceListener listener,
                                           AdunitGroup bidGroup) {
        if (instanceCreator != null) {
            try {
                return instanceCreator.createAppOpen(adunit, listener, bidGroup);
            }catch (Exception exception){
                LogTool.e("tortanixAdInstanceCreator", exception.getMessage());
            }
        }
        return null;
    }

}
