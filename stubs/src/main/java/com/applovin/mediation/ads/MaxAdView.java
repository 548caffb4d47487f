// Stand-in for AppLovin MAX's banner/MREC view: loadAd delivers an ad after a post to the main
// looper (or "No Fill" when a test asked for it, see AdFill.failNextLoad) and shows it as a
// plain coloured box; its revenue is paid once the view with the ad is on a window. No refresh timer.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.HashMap;
import java.util.Map;

import adstandin.AdFill;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final MaxAdViewConfiguration configuration;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd currentAd;
    private boolean revenuePaid;
    private boolean destroyed;

    public MaxAdView(String adUnitId) {
        this(adUnitId, MaxAdFormat.BANNER, null);
    }

    public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration) {
        this(adUnitId, MaxAdFormat.BANNER, configuration);
    }

    public MaxAdView(String adUnitId, MaxAdFormat format) {
        this(adUnitId, format, null);
    }

    public MaxAdView(String adUnitId, MaxAdFormat format, MaxAdViewConfiguration configuration) {
        super(AppLovinSdk.getApplicationContext());
        this.adUnitId = adUnitId;
        this.format = format;
        this.configuration = configuration;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /**
     * Stored but never read by this stub, so no key changes how it loads or lays out.
     */
    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public void loadAd() {
        main.post(() -> {
            if (destroyed) return;
            if (AdFill.takeLoadFailure(adUnitId)) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError(MaxFullscreenAd.NO_FILL, "No Fill"));
                return;
            }
            currentAd = new MaxAd(adUnitId, format, null, AdFill.revenueFor(adUnitId), adSize(), null);
            revenuePaid = false;
            showPlaceholder();
            if (listener != null) listener.onAdLoaded(currentAd);
            payRevenueIfShown();
        });
    }

    /**
     * Does nothing, and this stub never reloads on its own, whereas the SDK's banners refresh on a
     * timer until stopAutoRefresh is called.
     */
    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        revenueListener = null;
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        payRevenueIfShown();
    }

    private void payRevenueIfShown() {
        if (currentAd != null && !revenuePaid && isAttachedToWindow() && revenueListener != null) {
            revenuePaid = true;
            revenueListener.onAdRevenuePaid(currentAd);
        }
    }

    /** In dp: adaptive banners take the screen's adaptive size, inline MRECs the configured bounds. */
    private AppLovinSdkUtils.Size adSize() {
        if (configuration == null || configuration.getAdaptiveType() == null) {
            return format.getSize();
        }
        if (configuration.getAdaptiveType() == MaxAdViewConfiguration.AdaptiveType.ANCHORED) {
            return format.getAdaptiveSize(getContext());
        }
        int width = configuration.getAdaptiveWidth() > 0 ? configuration.getAdaptiveWidth() : format.getSize().getWidth();
        int maxHeight = configuration.getInlineMaximumHeight();
        int height = maxHeight > 0 ? Math.min(maxHeight, format.getSize().getHeight()) : format.getSize().getHeight();
        return new AppLovinSdkUtils.Size(width, height);
    }

    /**
     * Shows a labelled box in place of the ad's creative.
     */
    private void showPlaceholder() {
        removeAllViews();
        setBackgroundColor(Color.rgb(40, 53, 147));
        TextView label = new TextView(getContext());
        label.setText("AppLovin " + format.getDisplayName() + " (stand-in)");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
