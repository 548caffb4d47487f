package com.velsavan.core.config;

import java.net.URI;

/**
 * The SDK's server addresses for one environment (production or beta, global or CN).
 * Every address is read through {@link #redirect(String)}, so the system property
 * {@value #SERVER_SETTING} (e.g. http://127.0.0.1:8080) points them all at one server.
 */
public class ServerInfo {
    public static final String SERVER_SETTING = "zen.server";

    private final String sdkAgentServerUrl;
    private final String adConfigServerUrl;
    private final String sdkBiConfigServerUrl;

    ServerInfo(String sdkAgentServerUrl, String adConfigServerUrl, String sdkBiConfigServerUrl) {
        this.sdkAgentServerUrl = sdkAgentServerUrl;
        this.adConfigServerUrl = adConfigServerUrl;
        this.sdkBiConfigServerUrl = sdkBiConfigServerUrl;
    }

    /** Base address of the SDK agent (sdk config: /api3/sdk_config). */
    public String getSdkAgentServerUrl() {
        return redirect(sdkAgentServerUrl);
    }

    /** Base address of the ad config server (/api3/admin/list_ad_config ...). */
    public String getAdConfigServerUrl() {
        return redirect(adConfigServerUrl);
    }

    /** Admin API that answers the ad config for a device's info. */
    public String getAdminAdConfigApi() {
        return getAdConfigServerUrl() + "/api3/admin/get_ad_config";
    }

    /** Endpoint the SDK's own HTTP tracking provider posts its events to. */
    public String getSdkBiConfigServerUrl() {
        return redirect(sdkBiConfigServerUrl);
    }

    public static final class Servers {
        private static final ServerInfo PRODUCTION = new ServerInfo(
                "https://sdk-agent.studio.example",
                "https://sdk-agent-ads.studio.example",
                "https://sdk-bi.studio.example/api3/sdk_event");
        private static final ServerInfo BETA = new ServerInfo(
                "https://sdk-agent-beta.studio.example",
                "https://sdk-agent-ads-beta.studio.example",
                "https://sdk-bi-beta.studio.example/api3/sdk_event");
        private static final ServerInfo PRODUCTION_CN = new ServerInfo(
                "https://sdk-agent.studio-cn.example",
                "https://sdk-agent-ads.studio-cn.example",
                "https://sdk-bi.studio-cn.example/api3/sdk_event");
        private static final ServerInfo BETA_CN = new ServerInfo(
                "https://sdk-agent-beta.studio-cn.example",
                "https://sdk-agent-ads-beta.studio-cn.example",
                "https://sdk-bi-beta.studio-cn.example/api3/sdk_event");

        private Servers() {
        }

        public static ServerInfo getServerInfo(boolean isProduction, boolean isCN) {
            if (isCN) {
                return isProduction ? PRODUCTION_CN : BETA_CN;
            }
            return isProduction ? PRODUCTION : BETA;
        }
    }

    /**
     * Returns url with its scheme://host:port replaced by the {@value #SERVER_SETTING} setting when
     * that is set; else url unchanged.
     */
    public static String redirect(String url) {
        String server = System.getProperty(SERVER_SETTING);
        if (url == null || server == null || server.isEmpty()) {
            return url;
        }
        try {
            URI uri = URI.create(url);
            if (uri.getScheme() == null || uri.getRawAuthority() == null) {
                return url;
            }
            String rest = url.substring(uri.getScheme().length() + 3 + uri.getRawAuthority().length());
            return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + rest;
        } catch (IllegalArgumentException e) {
            return url;
        }
    }
}
