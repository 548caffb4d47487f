// Stand-in for the Vungle SDK's privacy settings: keeps the GDPR and CCPA choices.
package com.vungle.ads;

public class VunglePrivacySettings {
    private static String gdprStatus = "unknown";
    private static String gdprMessageVersion = "";
    private static boolean ccpaStatus = true;

    private VunglePrivacySettings() {}

    public static synchronized String getGDPRStatus() {
        return gdprStatus;
    }

    public static synchronized String getGDPRMessageVersion() {
        return gdprMessageVersion;
    }

    public static synchronized void setGDPRStatus(boolean optIn, String messageVersion) {
        gdprStatus = optIn ? "opted_in" : "opted_out";
        gdprMessageVersion = messageVersion == null ? "" : messageVersion;
    }

    public static synchronized void setCCPAStatus(boolean optIn) {
        ccpaStatus = optIn;
    }
}
