/*
 * Decides per ad type (interstitial, rewarded video, app open, or those listed in the partner
 * config) whether the user still counts as new, and if so attaches a MAX segment to the shared
 * AppLovin init configuration. It also creates the MAX ad instances for each format and reports
 * the mediated networks. initialize drives the flow: it loads the stored first-init time, then for
 * each ad type checks a persisted ignore flag, picks a segment by impression count or by days
 * since the first seen time, and enables it. Persisted state lives in the "zad_local_setting"
 * preferences, so initialize must run before the new-user helpers.
 */
package com.velsavan.ad.adapter.applovin.partner;

import android.content.Context;
import android.content.SharedPreferences;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxSegment;
import com.applovin.mediation.MaxSegmentCollection;
import com.applovin.sdk.AppLovinSdk;
import com.google.gson.JsonObject;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.applovin.max.ApplovinMaxAppOpenInstance;
import com.velsavan.ad.adapter.applovin.max.ApplovinMaxBannerInstance;
import com.velsavan.ad.adapter.applovin.max.ApplovinMaxInterInstance;
import com.velsavan.ad.adapter.applovin.max.ApplovinMaxMrecInstance;
import com.velsavan.ad.adapter.applovin.max.ApplovinMaxNativeInstance;
import com.velsavan.ad.adapter.applovin.max.ApplovinMaxRVInstance;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.MediationProvider;
import com.velsavan.ad.model.po.AdCategory;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.LogTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartnerInstanceApplovinMax extends PartnerInstance implements MediationProvider {

    private static final String TAG = "tortanix";

    /**
     * First initialize time in epoch seconds, read from "zad_max_first_init"; it stays 0 during
     * the very first initialize because it is written only after the ad types are processed.
     */
    private long firstInitTime;
    /**
     * Opened once in initialize; the new-user helpers read it without a null check.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Built from the first enabled segment; later segments are appended to its list, so a repeated
     * ad type adds a second entry.
     */
    private MaxSegmentCollection maxSegmentCollection;
    /**
     * Segment chosen for each ad type by the count or day rules; only types present here can be
     * enabled.
     */
    private final Map<String, MaxSegment> typeToKeyWordMap = new HashMap<>();
    /**
     * Holds the latest requested state per ad type, including false.
     */
    private final HashMap<String, Boolean> userProtectStatusMap = new HashMap<>();

    @Override
    public String getPartnerName() {
        return "applovinMax";
    }

    @Override
    public String getSDKVersion() {
        return AppLovinSdk.VERSION;
    }

    @Override
    public float getAdaptiveBannerHeight() {
        // Any failure, such as a missing activity, yields a height of 0 instead of an exception.
        try {
            return MaxAdFormat.BANNER.getAdaptiveSize(AdManager.getInstance().getActivity()).getHeight();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void setNewUserProtectEnabled(final String adType, final boolean isEnable) {
        if (adType == null) {
            LogTool.i(TAG, "setNewUserProtectEnabled: ad type is null");
            return;
        }

        LogTool.i(TAG, "setNewUserProtectEnabled: " + adType + " " + isEnable);
        // The flag is recorded before the disable check, and disabling returns without removing a
        // segment that was already added.
        userProtectStatusMap.put(adType, isEnable);
        if (!isEnable) {
            LogTool.i(TAG, "setNewUserProtectEnabled: " + adType + " error: not enable");
            return;
        }

        MaxSegment item = typeToKeyWordMap.get(adType);
        if (item == null) {
            LogTool.i(TAG, "setNewUserProtectEnabled: " + adType + " error: segment is null");
            return;
        }

        if (PartnerInstanceApplovin.initConfigBuilder == null) {
            //Applovin的new user protect需要include init配置的初始化
            PartnerInstanceApplovin.getALSdk();
        }

        if (maxSegmentCollection == null) {
            maxSegmentCollection = MaxSegmentCollection.builder()
                    .addSegment(item)
                    .build();
        } else {
            maxSegmentCollection.getSegments().add(item);
            LogTool.i(TAG, "maxSegmentCollection segments: " + maxSegmentCollection.getSegments());
        }

        // The segment collection goes onto the shared builder from PartnerInstanceApplovin; the
        // value returned by build() is not kept here.
        PartnerInstanceApplovin.initConfigBuilder.setSegmentCollection(maxSegmentCollection)
                .build();
        LogTool.i(TAG, "setNewUserProtectEnabled with segment: " + item);
    }

    @Override
    public boolean hasDebugView() {
        // Debug view support and display are delegated to the "applovin" partner runtime.
        return AdManager.getInstance().getPartnerManager().getPartnerRuntime("applovin").hasDebugView();
    }

    @Override
    public void showDebugView() {
         AdManager.getInstance().getPartnerManager().getPartnerRuntime("applovin").showDebugView();
    }

    /**
     * Each constant carries a "phase:..." string in its keyword field.
     */
    public enum TargetingKeyword {
        InterstitialNewUser("phase:iv_newuser"),
        RewardedVideoNewUser("phase:rv_newuser"),
        AppOpenNewUser("phase:ao_newuser");

        private final String keyword;

        TargetingKeyword(String keyword) {
            this.keyword = keyword;
        }
    }

    /**
     * Parses "id:value" into a segment with one value, e.g. "5:2" gives segment 5 with values [2];
     * parts after the second are ignored, so "5:2:9" gives the same result. Null, empty,
     * single-part or non-numeric input returns null.
     */
    private MaxSegment getMaxSegment(String keyword) {
        if (keyword == null || keyword.isEmpty()) {
            return null;
        }

        final String[] array = keyword.split(":");
        if (array.length < 2) {
            return null;
        }

        try {
            final int id = Integer.parseInt(array[0]);
            final int value = Integer.parseInt(array[1]);
            return new MaxSegment(id, Collections.singletonList(value));
        } catch (NumberFormatException e){
            LogTool.e("getMaxSegment error: " + e);
            return null;
        }
    }

    /**
     * Measures whole days since the first time this ad type was seen, in epoch seconds. The first
     * call stores the current time and counts as day 0. With begin 1000 and now 1000 + 3*86400 +
     * 5, integer division gives 3, so a newuserImpressionDay of 7 still applies the day segment.
     */
    private void setNewUserProtectDay(final String adType, final AdCategory category) {
        final long beginTime = sharedPreferences.getLong(adType + "_beginTime", 0);
        final long currentTime = new Date().getTime()/1000;
        int dayDiff = 0;
        if (beginTime <= 0) {
            sharedPreferences.edit().putLong(adType + "_beginTime", currentTime).apply();
        } else {
            dayDiff = (int) ((currentTime - beginTime) / 86400L);
        }
        if (dayDiff < category.newuserImpressionDay) {
            final MaxSegment item = getMaxSegment(category.keywordsMap.get("newuserImpressionDay"));
            if (item != null) {
                typeToKeyWordMap.put(adType, item);
            }
        }
    }

    /**
     * The count rule comes first. On the very first initialize (firstInitTime 0), a show count
     * already at the threshold persists an ignore flag, so later runs skip this ad type. While the
     * count is below the threshold, the count segment applies. Otherwise the day rule is used if
     * it is configured.
     */
    private void setNewUserProtectKeyword(final String adType) {
        final AdCategory category = AdConfigManager.getInstance().getAdCategoryByAdType(adType);
        if (category == null) {
            return;
        }

        if (category.newuserImpressionCount > 0) {
            // The show count is only read here; it must be stored under adType + "_showCount"
            // elsewhere.
            final int showCount = sharedPreferences.getInt(adType + "_showCount", 0);
            if (firstInitTime <= 0 && showCount >= category.newuserImpressionCount) {
                LogTool.d("not new user for ad type: " + adType + ", and show count: " + showCount);
                sharedPreferences.edit().putBoolean(adType + "_ignore_new_user_protect", true).apply();
            } else if (showCount < category.newuserImpressionCount){
                final MaxSegment item = getMaxSegment(category.keywordsMap.get("newuserImpressionCount"));
                if (item != null) {
                    typeToKeyWordMap.put(adType, item);
                }
            } else if (category.newuserImpressionDay > 0) {
                setNewUserProtectDay(adType, category);
            }
        } else if (category.newuserImpressionDay > 0) {
            setNewUserProtectDay(adType, category);
        }
    }

    private void initNewUserProtect(final Context context, final String adType) {
        // Once set, the ignore flag stops new-user protection for this ad type on every later run.
        if (sharedPreferences.getBoolean(adType + "_ignore_new_user_protect", false)) {
            LogTool.d("ignore new user protect for ad type: " + adType);
            return;
        }

        setNewUserProtectKeyword(adType);
        // Enabling has an effect only if a segment was stored for this type in the step above;
        // otherwise it logs and returns.
        setNewUserProtectEnabled(adType, true);
    }

    @Override
    public boolean initialize(Context context, AdPartner partnerConfig, OnInitializeListener initializeListener) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE);
        }
        firstInitTime = sharedPreferences.getLong("zad_max_first_init", 0);

        if (partnerConfig != null && partnerConfig.adType != null) {
            // Only the configured ad types are processed; with no config, the three default types
            // are used.
            for (final String adType : partnerConfig.adType) {
                LogTool.d("begin init new user protect for ad type: " + adType);
                initNewUserProtect(context, adType);
            }
        } else {
            initNewUserProtect(context, "interstitial");
            initNewUserProtect(context, "rewardedVideo");
            initNewUserProtect(context, "appOpen");
        }

        // The listener is told of success before the first-init time is saved, and initialize
        // always returns true.
        if (initializeListener != null) {
            initializeListener.onInitialized(true);
        }

        // The first-init time is saved only after the new-user rules have run, so the "not new
        // user" check in setNewUserProtectKeyword can fire only during that first run.
        if (firstInitTime <= 0) {
            long time = new Date().getTime() / 1000;
            sharedPreferences.edit().putLong("zad_max_first_init", time).apply();
            firstInitTime = time;
        }
        return true;
    }

    @Override
    public AdInstance createAppOpen(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        if (adunit == null || adInstanceListener == null) {
            return null;
        }

        // Each factory builds an instance only for ad units whose partner is exactly "applovinMax"
        // and returns null for any other.
        if ("applovinMax".equals(adunit.partner)) {
            return new ApplovinMaxAppOpenInstance(adunit, adInstanceListener, adunitGroup);
        }
        return null;
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        if (adunit == null || adInstanceListener == null) {
            return null;
        }

        if ("applovinMax".equals(adunit.partner)) {
            return new ApplovinMaxInterInstance(adunit, adInstanceListener, adunitGroup);
        }
        return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        if (adunit == null || adInstanceListener == null) {
            return null;
        }

        if ("applovinMax".equals(adunit.partner)) {
            return new ApplovinMaxRVInstance(adunit, adInstanceListener, adunitGroup);
        }
        return null;
    }

    @Override
    public AdInstance createBanner(Adunit adunit, AdInstanceListener adInstanceListener) {
        if (adunit == null || adInstanceListener == null) {
            return null;
        }

        if ("applovinMax".equals(adunit.partner)) {
            return new ApplovinMaxBannerInstance(adunit, adInstanceListener);
        }
        return null;
    }

    @Override
    public AdInstance createNative(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        // Native and MREC do not require a listener, and it is not passed to their instances.
        if (adunit == null) {
            return null;
        }
        if ("applovinMax".equals(adunit.partner)) {
            return new ApplovinMaxNativeInstance(adunit, adunitGroup);
        }
        return null;
    }

    @Override
    public AdInstance createMrec(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        if (adunit == null) {
            return null;
        }
        if ("applovinMax".equals(adunit.partner)) {
            return new ApplovinMaxMrecInstance(adunit, adunitGroup);
        }
        return null;
    }

    @Override
    public String getMediationName() {
        return "max";
    }

    /**
     * Builds one JSON object per available mediated network, with its name, SDK version and
     * adapter version. Any exception is logged, and the objects collected up to that point are
     * returned, possibly none.
     */
    @Override
    public List<JsonObject> getMediatedNetworksInfo() {
        List<JsonObject> result = new ArrayList<>();
        try {
            List<MaxMediatedNetworkInfo> minfos = PartnerInstanceApplovin.getALSdk().getAvailableMediatedNetworks();
            for (MaxMediatedNetworkInfo minfo : minfos) {
                JsonObject info = new JsonObject();
                info.addProperty("name", minfo.getName());
                info.addProperty("sdkVersion", minfo.getSdkVersion());
                info.addProperty("adapterVersion", minfo.getAdapterVersion());
                result.add(info);
            }
        } catch (Exception e) {
            LogTool.e(TAG, e.getLocalizedMessage());
        }
        return result;
    }

    @Override
    public MediationProvider getMediationProvider() {
        // This class implements MediationProvider itself, so it returns itself.
        return this;
    }

    @Override
    public boolean isSupportAdaptiveBanner() {
        return true;
    }

    @Override
    public boolean usesAdapterManagedLoadTimeout() {
        return true;
    }
}
