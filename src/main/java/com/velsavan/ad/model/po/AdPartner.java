package com.velsavan.ad.model.po;

import com.google.gson.annotations.JsonAdapter;

import java.util.List;
import java.util.Map;

/**
 * Gson model of one entry of the ad config's "partners" list.
 */
public class AdPartner {
    /**
     * 渠道名，与 PartnerInstance.getPartnerName 一致
     */
    public String name;
    public String appId;
    public String appKey;
    public String accountId;
    public String appSignature;
    /**
     * 被服务器封禁
     */
    public boolean banned;
    /**
     * 作为外部 mediation（如 MAX）使用
     */
    public boolean useAsMediationProvider;
    /**
     * 该渠道服务的广告类型，如 interstitial / rewardedVideo / appOpen
     */
    public List<String> adType;
    /**
     * 绑定的渠道，如 {"name": "amazon"}
     */
    public Map<String, Object> bindedPartner;
    @JsonAdapter(SafeMapTypeAdapter.class)
    public Map<String, Object> extraParams;

    public static AdPartner create(String name) {
        AdPartner partner = new AdPartner();
        partner.name = name;
        return partner;
    }

    /**
     * The mediation this partner provides: "max" for an AppLovin partner used as mediation
     * provider, its own name for any other such partner, and null when it provides none.
     */
    public String getMediationProvider() {
        if (!useAsMediationProvider || banned || name == null) {
            return null;
        }
        return "applovin".equals(name) ? "max" : name;
    }

    @Override
    public String toString() {
        return "AdPartner{" +
                "name='" + name + '\'' +
                ", appId='" + appId + '\'' +
                ", banned=" + banned +
                ", useAsMediationProvider=" + useAsMediationProvider +
                ", adType=" + adType +
                ", bindedPartner=" + bindedPartner +
                ", extraParams=" + extraParams +
                '}';
    }
}
