/*
 * Builds failure messages for the Columbus ad instances from banner, interstitial and native
 * errors. All three overloads share one formatter.
 */
package com.velsavan.ad.adapter.columbus;

import com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad.BannerAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAdError;
import com.zeus.gmc.sdk.mobileads.columbus.ad.nativead.NativeAdError;

/**
 * Turns a Columbus error of any ad format into the message the ad instances report, e.g.
 * "Columbus error 1001: no fill".
 */
public final class ColumbusErrorUtil {
    private ColumbusErrorUtil() {
    }

    /**
     * A null error gives code -1 and the text "unknown", so the result is "Columbus error -1:
     * unknown".
     */
    public static String formatError(BannerAdError error) {
        return error == null ? format(-1, null) : format(error.getErrorCode(), error.getErrorMessage());
    }

    public static String formatError(InterstitialAdError error) {
        return error == null ? format(-1, null) : format(error.getErrorCode(), error.getErrorMessage());
    }

    public static String formatError(NativeAdError error) {
        return error == null ? format(-1, null) : format(error.getErrorCode(), error.getErrorMessage());
    }

    /**
     * A null message from the SDK is shown as "unknown", so the result never contains the word
     * null.
     */
    private static String format(int code, String message) {
        return "Columbus error " + code + ": " + (message == null ? "unknown" : message);
    }
}
