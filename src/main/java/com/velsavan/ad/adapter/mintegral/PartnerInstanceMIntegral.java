/*
 * Connects the MBridge (Mintegral) SDK to the partner framework. initialize checks that the
 * partner config has an appId and appKey, builds the SDK configuration map from them, and starts
 * SDK init against the application object; the result arrives later through the optional listener.
 * Consent calls turn the privacy names "gdpr" and "ccpa" into SDK consent flags. The factory
 * methods create interstitial and rewarded instances only for ad units whose partner string equals
 * "mintegral".
 */
package com.velsavan.ad.adapter.mintegral;

import android.app.Application;
import android.content.Context;

import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.SDKInitStatusListener;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenApp;

import java.util.Map;

public class PartnerInstanceMIntegral extends PartnerInstance {

    @Override
    public String getPartnerName() {
        return "mintegral";
    }

    @Override
    public String getSDKVersion(){
        return "MAL_17.1.61";
    }


    @Override
    public boolean initialize(Context context, AdPartner partner, OnInitializeListener initListener) {
        // A missing appId or appKey rejects the config at once; the listener is never called on
        // this path, so callers learn of the failure only from the false return.
        if( partner == null || partner.appId == null || partner.appKey == null ) {
            LogTool.e("tortanix", "MIntegralPartner, invalid mintegral partner config.");
            return false;
        }

        MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
        Map<String, String> map = sdk.getMBConfigurationMap(partner.appId, partner.appKey);
        // The application comes from ZenApp, not from the context parameter, which this method
        // does not use.
        Application app = ZenApp.INSTANCE.getApplication();
        sdk.init(map, app, new SDKInitStatusListener() {
            @Override
            public void onInitSuccess() {
                if( initListener != null ) {
                    initListener.onInitialized(true);
                }
            }

            @Override
            public void onInitFail(String message) {
                LogTool.e("tortanix", "Failed to init Mintegral: "+message);
                if( initListener != null ) {
                    initListener.onInitialized(false);
                }
            }
        });
        // true only means init was started; success or failure is reported later through
        // onInitialized.
        return true;
    }

    @Override
    public void setUserConsentAccepted(String privacyName) {
        // Null and any names other than "gdpr" and "ccpa" are ignored; the equals checks are
        // case-sensitive.
        if( privacyName != null ) {
            if( privacyName.equals("gdpr")) {
                //GDPR consent accepted: allow personal data collection.
                MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(ZenApp.INSTANCE.getApplication(), 1);
            }

            if( privacyName.equals("ccpa") ) {
                //CCPA consent accepted: tracking is not opted out.
                MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(false);
            }
        }
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // An ad unit from another partner, e.g. partner "tradplus", yields null here;
        // adunit.partner must be non-null or equals throws.
        if( !adunit.partner.equals(getPartnerName()) ) {
            return null;
        }
        return new MIntegralInterInstance(adunit, listener, adunitGroup);
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        if( !adunit.partner.equals(getPartnerName()) ) {
            return null;
        }
        return new MIntegralRVInstance(adunit, listener, adunitGroup);
    }

    @Override
    public int getPriority() {
        return 3;
    }

}
