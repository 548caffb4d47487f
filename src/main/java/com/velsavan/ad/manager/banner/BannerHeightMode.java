package com.velsavan.ad.manager.banner;

/**
 * How the banner's height is chosen, by the banner2 config value "bannerHeightMode".
 */
public enum BannerHeightMode {
    Banner42Mode(0, "42dp banner"),
    BannerStandardMode(1, "standard banner (50dp, 90dp on tablets)"),
    BannerAdaptiveMode(2, "adaptive banner");

    public final int value;
    public final String description;

    BannerHeightMode(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * An unknown value gives Banner42Mode.
     */
    public static BannerHeightMode valueFrom(int value) {
        for (BannerHeightMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return Banner42Mode;
    }
}
