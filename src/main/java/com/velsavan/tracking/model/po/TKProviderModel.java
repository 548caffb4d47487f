package com.velsavan.tracking.model.po;

/**
 * A provider of tracking_config.json ("providers"), or the SDK's own HTTP provider: its name and
 * settings.
 */
public class TKProviderModel {
    public String provider;
    public String appToken;
    public String deeplinkScheme;
    public String betaUrl;
    public String prodUrl;
    public boolean isAutoRecord;

    @Override
    public String toString() {
        return "TKProviderModel{provider='" + provider + "', isAutoRecord=" + isAutoRecord + "}";
    }
}
