// Stand-in for AppLovin's interstitial dialog: showAndRender displays the ad and, after another post
// to the main looper, hides it.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;

    public void setAdDisplayListener(AppLovinAdDisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    public void setAdClickListener(AppLovinAdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Shows nothing on screen, never calls the click listener, and reports the ad hidden one post
     * later.
     */
    public void showAndRender(AppLovinAd ad) {
        main.post(() -> {
            if (displayListener != null) displayListener.adDisplayed(ad);
            main.post(() -> {
                if (displayListener != null) displayListener.adHidden(ad);
            });
        });
    }
}
