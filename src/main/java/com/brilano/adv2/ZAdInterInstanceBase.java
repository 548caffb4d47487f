/*
 * Base for interstitial instances: it turns SDK callbacks from any thread into tasks on the GL
 * thread and then calls the subclass's native hooks with m_cppPointer. When m_cppPointer is 0 the
 * hook is skipped. m_isReady is set when a load succeeds and cleared when the ad closes, and
 * subclasses read it to decide whether to show. Impression, expiry and show-failure hooks default
 * to doing nothing, so a subclass that does not override them drops those events.
 */
package com.brilano.adv2;

import com.brilano.tortanix.TortaNix;

public abstract class ZAdInterInstanceBase extends ZAdInstanceBase implements AdCallbackImpl {
    public ZAdInterInstanceBase(long cppPointer) {
        super(cppPointer);
    }

    @Override
    public final void onAdClosedImpl() {
        TortaNix.AsyncRunOnGLThread(() -> {
            // Cleared before the pointer check, so the ready state is reset even when there is no
            // native pointer.
            m_isReady = false;

            // A pointer of 0 turns the callback into a no-op, so the native method never receives
            // 0.
            if (m_cppPointer == 0) {
                return;
            }
            onAdClose(m_cppPointer);

        });

    }

    @Override
    public final void onAdFailedToLoadImpl(String errMsg) {
        TortaNix.AsyncRunOnGLThread(() -> {
            if (m_cppPointer == 0) {
                return;
            }
            onAdLoadFailed(m_cppPointer, errMsg);
        });

    }

    @Override
    public final void onAdClickedImpl() {
        TortaNix.AsyncRunOnGLThread(() -> {
            if (m_cppPointer == 0) {
                return;
            }
            onAdClick(m_cppPointer);
        });

    }

    @Override
    public final void onAdLoadedImpl() {
        TortaNix.AsyncRunOnGLThread(() -> {
            // Set before the pointer check, so readiness is tracked even without a native pointer.
            // Show in the subclasses depends on it.
            m_isReady = true;

            if (m_cppPointer == 0) {
                return;
            }
            onAdLoadSucceed(m_cppPointer);
        });
    }

    @Override
    public final void onAdLogImpression() {
        TortaNix.AsyncRunOnGLThread(() -> {
            if (m_cppPointer == 0) {
                return;
            }
            onAdLogImpression(m_cppPointer);
        });
    }

    @Override
    public final void onAdExpiredImpl() {
        TortaNix.AsyncRunOnGLThread(() -> {
            if (m_cppPointer == 0) {
                return;
            }
            onAdExpired(m_cppPointer);
        });
    }

    @Override
    public final void onAdShowFailedImpl(String errMsg) {
        TortaNix.AsyncRunOnGLThread(() -> {
            if (m_cppPointer == 0) {
                return;
            }
            onAdShowFailed(m_cppPointer, errMsg);
        });

    }


    protected abstract void onAdClose(long cppPointer);

    protected abstract void onAdClick(long cppPointer);

    protected abstract void onAdLoadFailed(long cppPointer, String errMsg);

    protected abstract void onAdLoadSucceed(long cppPointer);

    /**
     * Default is a no-op. The Facebook subclass overrides it with a native method.
     */
    protected void onAdLogImpression(long cppPointer) {

    }

    protected void onAdExpired(long cppPointer) {

    }

    protected void onAdShowFailed(long cppPointer, String errMsg) {

    }

    private static String TAG = "ZAdInterInstanceBase";
    /**
     * Written only inside GL-thread tasks in this class, but read by subclasses from the calling
     * thread and the UI thread.
     */
    protected boolean m_isReady = false;
}
