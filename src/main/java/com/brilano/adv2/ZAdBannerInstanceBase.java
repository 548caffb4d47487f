package com.brilano.adv2;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilano.tortanix.TortaNix;

/**
 * Banner base class. Sends load results to native code on the GL thread and places the banner view
 * in the activity.
 */
public abstract class ZAdBannerInstanceBase extends ZAdInstanceBase {
    protected ZAdBannerInstanceBase(long cppPointer) {
        super(cppPointer);
    }

    protected final void onLoadedImpl() {
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                // A zero pointer means resetCppPointer has run. A result that arrives after that
                // is dropped rather than passed to native code.
                if (m_cppPointer == 0)
                    return;

                onLoaded(m_cppPointer);
            }
        });
    }

    protected final void onFailedToLoadImpl(final String errMsg) {
        TortaNix.AsyncRunOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (m_cppPointer == 0)
                    return;

                onFailedToLoad(m_cppPointer, errMsg);
            }
        });
    }

    /**
     * Called from UI-thread tasks. The first call adds the view to the activity's content. Later
     * calls only replace its layout params: width wraps the content, height is fixed to TortaNix's
     * pixel value, and the view is centred horizontally at the top or bottom.
     */
    public void setBannerAdPosition() {
        View bannerView = getBannerView();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.height = TortaNix.getBannerAdHeightInPixels();

        if (isBannerAtTop()) {
            lp.gravity = Gravity.TOP | Gravity.CENTER;
        } else {
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
        }

        try {
            ViewGroup parent = (ViewGroup) bannerView.getParent();
            if (parent == null) {
                TortaNix.getActivity().addContentView(bannerView, lp);
            } else {
                bannerView.setLayoutParams(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract View getBannerView();

    protected abstract void onLoaded(long cppPointer);

    protected abstract void onFailedToLoad(long cppPointer, String errMsg);

    protected abstract boolean isBannerAtTop();
}
