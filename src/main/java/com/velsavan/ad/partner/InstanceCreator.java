/*
 * Contract for building one ad instance per ad format from an ad unit, a listener and, for most
 * formats, an AdunitGroup. Implementers must provide rewarded video, interstitial, banner and
 * app-open. Mrec and native have defaults that return null, so a null result means "format not
 * supported" as well as "creation failed".
 */
package com.velsavan.ad.partner;

import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public interface InstanceCreator {

    AdInstance createRewardedVideo(Adunit adunit,
                                   AdInstanceListener listener,
                                   AdunitGroup group);

    AdInstance createInterstitial(
            Adunit adunit,
            AdInstanceListener listener,
            AdunitGroup group);

    /**
     * Banner is the only format created without a group argument.
     */
    AdInstance createBanner(Adunit adunit, AdInstanceListener listener);

    /**
     * Implementations that do not override this produce no mrec instance.
     */
    default AdInstance createMrec(Adunit adunit,
                                  AdInstanceListener listener,
                                  AdunitGroup group) {
        return null;
    }

    default AdInstance createNative(Adunit adunit,
                                    AdInstanceListener listener,
                                    AdunitGroup group) {
        return null;
    }

    AdInstance createAppOpen(Adunit adunit,
                             AdInstanceListener listener,
                             AdunitGroup group);
}
