// Stand-in for AppLovin MAX's native ad assets: text only (no media, image or icon), never expiring.
package com.applovin.mediation.nativeAds;

import android.graphics.drawable.Drawable;
import android.view.View;

public class MaxNativeAd {
    final String title;
    final String body;
    final String advertiser;
    private final String callToAction;

    public MaxNativeAd(String title, String body, String advertiser, String callToAction) {
        this.title = title;
        this.body = body;
        this.advertiser = advertiser;
        this.callToAction = callToAction;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public View getMediaView() {
        return null;
    }

    public MaxNativeAdImage getMainImage() {
        return null;
    }

    /**
     * Fixed at 0 here, while the SDK reports the aspect ratio of the ad's media content.
     */
    public float getMediaContentAspectRatio() {
        return 0f;
    }

    public MaxNativeAdImage getIcon() {
        return null;
    }

    public boolean isExpired() {
        return false;
    }

    public static class MaxNativeAdImage {
        private final Drawable drawable;

        public MaxNativeAdImage(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
