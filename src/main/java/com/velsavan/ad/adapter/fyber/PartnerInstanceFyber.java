/*
 * Registers the Fyber SDK with the ad framework under the partner name "fyber". It initializes the
 * SDK with the partner's app id, maps consent types onto SDK settings, and creates the Fyber
 * interstitial and rewarded instances for ad units that belong to this partner.
 */
package com.velsavan.ad.adapter.fyber;

import android.content.Context;
import android.util.Log;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;

public class PartnerInstanceFyber extends PartnerInstance {
  @Override
  public String getPartnerName() {
    return "fyber";
  }

  @Override
  public String getSDKVersion() {
    return InneractiveAdManager.getVersion();
  }

  @Override
  public boolean initialize(Context context, AdPartner partner, OnInitializeListener listener) {
    // The listener receives true only when the SDK reports FyberInitStatus.SUCCESSFULLY; any other
    // status gives false.
    InneractiveAdManager.initialize(context, partner.appId, new OnFyberMarketplaceInitializedListener() {
      @Override
      public void onFyberMarketplaceInitialized(FyberInitStatus fyberInitStatus) {
        if (listener != null) {
          listener.onInitialized(fyberInitStatus == FyberInitStatus.SUCCESSFULLY);
        }
      }
    });
    
    // Verbose SDK logging is enabled outside production builds; in production only errors are
    // logged.
    setVerboseLoggingEnabled(!AdManager.isProduction());
    // Returns true without waiting for the SDK callback, so the real init result comes only
    // through the listener.
    return true;
  }

  @Override
  public void setVerboseLoggingEnabled(boolean enable) {
    if(enable) {
      InneractiveAdManager.setLogLevel(Log.VERBOSE);
    }
    else {
      InneractiveAdManager.setLogLevel(Log.ERROR);
    }
  }

  @Override
  public void setUserConsentAccepted(String type) {
    // Only "gdpr" and "ccpa" have an effect; null or any other type is ignored.
    if (type != null) {
      if (type.equals("gdpr")) {
        InneractiveAdManager.setGdprConsent(true);
      }

      if (type.equals("ccpa")) {
        // The "ccpa" type sets a fixed US privacy string.
        InneractiveAdManager.setUSPrivacyString("1YNN");
      }
    }
  }

  @Override
  public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
    // Returns null for ad units whose partner is not "fyber".
    if (adunit.partner.equals("fyber")) {
      return new FyberInterInstance(adunit, listener, adunitGroup);
    }
    return null;
  }

  @Override
  public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
    if (adunit.partner.equals("fyber")) {
      return new FyberRVInstance(adunit, listener, adunitGroup);
    }
    return null;
  }
}
