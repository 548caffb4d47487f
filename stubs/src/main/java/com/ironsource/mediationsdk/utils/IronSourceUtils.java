// Stand-in for the ironSource SDK's utilities (the SDK version).
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    private IronSourceUtils() {}

    public static String getSDKVersion() {
        return "8.4.0";
    }
}
