/*
 * Sets up the AppLovin SDK as an ad partner and offers a debug screen and ad-instance factories
 * for it. `getALSdk` lazily creates one shared SDK instance and the static init-config builder.
 * The constructor and `initialize` then apply settings to them: mediation provider, consent, extra
 * parameters, user id and dynamic-floor unit IDs. After that, `initialize` registers a MAX partner
 * instance and calls `initALSDK`, which builds the config. The SDK's completion callback starts
 * Adjust tracking, reports to the listener on the ad worker thread and posts sticky EventBus
 * events. Everything written to the builder must happen before `initALSDK`, because the config is
 * built once at that point.
 */
package com.velsavan.ad.adapter.applovin.partner;

import android.content.Context;
import android.view.View;

import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.applovin.ApplovinSdkInitialized;
import com.velsavan.ad.adapter.applovin.zone.ApplovinBannerInstance;
import com.velsavan.ad.adapter.applovin.zone.ApplovinInterInstance;
import com.velsavan.ad.adapter.applovin.zone.ApplovinRVInstance;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdCategory;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.AdPlacement;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.GDPRConsentFlow;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.core.message.ZenALSDKInitialized;
import com.velsavan.core.ui.ZenCallable;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.CheckBoxItem;
import com.velsavan.core.ui.listview.SectionItem;
import com.velsavan.core.util.StringUtil;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.message.AppLovinSdkInitializedMessage;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.provider.adjust.TKProviderAdjust;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PartnerInstanceApplovin extends PartnerInstance implements GDPRConsentFlow {
    private static final String TAG = "tortanix";

    /**
     * Shared by every instance and assigned only inside `getALSdk`, together with the SDK
     * instance. Changes made after `initALSDK` has run `build()` do not reach that initialization.
     */
    public static AppLovinSdkInitializationConfiguration.Builder initConfigBuilder;

    private static AppLovinSdk _alSdkInstance;
    private static final String ApplovinSdkKey = "YOUR_APPLOVIN_SDK_KEY";

    /**
     * Synchronized lazy creation. The first call creates the builder and the SDK instance and
     * applies two fixed extra parameters. Every later call returns the cached instance without
     * touching the builder.
     */
    public static synchronized AppLovinSdk getALSdk() {
        if (_alSdkInstance == null) {
            initConfigBuilder = AppLovinSdkInitializationConfiguration.builder(ApplovinSdkKey, ZenApp.INSTANCE.getApplication());
            _alSdkInstance = AppLovinSdk.getInstance(ZenApp.INSTANCE.getApplication());
            _alSdkInstance.getSettings().setExtraParameter("eifc", "iOf8gUDWef");
            _alSdkInstance.getSettings().setExtraParameter("enable_autorotate_crash_fix", "true");
        }
        return _alSdkInstance;
    }

    /**
     * Calls `getALSdk` first so that `initConfigBuilder` is non-null before it is written. The
     * provider is "max" when the configured mediation partner is exactly "applovin"; any other
     * value selects "mopub".
     */
    public PartnerInstanceApplovin() {
        LogTool.i("PartnerInstanceApplovin ctor. activity: " + AdManager.getInstance().getActivity());
        getALSdk();

        if (AdConfigManager.getInstance().getMediationProviderPartner().equals("applovin")) {
            initConfigBuilder.setMediationProvider("max");
            LogTool.i("PartnerInstanceApplovin set max mediation provider to: max");
        } else {
            initConfigBuilder.setMediationProvider("mopub");
            LogTool.i("PartnerInstanceApplovin set max mediation provider to: mopub");
        }
    }

    @Override
    public String getPartnerName() {
        return "applovin";
    }

    @Override
    public String getSDKVersion() {
        return AppLovinSdk.VERSION;
    }

    @Override
    public void showDebugView() {
        // This is a raw list because it holds checkbox, info, section and button items, all
        // rendered by `ZenCommonListActivity`.
        List list = new ArrayList<>();

        AppLovinSdk sdk = getALSdk();
        // Each checkbox starts from the SDK's current setting, and toggling it writes the new
        // state straight back into the shared SDK settings.
        list.add(new CheckBoxItem("CreativeDebugger", sdk.getSettings().isCreativeDebuggerEnabled(), new ZenCallable<View, Boolean>() {
            @Override
            public Object call(View view, Boolean isChecked) throws Exception {
                sdk.getSettings().setCreativeDebuggerEnabled(isChecked);
                return null;
            }
        }));
        list.add(new CheckBoxItem("IsVerboseLoggingEnabled", sdk.getSettings().isVerboseLoggingEnabled(), new ZenCallable<View, Boolean>() {
            @Override
            public Object call(View view, Boolean isChecked) throws Exception {
                sdk.getSettings().setVerboseLogging(isChecked);
                return null;
            }
        }));

        list.add(new BasicInfoItem("ApplovinSdk.settings.extraParams", getALSdk().getSettings().getExtraParameters().toString(), BasicInfoItem.BasicInfoStyle.SubTitle));

        AdPartner partner = getAdPartner();
        // Shows the text "null" when either the partner or its `bindedPartner` map is missing, so
        // the row is always present.
        list.add(new BasicInfoItem("Binded Partner", partner != null && partner.bindedPartner != null ? partner.bindedPartner.toString() : "null", BasicInfoItem.BasicInfoStyle.SubTitle));

        list.add(new SectionItem("GDPR Consent Flow"));
        list.add(new BasicInfoItem("GDPR Consent Type", String.valueOf(getALSdk().getCmpService().toString())));
        list.add(new ButtonItem("GDPR Consent Flow", v -> {
            getALSdk().getCmpService().showCmpForExistingUser(AdManager.getInstance().getTopActivity(), e -> {
                LogTool.i(TAG, "onFlowCompleted: " + e);
            });
        }));

        list.add(new SectionItem("AL Max Debug View"));
        list.add(new ButtonItem("Show Max Debugger", "Open", (v) -> {
            sdk.showMediationDebugger();
        }));
        list.add(new ButtonItem("Show Creative Debugger", "Open", (v) -> {
            sdk.showCreativeDebugger();
        }));
        // The keywords row appears only when both the segment collection and its segments are
        // non-null. Wrapping the segments' `toString()` in a singleton means the join returns that
        // single string unchanged.
        if (initConfigBuilder.getSegmentCollection() != null
                && initConfigBuilder.getSegmentCollection().getSegments() != null) {
            list.add(new BasicInfoItem("Max TargetingData Keywords", StringUtil.join(", ", Collections.singleton(initConfigBuilder.getSegmentCollection().getSegments().toString()))));
        }

        list.add(new SectionItem("Mediated Networks"));
        // Adds one row per mediated network the SDK reports, showing the network name and its
        // adapter version.
        List<MaxMediatedNetworkInfo> networkInfo = sdk.getAvailableMediatedNetworks();
        for (MaxMediatedNetworkInfo info :
                networkInfo) {
            list.add(new BasicInfoItem(info.getName(), info.getAdapterVersion()));
        }

        ZenCommonListActivity.startCommonListActivity(list, "ApplovinSdk Debug Settings", AdManager.getInstance().getActivity());
    }

    /**
     * The order of steps matters here. Consent, extra parameters, the user id and
     * `disable_b2b_ad_unit_ids` all go into the SDK settings or builder before `initALSDK` starts
     * SDK initialization. The method returns true right away, while the real result arrives later
     * through the listener.
     */
    @Override
    public boolean initialize(Context context, AdPartner adPartner, OnInitializeListener listener) {
        LogTool.i(TAG, "max PartnerInstanceApplovin initialize with activity: " + context
                + " on thread: " + Thread.currentThread().getName() + " tid: " + Thread.currentThread().getId());
        ZenApp.INSTANCE.setGdprConsentFlow(this);

        // ApplovinSDK --------------------------------------------------------
        if (ZenApp.INSTANCE.getUserConsent().getHasGotUserConsent()) {
            // Consent the user already gave is pushed into AppLovin privacy settings before the
            // SDK initializes.
            setUserConsentAccepted(ZenApp.INSTANCE.getUserConsent().getConsentType());
        }

        if (initConfigBuilder == null) {
            // `getALSdk` assigns the builder together with the instance, so this call fills the
            // builder in if nothing has created the SDK yet.
            getALSdk();
        }

        if (initConfigBuilder.getSegmentCollection() != null
                && initConfigBuilder.getSegmentCollection().getSegments() != null) {
            LogTool.d(TAG, "PartnerInstanceApplovin AppLovinSdk.initializeSdk, with keywords: "
                    + Collections.singleton(initConfigBuilder.getSegmentCollection().getSegments().toString()));
        }
        // 设置 extraParams
        if (adPartner != null && adPartner.extraParams != null) {
            // Entries with an empty key or a null value are logged as errors and skipped. Values
            // are converted with `String.valueOf`, so an integer 5 becomes "5", and a value whose
            // string form is empty is skipped without a log.
            for (Map.Entry<String, Object> param : adPartner.extraParams.entrySet()) {
                if (param.getKey().isEmpty() || param.getValue() == null) {
                    LogTool.e(TAG, "Invalid key value pair in applovin partner extraParams");
                    continue;
                }
                String value = String.valueOf(param.getValue());
                if (value.isEmpty()) continue;

                getALSdk().getSettings().setExtraParameter(param.getKey(), value);
            }
        }
        String userId = ZenRuntimeProperties.getUserId();
        // An empty user id leaves the identifier unset. Later user id changes arrive through
        // `onRuntimePropertiesUpdated`.
        if (!userId.isEmpty()) {
            getALSdk().getSettings().setUserIdentifier(userId);
            LogTool.d(TAG, "PartnerInstanceApplovin set UserId: " + userId);
        }

        // listen to ZenRuntimeProperties change.
        if (!EventBus.getDefault().isRegistered(this)) {
            // The registration check keeps repeated `initialize` calls from registering twice,
            // which would make greenrobot EventBus throw.
            EventBus.getDefault().register(this);
        }

        // make sure CreativeDebugger is not enabled on production.
        if (ZenApp.INSTANCE.isProduction()) {
            getALSdk().getSettings().setCreativeDebuggerEnabled(false);
        }

        // ApplovinMax
        // 检查是否需要创建 Amazon Max 实例
        PartnerInstance partnerInstance;
        // A bound partner named "amazon" makes the code load the amazon MAX partner class by
        // reflection, so that class is only needed when it exists at runtime. Any failure, such as
        // a missing class or a failed cast, falls back to the plain `PartnerInstanceApplovinMax`.
        if (adPartner != null && adPartner.bindedPartner != null &&
                "amazon".equals(adPartner.bindedPartner.get("name"))) {
            // Amazon bidding - 使用反射创建 PartnerInstanceAmazonMax
            try {
                Class<?> amazonClass = Class.forName("com.velsavan.ad.adapter.amazon.partner.PartnerInstanceAmazonMax");
                partnerInstance = (PartnerInstance) amazonClass.newInstance();
            } catch (Exception e) {
                // 创建失败时回退到默认实现
                partnerInstance = new PartnerInstanceApplovinMax();
            }
        } else {
            partnerInstance = new PartnerInstanceApplovinMax();
        }

        // The instance is registered with the partner manager before it is initialized. It gets a
        // null listener, so only the listener passed to this method reports SDK initialization.
        AdManager.getInstance().getPartnerManager().registerPartnerInstance(partnerInstance);
        partnerInstance.init(context, adPartner, null);

        // 动态底价：对启用了动态底价的 applovin/applovinMax 广告单元设置 disable_b2b_ad_unit_ids
        String disableAdUnitIds = collectDynamicFloorAppLovinAdUnitIds();
        // This runs before `initALSDK`, so the parameter is already in the settings when the SDK
        // initializes. For example, unit IDs "a1" and "b2" are written as "a1,b2".
        if (disableAdUnitIds != null && !disableAdUnitIds.isEmpty()) {
            getALSdk().getSettings().setExtraParameter("disable_b2b_ad_unit_ids", disableAdUnitIds);
            LogTool.d(TAG, "AppLovin动态底价：禁用连续广告 disable_b2b_ad_unit_ids=%s", disableAdUnitIds);
        }

        // AppLovin SDK --------------------------------------------------
        LogTool.d(TAG, "applovin initialize sdk. (Consent flow starts here.)");
        initALSDK(context, listener);

        // Verbose SDK logging is on in every environment except production.
        this.setVerboseLoggingEnabled(!AdManager.isProduction()); // debug log for dev/stage mode
        LogTool.d(TAG, "PartnerInstanceApplovin initialize done.");
        return true;
    }

    /**
     * 收集所有启用了动态底价的 applovin / applovinMax 广告单元 ID，以逗号连接。
     * 没有符合条件的广告单元时返回 null。
     */
    private String collectDynamicFloorAppLovinAdUnitIds() {
        LogTool.d(TAG, "AppLovin动态底价：collectDynamicFloorAppLovinAdUnitIds");
        // The `LinkedHashSet` drops an ID that appears in several groups or placements and keeps
        // first-seen order. That order follows ad type in the listed sequence, then placement,
        // then group.
        Set<String> adUnitIds = new LinkedHashSet<>();
        String[] adTypes = new String[]{
                "interstitial",
                "rewardedVideo",
                "appOpen",
                "banner"
        };
        for (String adType : adTypes) {
            AdCategory adCategory = AdConfigManager.getInstance().getAdCategoryByAdType(adType);
            if (adCategory == null || adCategory.placements == null) {
                continue;
            }
            for (AdPlacement placement : adCategory.placements) {
                if (placement.adunitGroup == null) {
                    continue;
                }
                for (AdunitGroup group : placement.adunitGroup.values()) {
                    // Only groups whose dynamic floor config exists and is enabled add IDs. Groups
                    // without that config are skipped entirely.
                    if (group.dynamicFloorConfig == null || !group.dynamicFloorConfig.getEnabled()) {
                        continue;
                    }
                    if (group.adunits == null) {
                        continue;
                    }
                    for (Adunit adunit : group.adunits) {
                        if (adunit == null || adunit.id == null || adunit.id.isEmpty()) {
                            continue;
                        }
                        String partner = adunit.partner;
                        // The partner name must match "applovin" or "applovinMax" exactly. Units
                        // of any other partner, or with a null partner, are left out.
                        if (!("applovin".equals(partner) || "applovinMax".equals(partner))) {
                            continue;
                        }
                        adUnitIds.add(adunit.id);
                    }
                }
            }
        }
        if (adUnitIds.isEmpty()) {
            // Returns null instead of an empty string when nothing matched. The caller checks both
            // cases.
            return null;
        }
        return StringUtil.join(",", adUnitIds);
    }

    public void initALSDK(final Context context, final OnInitializeListener listener) {
        LogTool.d(TAG, "init applovin sdk.");

        // The config is built from whatever the builder holds at this moment.
        AppLovinSdkInitializationConfiguration initConfig = initConfigBuilder.build();

        getALSdk().initialize(initConfig, appLovinSdkConfiguration -> {
            // Under the AppLovin consent flow, the GDPR geography is stored as "gdpr" and every
            // other geography, including OTHER and unknown, is stored as "ccpa".
            if (ZenApp.INSTANCE.isUseALConsentFlow()) {
                ZenApp.INSTANCE.getUserConsent().setGotUserConsentFromAL(appLovinSdkConfiguration.getConsentFlowUserGeography() == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR
                        ? "gdpr"
                        : "ccpa");
            }

            // 单独的 try-catch，初始化失败时也能让 adjustSDK 后续初始化
            try {
                LogTool.i(TAG, "doinit adjust after applovin sdk initialized");
                // If the Adjust provider exists and is already initialized, Adjust starts now.
                // Otherwise a flag is set so that Adjust initializes directly on its own later.
                // The catch block sets the same flag, so a failure here never leaves Adjust
                // waiting.
                TKProvider tkProvider = TKManager.getInstance().getProvider("adjust");
                // provider 已初始化则直接初始化 AdjustSDK，否则标记为直接初始化
                if (tkProvider != null && tkProvider.isInitialized()) {
                    ((TKProviderAdjust) tkProvider).doInitAdjust(context);
                } else {
                    TKProviderAdjust.Companion.setDirectlyInitAdjustSDK(true);
                }
            } catch (Exception e) {
                LogTool.e(TAG, "doinit adjust after applovin sdk initialized failed: " + e.getMessage());
                TKProviderAdjust.Companion.setDirectlyInitAdjustSDK(true);
            }

            // 在ad线程执行后续操作
            AdManager.getInstance().getAdWorkerHandler().post(() -> {
                // partner manager in worker.
                if (listener != null) {
                    listener.onInitialized(true);
                }
            });

            // consent dialog state
            Integer consentDialogValue = -1;
            switch (appLovinSdkConfiguration.getConsentDialogState()) {
                case APPLIES:
                    consentDialogValue = 1;
                    break;
                case DOES_NOT_APPLY:
                    consentDialogValue = 0;
                    break;
                case UNKNOWN:
                default:
                    break;
            }
            // user geography
            String geography = "gdpr";
            // Maps GDPR to "gdpr", OTHER to "other" and anything else to "unknown". The starting
            // "gdpr" is therefore always overwritten.
            switch (appLovinSdkConfiguration.getConsentFlowUserGeography()) {
                case GDPR:
                    geography = "gdpr";
                    break;
                case OTHER:
                    geography = "other";
                    break;
                default:
                    geography = "unknown";
                    break;
            }
            // ApplovinSdkInitialized event.
            EventBus.getDefault().postSticky(new ApplovinSdkInitialized(
                    appLovinSdkConfiguration.getCountryCode(),
                    consentDialogValue,
                    geography));

            // ZenALSDKInitialized event.
            EventBus.getDefault().postSticky(new ZenALSDKInitialized(appLovinSdkConfiguration.getCountryCode()));

            // AppLovinSdkInitializedMessage event.
            EventBus.getDefault().postSticky(new AppLovinSdkInitializedMessage(appLovinSdkConfiguration.getCountryCode()));

            // save init state
            ZenApp.INSTANCE.getPreferences("applovin").edit().putBoolean("isInitialized", true).apply();
            LogTool.d(TAG, "applovin initialize sdk finished with: countryCode: %s", appLovinSdkConfiguration.getCountryCode());
        });
    }

    // 通过EventBus接收ZenRuntimeProperties的userId更新
    // runs in MAIN thread.
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onRuntimePropertiesUpdated(ZenRuntimeProperties.RuntimeUserIdUpdated event) {
        if (getALSdk() != null) {
            getALSdk().getSettings().setUserIdentifier(event.userId);
            LogTool.d(TAG, "PartnerInstanceApplovin set UserId: " + event.userId);
        }
    }

    @Override
    public void setVerboseLoggingEnabled(boolean enabled) {
        // Writes to the shared SDK settings, so the choice also applies to the MAX instance and
        // any others that use `getALSdk`.
        getALSdk().getSettings().setVerboseLogging(enabled);
    }

    @Override
    public void setUserConsentAccepted(String consentType) {
        // "gdpr" records consent as given and "ccpa" records do-not-sell as false. Null or any
        // other type changes nothing.
        if (consentType != null && consentType.equals("gdpr")) {
            AppLovinPrivacySettings.setHasUserConsent(true, AdManager.getInstance().getActivity());
        }
        if (consentType != null && consentType.equals("ccpa")) {
            AppLovinPrivacySettings.setDoNotSell(false, AdManager.getInstance().getActivity());
        }
    }

    @Override
    public AdInstance createInterstitial(Adunit adUnit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // Returns null unless the unit and listener are non-null and the unit's partner is exactly
        // "applovin". The banner and rewarded factories below apply the same check.
        if (adUnit != null && listener != null && "applovin".equals(adUnit.partner)) {
            return new ApplovinInterInstance(adUnit, listener, adunitGroup);
        } else {
            return null;
        }
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adUnit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        if (adUnit != null && listener != null && "applovin".equals(adUnit.partner)) {
            return new ApplovinRVInstance(adUnit, listener, adunitGroup);
        } else {
            return null;
        }
    }


    @Override
    public AdInstance createBanner(Adunit adUnit, AdInstanceListener listener) {
        if (adUnit != null && listener != null && "applovin".equals(adUnit.partner)) {
            return new ApplovinBannerInstance(adUnit, listener);
        } else {
            return null;
        }
    }


    // GDPR Consent Flow --------------------------------------------------------------------------
    @Override
    public boolean isGDPRConsentFlowEnabled() {
        // The GDPR flow counts as enabled only when the SDK's CMP service reports a supported CMP.
        return getALSdk().getCmpService().hasSupportedCmp();
    }

    @Override
    public void showGDPRConsentFlow() {
        // Shows the CMP on the current activity. Errors are logged and nothing else happens, with
        // no retry.
        getALSdk().getCmpService().showCmpForExistingUser(AdManager.getInstance().getActivity(), e -> {
            if (e != null) {
                LogTool.e(TAG, "showGDPRConsentFlow failed with error: " + e);
                return;
            }
            LogTool.d(TAG, "showGDPRConsentFlow success");
        });
    }

    @Override
    public boolean hasDebugView() {
        return true;
    }

    @Override
    public void setMuted(boolean muted) {
        // The base class state is updated first, then the same value goes to the shared SDK
        // settings, so the two stay in agreement.
        super.setMuted(muted);
        getALSdk().getSettings().setMuted(muted);
    }

    @Override
    public int getPriority() { return 0; }
}
