/*
 * Wraps a loaded Moloco NativeAd as a TradPlus base ad. The constructor copies the text assets, a
 * locally decoded icon, the main image URL and the media view into a TPNativeAdView, which
 * getTPNativeView returns. registerClickView forwards the SDK's impression and click events to
 * mShowListener and sends taps on the given views to the SDK. It then records the impression
 * straight away.
 */
package com.tradplus.ads.moloco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.moloco.sdk.publisher.NativeAd;
import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.adapter.nativead.TPNativeAdView;
import com.tradplus.ads.base.bean.TPBaseAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MolocoNativeAd extends TPBaseAd {

    private static final String TAG = "MolocoNative";
    /**
     * Returned by getNetworkObj and used to wire interactions; it must already be loaded, because
     * the constructor reads its assets at once.
     */
    private NativeAd mNativeAd;
    private TPNativeAdView mTPNativeAdView;

    public MolocoNativeAd(NativeAd nativeAd) {
        this.mNativeAd = nativeAd;
        initNativeAd(nativeAd);
    }

    /**
     * Null or empty text assets are skipped, so those view fields stay unset rather than holding
     * "".
     */
    private void initNativeAd(NativeAd nativeAd) {
        mTPNativeAdView = new TPNativeAdView();
        NativeAd.Assets assets = nativeAd.getAssets();
        String description = assets.getDescription();
        if (!TextUtils.isEmpty(description)) {
            mTPNativeAdView.setSubTitle(description);
        }

        String sponsorText = assets.getSponsorText();
        if (!TextUtils.isEmpty(sponsorText)) {
            mTPNativeAdView.setAdvertiserName(sponsorText);
        }

        String callToActionText = assets.getCallToActionText();
        if (!TextUtils.isEmpty(callToActionText)) {
            mTPNativeAdView.setCallToAction(callToActionText);
        }

        String title = assets.getTitle();
        if (!TextUtils.isEmpty(title)) {
            mTPNativeAdView.setTitle(title);
        }

        Uri iconUri = assets.getIconUri();
        if (iconUri != null) {
            // The icon URI's path is treated as a local file and decoded on the constructing
            // thread.
            loadIconFromFilePath(iconUri.getPath());
        }

        Uri mainImageUri = assets.getMainImageUri();
        if (mainImageUri != null) {
            // Unlike the icon, the main image is passed on as a URL string and is not decoded
            // here.
            String imgUrl = mainImageUri.toString();
            mTPNativeAdView.setMainImageUrl(imgUrl);
        }
        View mediaView = assets.getMediaView();
        if (mediaView != null) {
            mTPNativeAdView.setMediaView(mediaView);
        }
    }


    /**
     * 加载ICON
     *
     * @param path ICON路径
     */
    private void loadIconFromFilePath(final String path) {
        // Any throwable is caught and leaves the icon unset, including one from a null path or a
        // missing context.
        try {
            Context context = GlobalTradPlus.getInstance().getContext();
            final Drawable iconDrawable;

            File file = new File(path);
            // A missing or zero-length file is skipped, and decodeFile returns null for data it
            // cannot decode, which is skipped too.
            if (file.exists() && file.length() > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null) {
                    iconDrawable = new BitmapDrawable(context.getResources(), bitmap);
                    Log.i(TAG, "loadIconFromFilePath: " + iconDrawable);

                    mTPNativeAdView.setIconImage(iconDrawable);
                }
            }
        } catch (Throwable throwable) {
        }
    }

    @Override
    public Object getNetworkObj() {
        return mNativeAd;
    }

    @Override
    public void registerClickView(ViewGroup view, ArrayList<View> mClickViews) {
        final NativeAd nativeAd = mNativeAd;
        if (nativeAd != null) {
            // mShowListener is checked at event time, so it may be assigned after registration.
            nativeAd.setInteractionListener(new NativeAd.InteractionListener() {
                @Override
                public void onImpressionHandled() {
                    Log.i(TAG, "onImpressionHandled: ");
                    if (mShowListener != null) {
                        mShowListener.onAdShown();
                    }
                }

                @Override
                public void onGeneralClickHandled() {
                    Log.i(TAG, "onGeneralClickHandled: ");
                    if (mShowListener != null) {
                        mShowListener.onAdClicked();
                    }
                }
            });

            // Taps are handed to the SDK, and onAdClicked is sent only from the interaction
            // listener above.
            for (View clickView : mClickViews) {
                if (clickView != null) {
                    clickView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mNativeAd != null) {
                                mNativeAd.handleGeneralAdClick();
                            }
                        }
                    });
                }
            }
            // The interaction listener is set first, so the impression this triggers can reach
            // onImpressionHandled.
            if (mNativeAd != null) {
                mNativeAd.handleImpression();
            }
        }
    }

    @Override
    public int getNativeAdType() {
        return 0;
    }

    @Override
    public View getRenderView() {
        // No prebuilt view or container is supplied; the only view content offered is the
        // TPNativeAdView from getTPNativeView.
        return null;
    }

    @Override
    public ViewGroup getCustomAdContainer() {
        return null;
    }

    @Override
    public void clean() {
    }

    @Override
    public TPNativeAdView getTPNativeView() {
        return mTPNativeAdView;
    }

    @Override
    public List<View> getMediaViews() {
        // Returns an empty list even when a media view was set on the TPNativeAdView.
        return Collections.emptyList();
    }
}
