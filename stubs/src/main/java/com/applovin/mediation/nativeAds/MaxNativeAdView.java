// Stand-in for AppLovin MAX's native ad view: inflates the binder's layout and fills its text views
// with a loaded ad; once the view with an ad is on a window, the ad's impression is counted.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class MaxNativeAdView extends FrameLayout {
    private final MaxNativeAdViewBinder binder;
    private Runnable pendingImpression;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
    }

    public Button getCallToActionButton() {
        return (Button) find(binder.callToActionButtonId);
    }

    public ViewGroup getMediaContentViewGroup() {
        return (ViewGroup) find(binder.mediaContentViewGroupId);
    }

    public ImageView getIconImageView() {
        return (ImageView) find(binder.iconImageViewId);
    }

    /** Shows the ad's texts; onImpression runs once the view is on a window. */
    void render(MaxNativeAd ad, Runnable onImpression) {
        setText(binder.titleTextViewId, ad.title);
        setText(binder.bodyTextViewId, ad.body);
        setText(binder.advertiserTextViewId, ad.advertiser);
        setText(binder.callToActionButtonId, ad.getCallToAction());
        pendingImpression = onImpression;
        countImpressionIfShown();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        countImpressionIfShown();
    }

    private void countImpressionIfShown() {
        if (pendingImpression != null && isAttachedToWindow()) {
            Runnable impression = pendingImpression;
            pendingImpression = null;
            impression.run();
        }
    }

    private View find(int id) {
        return id == 0 ? null : findViewById(id);
    }

    private void setText(int id, String text) {
        View view = find(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }
}
