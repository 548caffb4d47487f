/*
 * Shows a full-screen Audience Network native ad taken from a controller that setImpl stores
 * before the activity starts. displayNativeAd finishes the activity unless the controller, its ad
 * and the ad's cover image all exist. displayNativeAdImpl then inflates the unit, fills the
 * advertiser name, headline and call-to-action, adds the AdChoices view, and registers the media,
 * icon and button views for clicks. Layout listeners record the wrapper size and the inner
 * container size; once all four are known, the container is scaled to fit and the looping hand
 * animation restarts. onDestroy stops the animation, calls onClosed on the controller and clears
 * it.
 */
package com.brilano.adv2;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.brilano.ad.ZenBlurImageView;
import com.brilano.thirdparty.R;
import com.brilano.tortanix.ZenLog;

import java.util.ArrayList;
import java.util.List;

public class FacebookNativeAdViewV2 extends Activity {
    private static String TAG = "FacebookNativeAdViewV2";

    /**
     * The inflated unit; playHandAnim finds the hand view through it, while scaling applies to the
     * container inside it.
     */
    private RelativeLayout m_nativeAdLayout = null;
    /**
     * Static so the controller can be passed in before creation. It is shared by all instances and
     * cleared in onDestroy, so each launch needs a new setImpl call.
     */
    private static ZAdInterInstanceFacebookNativeAndroid m_impl = null;

    /**
     * Pixel sizes that stay -1 until the layout listeners measure them; scaleAdContainer waits for
     * all four.
     */
    private int m_adWrapperWidth = -1;
    private int m_adWrapperHeight = -1;
    private int m_adContainerWidth = -1;
    private int m_adContainerHeight = -1;

    private AnimatorSet m_handAnimSet = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because Android refuses window features once content is
        // set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.one_fb_native_ad_v2);

        displayNativeAd();
    }

    @Override
    protected void onDestroy() {
        if (m_handAnimSet != null) {
            // The animation repeats forever, so it is stopped here rather than left running after
            // the activity is gone.
            m_handAnimSet.cancel();
            m_handAnimSet = null;
        }

        if (m_impl != null) {
            // Reports the close to the controller however the activity ended, then drops the
            // reference so the report happens once.
            m_impl.onClosed();
            m_impl = null;
        }

        super.onDestroy();
    }

    /**
     * Stores the controller that displayNativeAd checks; without it, or without its ad and cover
     * image, the activity finishes at once.
     */
    public static void setImpl(ZAdInterInstanceFacebookNativeAndroid impl) {
        m_impl = impl;
    }

    /**
     * Requires a controller, a native ad and a cover image; if any one is missing, displayNativeAd
     * finishes the activity.
     */
    private boolean isNativeAdValid() {
        if (m_impl == null || (m_impl.getNativeAd() == null) || (m_impl.getNativeAd().getAdCoverImage() == null)) {
            return false;
        }
        return true;
    }

    private void displayNativeAd() {
        if (!isNativeAdValid()) {
            ZenLog.print(TAG, "the activity will be destroyed 'cause the impl is null.");
            finish();
            return;
        }

        displayNativeAdImpl();
    }

    /**
     * Unlike displayNativeAd, the null checks below only log and return, and they do not finish
     * the activity.
     */
    private void displayNativeAdImpl() {
        NativeAd nativeAd = m_impl.getNativeAd();
        if (nativeAd == null) {
            ZenLog.print(TAG, "nativeAd is null");
            return;
        }

        final RelativeLayout adWrapper = findViewById(R.id.native_ad_wrapper);
        if (adWrapper == null) {
            ZenLog.print(TAG, "nativeAdWrapper is null");
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without attaching and then added to the wrapper right away; the container that
        // gets scaled is looked up inside it first.
        m_nativeAdLayout = (RelativeLayout) inflater.inflate(R.layout.one_fb_native_ad_unit_v2, adWrapper, false);
        final RelativeLayout adContainer = m_nativeAdLayout.findViewById(R.id.native_ad_container);
        adWrapper.addView(m_nativeAdLayout);

        ImageView adCoverImageView = (ZenBlurImageView) m_nativeAdLayout.findViewById(R.id.native_ad_image);
        if (adCoverImageView == null) {
            ZenLog.print(TAG, "adCoverImageView is null");
            return;
        }
        // The cover image view is kept hidden; the media view passed to registerViewForInteraction
        // renders the ad's media.
        adCoverImageView.setVisibility(View.INVISIBLE);
        if (nativeAd.getAdCoverImage() == null) {
            ZenLog.print(TAG, "adCoverImage is null");
            return;
        }

        MediaView mediaView = m_nativeAdLayout.findViewById(R.id.native_ad_media_view);
        FrameLayout adChoicesContainer = m_nativeAdLayout.findViewById(R.id.native_ad_choice_container);
        // Inserted at index 0, so it is drawn beneath any other children of its container.
        AdChoicesView adChoicesView = new AdChoicesView(this, nativeAd, true);
        adChoicesContainer.addView(adChoicesView, 0);
        AdIconView adIconView = m_nativeAdLayout.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle  = m_nativeAdLayout.findViewById(R.id.native_ad_title);
        // The advertiser name goes in the title slot and the ad headline in the sub-title slot.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());

        TextView nativeAdBody = m_nativeAdLayout.findViewById(R.id.native_ad_sub_title);
        nativeAdBody.setText(nativeAd.getAdHeadline());

        TextView nativeAdCallToAction =  m_nativeAdLayout.findViewById(R.id.native_ad_action_text);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());

        // Only the media view, the icon and the call-to-action button respond to clicks; the title
        // and body text do not.
        List<View> clickableViews = new ArrayList<>();
        ImageButton imageButton = m_nativeAdLayout.findViewById(R.id.native_ad_cta_button);
        clickableViews.add(mediaView);
        clickableViews.add(adIconView);
        clickableViews.add(imageButton);

        // Binds the ad to the whole unit, with mediaView and adIconView as its media and icon, and
        // makes the listed views clickable.
        nativeAd.registerViewForInteraction(m_nativeAdLayout, mediaView, adIconView, clickableViews);

        // The close button lives in the base layout; finishing leads to onDestroy, which reports
        // the close to the controller.
        ImageButton closeBtn = findViewById(R.id.native_ad_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FacebookNativeAdViewV2.this.finish();
            }
        });

        // Stays registered and fires on every layout pass, so scaling and the hand animation rerun
        // whenever layout changes.
        adWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_adWrapperWidth = adWrapper.getWidth();
                m_adWrapperHeight = adWrapper.getHeight();

                scaleAdContainer(adContainer);
            }
        });

        // Measures the inner container rather than the whole unit. Its getWidth and getHeight
        // ignore the scale set later, so repeated scaling does not compound.
        adContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_adContainerWidth = adContainer.getWidth();
                m_adContainerHeight = adContainer.getHeight();

                scaleAdContainer(adContainer);
            }
        });
    }

    /**
     * Restarts an endless pulse on the hand view, with X and Y scale moving 1.0, 0.9, 0.6, 0.7,
     * 1.0 over each 1000 ms. Any earlier set is cancelled first, and the new set is stored so the
     * next call or onDestroy can cancel it.
     */
    private void playHandAnim() {
        if (m_handAnimSet != null) {
            m_handAnimSet.cancel();
        }
        final View handView = m_nativeAdLayout.findViewById(R.id.native_ad_cta_hand);
        handView.setVisibility(View.INVISIBLE);
        float[] values = new float[]{1.0f, 0.9f, 0.6f, 0.7f, 1.0f};
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(handView, "scaleX", values);
        scaleXAnim.setDuration(1000);
        scaleXAnim.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(handView, "scaleY", values);
        scaleYAnim.setDuration(1000);
        scaleYAnim.setRepeatCount(ValueAnimator.INFINITE);

        AnimatorSet set = new AnimatorSet();
        set.play(scaleXAnim).with(scaleYAnim);
        m_handAnimSet = set;
        set.start();
    }

    /**
     * Called by both layout listeners; it returns until all four sizes are known. It then scales
     * the container by the smaller ratio so it fits the wrapper: a 720x1280 wrapper and an 800x600
     * container give min(0.9, 2.13) = 0.9.
     */
    private void scaleAdContainer(RelativeLayout adContainer) {
        if (m_adWrapperWidth == -1 || m_adWrapperHeight == -1) return;
        if (m_adContainerWidth == -1 || m_adContainerHeight == -1) return;

        float scale = Math.min(((float)m_adWrapperWidth) / m_adContainerWidth, ((float)m_adWrapperHeight) / m_adContainerHeight);

        adContainer.setScaleX(scale);
        adContainer.setScaleY(scale);

        // Each successful scale restarts the hand animation.
        playHandAnim();
    }

    /**
     * Runs when the activity handles configuration changes itself. It swaps in a fresh base layout
     * and rebuilds the whole ad view, including a new AdChoices view and a new
     * registerViewForInteraction call.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.one_fb_native_ad_v2);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ZenLog.print(TAG, "orientation changed to landscape");
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ZenLog.print(TAG, "orientation changed to portrait");
        }
        displayNativeAd();
    }
}
