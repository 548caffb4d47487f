/*
 * Wraps an AdMob banner view for a native object identified by a pointer. The constructor builds a
 * hidden full-width AdView whose height comes from ZenConstants. Load, show, hide, destroy and the
 * position setters post their view work to the UI thread through TortaNix. The position setters
 * record top or bottom before asking the base class to lay the view out, and the listener turns
 * load results into base-class callbacks.
 */
package com.brilano.adv2;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.brilano.tortanix.ZenConstants;
import com.brilano.tortanix.TortaNix;

public class ZAdBannerInstanceAdmobAndroid extends ZAdBannerInstanceBase {
    private AdView m_bannerView = null;
    /**
     * Written on the calling thread before the layout task is posted; the task reads it back
     * through isBannerAtTop inside setBannerAdPosition.
     */
    private boolean m_isAtTop = false;

    protected ZAdBannerInstanceAdmobAndroid(String adUnitId, long cppPointer) {
        super(cppPointer);

        m_bannerView = new AdView(TortaNix.getActivity());
        m_bannerView.setAdListener(new Listener());
        m_bannerView.setAdSize(new AdSize(AdSize.FULL_WIDTH, ZenConstants.getBannerAdHeight()));
        m_bannerView.setAdUnitId(adUnitId);
        m_bannerView.setBackgroundColor(Color.TRANSPARENT);
        // Starts GONE and unattached, so it takes no layout space; the first setBannerAdPosition
        // adds it to the activity content, and show makes it visible.
        m_bannerView.setVisibility(View.GONE);
    }

    @Override
    protected void destroy() {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Removes the view only when it is attached, so destroying a banner that was
                    // never positioned skips the removal.
                    if (m_bannerView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) m_bannerView.getParent()).removeView(m_bannerView);
                    }
                    m_bannerView.destroy();
                    m_bannerView = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void load() {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
                    m_bannerView.loadAd(adRequest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void show() {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    m_bannerView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void hide() {
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // INVISIBLE rather than GONE, so the hidden banner keeps its layout space.
                    m_bannerView.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only sets the side and re-runs the layout; visibility is not touched, so a hidden banner
     * stays hidden after moving.
     */
    private void setAdPositionBottom() {
        m_isAtTop = false;
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBannerAdPosition();
            }
        });
    }

    private void setAdPositionTop() {
        m_isAtTop = true;
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                setBannerAdPosition();
            }
        });
    }

    @Override
    protected boolean isBannerAtTop() {
        return m_isAtTop;
    }

    @Override
    protected View getBannerView() {
        return m_bannerView;
    }

    private class Listener extends AdListener {
        @Override
        public void onAdLoaded() {
            onLoadedImpl();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Only the numeric code is passed on; for example, code 3 becomes the message "3".
            String errMsg = Integer.toString(errorCode);
            onFailedToLoadImpl(errMsg);
        }
    }

    protected native void onLoaded(long cppPointer);

    protected native void onFailedToLoad(long cppPointer, String errMsg);
}
