// Stand-in for AppLovin MAX's ad formats, with the adaptive banner size for a screen.
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("Banner", 320, 50);
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC", 300, 250);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("Interstitial", 0, 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("Rewarded", 0, 0);
    public static final MaxAdFormat APP_OPEN = new MaxAdFormat("App Open", 0, 0);
    public static final MaxAdFormat NATIVE = new MaxAdFormat("Native", 300, 250);

    private final String displayName;
    private final AppLovinSdkUtils.Size size;

    private MaxAdFormat(String displayName, int width, int height) {
        this.displayName = displayName;
        this.size = new AppLovinSdkUtils.Size(width, height);
    }

    public String getDisplayName() {
        return displayName;
    }

    public AppLovinSdkUtils.Size getSize() {
        return size;
    }

    /** Full screen width in dp; a banner is 90 dp high on screens of 728 dp and wider, else 50. */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        int widthDp = AppLovinSdkUtils.pxToDp(context, context.getResources().getDisplayMetrics().widthPixels);
        int heightDp = this == BANNER ? (widthDp >= 728 ? 90 : 50) : size.getHeight();
        return new AppLovinSdkUtils.Size(widthDp, heightDp);
    }

    @Override
    public String toString() {
        return displayName;
    }
}
