/*
 * Registers a "googleAdManager" partner that starts no SDK and creates no ad instances. Its
 * working part is a manifest check that reports an issue when the Ad Manager app meta-data flag is
 * not true.
 */
package com.velsavan.ad.adapter.googleadmanager.partner;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenModuleValidationResult;

public class PartnerInstanceGoogleAdManager extends PartnerInstance {
  @Override
  public String getPartnerName() {
    return "googleAdManager";
  }

  @Override
  public String getSDKVersion() {
    return "";
  }

  @Override
  public boolean initialize(Context context, AdPartner partner, OnInitializeListener listener) {
    // Reports success at once, since no SDK call is made here.
    if (listener!= null) {
      listener.onInitialized(true);
    }

    return true;
  }
  
  @Override
  public void validateModule(ZenModuleValidationResult result) {
    try {
      // The app's own package is read with GET_META_DATA so that the manifest meta-data bundle is
      // loaded.
      ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
      // Bundle.getBoolean returns false when the key is absent, so both a missing flag and a false
      // flag lead to the issue below.
      boolean isAdmobApp = info.metaData.getBoolean("com.google.android.gms.ads.AD_MANAGER_APP");
      if (!isAdmobApp) {
        result.addIssue("Please add this to manifest.xml", "<meta-data android:name=\"com.google.android.gms.ads.AD_MANAGER_APP\" android:value=\"true\"/>");
      }
    }
    catch (Exception e) {
      // A failed lookup, including a manifest with no meta-data, is only logged and adds no issue
      // to the result.
      LogTool.e("check googleadmangaer config failed: " + e.getMessage());
    }
  }

  @Override
  public int getPriority() {
    return 0;
  }

  @Override
  public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
    // No ad instances come from this partner, so both factory methods return null.
    return null;
  }

  @Override
  public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
    return null;
  }
}
