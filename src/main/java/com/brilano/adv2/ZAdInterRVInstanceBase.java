/*
 * Turns ad-lifecycle callbacks from an ad network into calls on a native peer identified by
 * m_cppPointer. Each public *Impl callback does not run its work inline: it wraps it in a task
 * passed to TortaNix.AsyncRunOnGLThread. Inside the task, a zero m_cppPointer cancels the call to
 * the abstract hook. The subclasses shown implement those hooks as native methods and build their
 * readiness checks on m_isReady, which the load, close and expiry tasks update.
 */
package com.brilano.adv2;

import com.brilano.tortanix.TortaNix;

public abstract class ZAdInterRVInstanceBase extends ZAdInstanceBase implements AdRewardCallbackImpl {
    private static String TAG = "ZAdInterRVInstanceBase";

    /**
     * Set true by the load task and false by the close and expiry tasks. All of these writes
     * happen inside deferred tasks, so a caller reading it right after a callback can still see
     * the old value.
     */
    protected boolean m_isReady = false;

    public ZAdInterRVInstanceBase(final long cppPointer) {
        super(cppPointer);
    }

    protected abstract void onAdLoadSucceed(final long cppPointer);

    protected abstract void onAdLoadFailed(final long cppPointer, final String info);

    protected abstract void onAdClick(final long cppPointer);

    protected abstract void onAdClose(final long cppPointer);

    protected abstract void onAdRewarded(final long cppPointer);

    /**
     * Optional hooks whose default bodies are empty; a subclass that does not override them drops
     * impression, show-failure and expiry events.
     */
    protected void onAdLogImpression(final long cppPointer) {

    };

    protected void onAdShowFailed(final long cppPointer, final String info) {

    };

    protected void onAdExpired(final long cppPointer) {

    };

    @Override
    public final void onAdClosedImpl() {
        // The flag is cleared before the pointer check, so readiness drops even when the native
        // peer is already gone (m_cppPointer == 0).
        TortaNix.AsyncRunOnGLThread(() -> {
            m_isReady = false;
             if(m_cppPointer == 0){
                 return;
             }
             onAdClose(m_cppPointer);
        });
    }

    @Override
    public final void onAdFailedToLoadImpl(final String info) {
        TortaNix.AsyncRunOnGLThread(() -> {
            if(m_cppPointer == 0){
                return;
            }
            onAdLoadFailed(m_cppPointer, info);
        });
    }

    @Override
    public final void onAdClickedImpl() {
        TortaNix.AsyncRunOnGLThread(() -> {
            if(m_cppPointer == 0){
                return;
            }
            onAdClick(m_cppPointer);
        });
    }

    @Override
    public final void onAdLoadedImpl() {
        TortaNix.AsyncRunOnGLThread(() -> {
            // Readiness is set before the pointer check, so with a zero pointer the ad counts as
            // ready while nothing is reported to the native side.
            m_isReady = true;
            if(m_cppPointer == 0){
                return;
            }
            onAdLoadSucceed(m_cppPointer);
        });
    }

    @Override
    public final void onAdLogImpression() {
        TortaNix.AsyncRunOnGLThread(() -> {
            if(m_cppPointer == 0){
                return;
            }
            onAdLogImpression(m_cppPointer);
        });
    }

    @Override
    public final void onAdRewardedImpl() {
        TortaNix.AsyncRunOnGLThread(() -> {
            if(m_cppPointer == 0){
                return;
            }
            onAdRewarded(m_cppPointer);
        });
    }

    @Override
    public final void onAdExpiredImpl() {
        TortaNix.AsyncRunOnGLThread(() -> {
            // Expiry clears readiness in the same way as a close.
            m_isReady = false;
            if(m_cppPointer == 0){
                return;
            }
            onAdExpired(m_cppPointer);
        });
    }
    @Override
    public final void onAdShowFailedImpl(final String info) {
        TortaNix.AsyncRunOnGLThread(() -> {
            if(m_cppPointer == 0){
                return;
            }
            onAdShowFailed(m_cppPointer, info);
        });
    }
}
