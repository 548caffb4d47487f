// Stand-in for the AppLovin SDK's settings object: keeps what the app sets.
package com.applovin.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppLovinSdkSettings {
    private final Map<String, String> extraParameters = new LinkedHashMap<>();
    private boolean creativeDebuggerEnabled = true;
    private boolean verboseLogging;
    /**
     * Muted and the user identifier only appear in toString here; the SDK mutes ad audio and sends
     * the identifier with its requests.
     */
    private boolean muted;
    private String userIdentifier;

    public synchronized void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public synchronized Map<String, String> getExtraParameters() {
        return new LinkedHashMap<>(extraParameters);
    }

    public boolean isCreativeDebuggerEnabled() {
        return creativeDebuggerEnabled;
    }

    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }

    public boolean isVerboseLoggingEnabled() {
        return verboseLogging;
    }

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    @Override
    public String toString() {
        return "AppLovinSdkSettings{userIdentifier=" + userIdentifier + ", muted=" + muted
                + ", verbose=" + verboseLogging + ", extra=" + extraParameters + "}";
    }
}
