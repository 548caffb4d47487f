/*
 * Shows a full-screen AdMob native ad taken from a controller that setImpl stores before the
 * activity starts. displayNativeAd inflates the install-ad unit when an app-install ad exists, or
 * else the content-ad unit. It fills the headline, body, icon, call-to-action and image or video,
 * and finishes the activity when the controller or both ads are missing. Layout listeners record
 * the wrapper and unit sizes; once all four are known, scaleAdContainer fits the unit inside the
 * wrapper and restarts the looping hand animation. Setting the main image also paints a blurred
 * copy as the background, and onDestroy stops the animation, calls onClosed on the controller and
 * clears it.
 */
package com.brilano.adv2;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.brilano.ad.ZenBlurImageView;
import com.brilano.ad.ZenBlurImageViewListener;
import com.brilano.thirdparty.R;
import com.brilano.tortanix.ZenLog;
import com.brilano.tortanix.ZenUtils;

public class AdmobNativeAdViewV2 extends Activity {

    private static String TAG = "AdmobNativeAdViewV2";

    /**
     * Layout sizes in pixels, where -1 means not yet measured; scaleAdContainer does nothing until
     * the layout listeners have set all four.
     */
    private int m_adWrapperWidth = -1;
    private int m_adWrapperHeight = -1;
    private int m_adContainerWidth = -1;
    private int m_adContainerHeight = -1;

    /**
     * The inflated unit, either a NativeAppInstallAdView or a NativeContentAdView; the populate
     * methods look up child views through it and scaleAdContainer scales it.
     */
    private NativeAdView m_nativeAdLayout = null;
    /**
     * Static so the controller can be handed over before the activity is created. Every instance
     * shares it, and onDestroy clears it, so each launch needs a fresh setImpl call.
     */
    private static ZAdInterInstanceAdmobNativeAndroid m_impl = null;

    /**
     * Kept so the endless animation can be cancelled before a restart and when the activity is
     * destroyed.
     */
    private AnimatorSet m_handAnimSet = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.admob_native_ad);

        // Runs after setContentView because it looks up the wrapper and the close button in that
        // layout.
        displayNativeAd();
    }

    @Override
    protected void onDestroy() {
        if (m_handAnimSet != null) {
            // The animation repeats forever, so it is cancelled here to stop it driving the hand
            // view after the activity is gone.
            m_handAnimSet.cancel();
            m_handAnimSet = null;
        }

        if (m_impl != null) {
            // Reports the close to the controller whatever ended the activity, then drops the
            // reference so the report happens once.
            m_impl.onClosed();
            m_impl = null;
        }

        super.onDestroy();
    }

    /**
     * Stores the controller that displayNativeAd reads; call it before starting the activity,
     * since a null controller makes the activity finish at once.
     */
    public static void setImpl(ZAdInterInstanceAdmobNativeAndroid impl) {
        m_impl = impl;
    }

    /**
     * Builds the ad view from the controller's ads. It is also called again from
     * onConfigurationChanged after the base layout is replaced, so it looks up every view afresh.
     */
    private void displayNativeAd() {
        if (m_impl == null) {
            ZenLog.print(TAG, "the activity will be destroyed 'cause the controller is null.");
            finish();
            return;
        }

        final NativeAppInstallAd appInstallAd = m_impl.getAppInstallAd();
        final NativeContentAd contentAd = m_impl.getContentAd();

        final FrameLayout nativeAdWrapper = findViewById(R.id.native_ad_wrapper);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Reset first so that, when neither ad exists, the field no longer points at a unit from
        // an earlier layout.
        m_nativeAdLayout = null;
        // An app-install ad wins when both ad types are present. The unit is inflated with
        // attachToRoot false so it can be populated before it is added.
        if (appInstallAd != null) {
            m_nativeAdLayout = (NativeAppInstallAdView) inflater.inflate(R.layout.admob_native_ad_unit_install, nativeAdWrapper, false);
            populateAppInstallAdView(appInstallAd, (NativeAppInstallAdView) m_nativeAdLayout);
        }else if (contentAd != null) {
            m_nativeAdLayout = (NativeContentAdView) inflater.inflate(R.layout.admob_native_ad_unit_content, nativeAdWrapper, false);
            populateContentAdView(contentAd, (NativeContentAdView) m_nativeAdLayout);
        }else {
            ZenLog.print(TAG, "no available native ad. it should NOT happen, find the reason, please.");
            finish();
            return;
        }

        // The close button lives in the base layout, not in the unit; finishing leads to
        // onDestroy, which reports the close to the controller.
        ImageButton closeBtn = findViewById(R.id.native_ad_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AdmobNativeAdViewV2.this.finish();
            }
        });

        // Added only after population, so the unit enters the hierarchy with its assets and native
        // ad already bound.
        nativeAdWrapper.addView(m_nativeAdLayout);


        // The listener stays registered and runs on every layout pass of the wrapper, so scaling
        // and the hand animation rerun whenever layout changes.
        nativeAdWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_adWrapperWidth = nativeAdWrapper.getWidth();
                m_adWrapperHeight = nativeAdWrapper.getHeight();

                scaleAdContainer();
            }
        });

        // getWidth and getHeight give the unscaled layout size, because setScaleX and setScaleY
        // only change drawing; repeated scaling therefore never compounds.
        m_nativeAdLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_adContainerWidth = m_nativeAdLayout.getWidth();
                m_adContainerHeight = m_nativeAdLayout.getHeight();

                scaleAdContainer();
            }
        });
    }

    /**
     * Fills an install-ad unit. adView is the same object as m_nativeAdLayout, so child views
     * looked up through the field belong to adView.
     */
    private void populateAppInstallAdView(NativeAppInstallAd nativeAppInstallAd, NativeAppInstallAdView adView) {
        VideoController vc = nativeAppInstallAd.getVideoController();

        // The layout must declare this view as a ZenBlurImageView or the cast throws. The listener
        // is attached before the setImageBitmap call below so the first image already produces the
        // background.
        ImageView adImageView = m_nativeAdLayout.findViewById(R.id.native_ad_image);
        ((ZenBlurImageView)adImageView).listener = new ZenBlurImageViewListener() {
            @Override
            public void onSetBitMap(Bitmap bitmap) {
                long start = System.currentTimeMillis();
                ImageView ivBg = findViewById(R.id.native_background);
                // The blurred result becomes the background of a separate view, and the ad image
                // itself stays sharp.
                bitmap = ZenUtils.fastblur(bitmap, 1.0f/16.0f, 5);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ivBg.setBackground(new BitmapDrawable(getResources(), bitmap));
                }else {
                    // Portrait takes the middle third of the width at full height and turns it 90
                    // degrees. For a 300x150 blurred bitmap, the crop starts at x 100, measures
                    // 100 by 150, and becomes 150 by 100 after rotation.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 3, 0, bitmap.getWidth() / 3
                            , bitmap.getHeight(), matrix, true);
                    ivBg.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
                long end = System.currentTimeMillis();
                long duration = end - start;
                ZenLog.print(TAG, "blur time:" + duration);
            }
        };
        // Assumes the ad has at least one image. The first image is converted to a bitmap so the
        // view's override can pass it to the blur listener.
        adImageView.setImageBitmap(drawableToBitmap(nativeAppInstallAd.getImages().get(0).getDrawable()));
        MediaView adMediaView = m_nativeAdLayout.findViewById(R.id.native_ad_media);
        // With video, the media view is registered and the image view is hidden with INVISIBLE,
        // which keeps its space. Without video, the image view is registered and the media view
        // leaves the layout with GONE.
        if (vc.hasVideoContent()) {
            adView.setMediaView(adMediaView);
            adImageView.setVisibility(View.INVISIBLE);
        }else{
            adView.setImageView(adImageView);
            adMediaView.setVisibility(View.GONE);
        }

        // Each asset view is registered with adView and then filled, so the SDK knows which view
        // shows which asset.
        ImageView adIconView = m_nativeAdLayout.findViewById(R.id.native_ad_icon);
        adView.setIconView(adIconView);
        adIconView.setImageDrawable(nativeAppInstallAd.getIcon().getDrawable());

        TextView adTitle = m_nativeAdLayout.findViewById(R.id.native_ad_title);
        adView.setHeadlineView(adTitle);
        adTitle.setText(nativeAppInstallAd.getHeadline());

        TextView adSubTitle = m_nativeAdLayout.findViewById(R.id.native_ad_sub_title);
        adView.setBodyView(adSubTitle);
        adSubTitle.setText(nativeAppInstallAd.getBody());


        Button actionBtn = m_nativeAdLayout.findViewById(R.id.native_ad_action);
        adView.setCallToActionView(actionBtn);
        actionBtn.setText(nativeAppInstallAd.getCallToAction());

        // Bound last, after every asset view has been assigned.
        adView.setNativeAd(nativeAppInstallAd);
    }

    /**
     * Fills a content-ad unit the same way as populateAppInstallAdView, except for the icon slot,
     * which shows the logo when there is one.
     */
    private void populateContentAdView(NativeContentAd nativeContentAd, NativeContentAdView adView) {
        VideoController vc = nativeContentAd.getVideoController();

        ImageView adImageView = m_nativeAdLayout.findViewById(R.id.native_ad_image);
        ((ZenBlurImageView)adImageView).listener = new ZenBlurImageViewListener() {
            @Override
            public void onSetBitMap(Bitmap bitmap) {
                long start = System.currentTimeMillis();
                ImageView ivBg = findViewById(R.id.native_background);
                bitmap = ZenUtils.fastblur(bitmap, 1.0f/16.0f, 5);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ivBg.setBackground(new BitmapDrawable(getResources(), bitmap));
                }else {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bitmap = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 3, 0, bitmap.getWidth() / 3
                            , bitmap.getHeight(), matrix, true);
                    ivBg.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
                long end = System.currentTimeMillis();
                long duration = end - start;
                ZenLog.print(TAG, "blur time:" + duration);
            }
        };
        adImageView.setImageBitmap(drawableToBitmap(nativeContentAd.getImages().get(0).getDrawable()));
        MediaView adMediaView = m_nativeAdLayout.findViewById(R.id.native_ad_media);
        if (vc.hasVideoContent()) {
            adView.setMediaView(adMediaView);
            adImageView.setVisibility(View.INVISIBLE);
        }else {
            adView.setImageView(adImageView);
            adMediaView.setVisibility(View.GONE);
        }

        ImageView adIconView = m_nativeAdLayout.findViewById(R.id.native_ad_icon);
        // Without a logo, the icon slot shows the second image if the ad has more than one, or
        // else the first, and it is not registered as an asset view. For example, an ad with three
        // images and no logo shows image index 1 there.
        NativeAd.Image img = nativeContentAd.getLogo();
        if (null == img) {
            if (nativeContentAd.getImages().size() > 1) {
                adIconView.setImageDrawable(nativeContentAd.getImages().get(1).getDrawable());
            }else {
                adIconView.setImageDrawable(nativeContentAd.getImages().get(0).getDrawable());
            }
        }else {
            // Registered as the logo view only when a real logo is shown.
            adView.setLogoView(adIconView);
            adIconView.setImageDrawable(img.getDrawable());
        }

        TextView adTitle = m_nativeAdLayout.findViewById(R.id.native_ad_title);
        adView.setHeadlineView(adTitle);
        adTitle.setText(nativeContentAd.getHeadline());

        TextView adSubTitle = m_nativeAdLayout.findViewById(R.id.native_ad_sub_title);
        adView.setBodyView(adSubTitle);
        adSubTitle.setText(nativeContentAd.getBody());

        Button actionBtn = m_nativeAdLayout.findViewById(R.id.native_ad_action);
        adView.setCallToActionView(actionBtn);
        actionBtn.setText(nativeContentAd.getCallToAction());

        adView.setNativeAd(nativeContentAd);
    }

    /**
     * Each call cancels the previous set and starts a new endless AnimatorSet. The five keyframes
     * are evenly spaced, about 250 ms apart within each 1000 ms cycle.
     */
    private void playHandAnim() {
        if (m_handAnimSet != null) {
            m_handAnimSet.cancel();
        }
        final View handView = m_nativeAdLayout.findViewById(R.id.native_ad_cta_hand);
        handView.setVisibility(View.INVISIBLE);
        // Scale dips to 0.6 and returns to 1.0, so the last keyframe equals the first and each
        // repeat joins the previous cycle without a jump.
        float[] values = new float[]{1.0f, 0.9f, 0.6f, 0.7f, 1.0f};
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(handView, "scaleX", values);
        scaleXAnim.setDuration(1000);
        scaleXAnim.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(handView, "scaleY", values);
        scaleYAnim.setDuration(1000);
        scaleYAnim.setRepeatCount(ValueAnimator.INFINITE);

        AnimatorSet set = new AnimatorSet();
        // with pairs the two animators so scaleX and scaleY start together and the hand keeps its
        // proportions.
        set.play(scaleXAnim).with(scaleYAnim);
        // Stored before start so the next call, or onDestroy, can cancel this set.
        m_handAnimSet = set;
        set.start();
    }

    /**
     * Called by both layout listeners; it returns until both the wrapper and the unit have
     * reported a size.
     */
    private void scaleAdContainer() {
        if (m_adWrapperWidth == -1 || m_adWrapperHeight == -1) return;
        if (m_adContainerWidth == -1 || m_adContainerHeight == -1) return;

        // The smaller ratio makes the whole unit fit inside the wrapper with its aspect ratio
        // kept. For a 1080x1920 wrapper and a 1200x1000 unit, min(0.9, 1.92) gives 0.9, and a
        // ratio above 1 enlarges a small unit.
        float scale = Math.min(((float)m_adWrapperWidth) / m_adContainerWidth, ((float)m_adWrapperHeight) / m_adContainerHeight);

        // Scaling uses the view's pivot, which defaults to its centre.
        m_nativeAdLayout.setScaleX(scale);
        m_nativeAdLayout.setScaleY(scale);

        // Each successful scale restarts the hand animation; playHandAnim cancels the previous set
        // first.
        playHandAnim();
    }

    /**
     * Runs in place of a restart when the activity handles configuration changes itself. It
     * replaces the content with a fresh base layout and rebuilds the ad, so the blurred background
     * is recomputed for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.admob_native_ad);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ZenLog.print(TAG, "orientation changed to landscape");
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ZenLog.print(TAG, "orientation changed to portrait");
        }
        displayNativeAd();
    }

    /**
     * Returns the drawable's own bitmap when it has one, without copying. Otherwise it renders the
     * drawable into a new ARGB_8888 bitmap.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable drawable1 = (BitmapDrawable) drawable;
            if (drawable1.getBitmap() != null) {
                return drawable1.getBitmap();
            }
        }
        Bitmap bitmap = null;
        // Drawables without an intrinsic size report zero or a negative value such as -1, and they
        // get a 1x1 bitmap instead.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable's own bounds, which stay in effect after this method
        // returns.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
