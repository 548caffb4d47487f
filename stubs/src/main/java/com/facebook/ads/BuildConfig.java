// Stand-in for the Facebook Audience Network build constants.
package com.facebook.ads;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.20.0";

    private BuildConfig() {}
}
