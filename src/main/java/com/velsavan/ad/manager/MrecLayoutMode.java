/*
 * Maps MREC layout config strings to layout modes, with CENTER as the default.
 */
package com.velsavan.ad.manager;

/**
 * Layout mode for MREC ads, selected by its config value.
 */
public enum MrecLayoutMode {
    CENTER("center"),
    ADAPTIVE("adaptive"),
    FIT_CONTAINER("fitContainer");

    public final String configValue;

    MrecLayoutMode(String configValue) {
        this.configValue = configValue;
    }

    public String getConfigValue() {
        return configValue;
    }

    public static MrecLayoutMode fromConfig(String in) {
        for (MrecLayoutMode mode : values()) {
            if (mode.configValue.equals(in)) {
                return mode;
            }
        }
        // Unknown and null values fall back to CENTER, because equals never matches null.
        return CENTER;
    }

    public static MrecLayoutMode[] allModes() {
        // A new array is returned on each call, so callers may change it without affecting others.
        return new MrecLayoutMode[]{CENTER, ADAPTIVE, FIT_CONTAINER};
    }
}
