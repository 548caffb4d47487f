package com.velsavan.ad.adapter.applovin.max;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.velsavan.ad.adapter.applovin.R;

public class ZenMaxNativeAdView {
    public static final int CARD_WIDTH_DP = 300;
    public static final int CARD_HEIGHT_DP = 250;

    public static MaxNativeAdViewBinder makeBinder() {
        return new MaxNativeAdViewBinder.Builder(R.layout.zen_max_native_ad_view)
                .setTitleTextViewId(R.id.zen_native_title)
                .setBodyTextViewId(R.id.zen_native_body)
                .setAdvertiserTextViewId(R.id.zen_native_advertiser)
                .setIconImageViewId(R.id.zen_native_icon)
                .setMediaContentViewGroupId(R.id.zen_native_media)
                .setOptionsContentViewGroupId(R.id.zen_native_options)
                .setCallToActionButtonId(R.id.zen_native_cta)
                .build();
    }

    public static MaxNativeAdView create(Context context) {
        MaxNativeAdView adView = new MaxNativeAdView(makeBinder(), context);
        adView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return adView;
    }

    public static void applyOptionalAssetVisibility(MaxNativeAdView adView, MaxAd ad) {
        // A null view does nothing. A null ad counts as an ad with no assets: the call-to-action
        // is hidden, the media area is grey, and the fallback can only use the view's icon.
        if (adView == null) return;

        MaxNativeAd nativeAd = ad != null ? ad.getNativeAd() : null;

        Button cta = adView.getCallToActionButton();
        // An empty or null call-to-action text, or no native ad, both hides and disables the
        // button, so it cannot take clicks.
        boolean hasCta = nativeAd != null && !TextUtils.isEmpty(nativeAd.getCallToAction());
        if (cta != null) {
            cta.setVisibility(hasCta ? View.VISIBLE : View.GONE);
            cta.setEnabled(hasCta);
        }

        ViewGroup mediaContent = adView.getMediaContentViewGroup();
        // Any one of a media view, a main image or a positive aspect ratio counts as media. For
        // example, aspect ratio 0 with no view and no image gives false.
        boolean hasMedia = nativeAd != null && (nativeAd.getMediaView() != null || nativeAd.getMainImage() != null || nativeAd.getMediaContentAspectRatio() > 0);
        if (mediaContent != null) {
            // Transparent when media is present, otherwise the light grey rgb(242, 244, 247).
            mediaContent.setBackgroundColor(hasMedia ? 0x00000000 : Color.rgb(242, 244, 247));
        }

        ImageView fallback = adView.findViewById(R.id.zen_native_media_fallback_icon);
        if (fallback != null) {
            Drawable drawable = null;
            // The drawable already in the view's icon image view is preferred. The native ad's
            // icon is used only when that one is missing.
            if (adView.getIconImageView() != null) {
                drawable = adView.getIconImageView().getDrawable();
            }
            if (drawable == null && nativeAd != null && nativeAd.getIcon() != null) {
                drawable = nativeAd.getIcon().getDrawable();
            }
            fallback.setImageDrawable(drawable);
            // Visible only when there is no media and a drawable was found. Otherwise it is gone,
            // even if a drawable was set.
            fallback.setVisibility(hasMedia || drawable == null ? View.GONE : View.VISIBLE);
        }
    }
}
