/*
 * Reports the first layout pass of a mounted native view that has a positive height back to
 * AdNativeManager, carrying the mount and show sequences captured at mount time so the manager can
 * reject a stale report.
 */
package com.velsavan.ad.manager;

import android.view.View;

import com.velsavan.ad.model.bo.NativeInstance;

public class NativeLayoutListener implements View.OnLayoutChangeListener {
    public final AdNativeManager owner;
    public final View view;
    public final NativeInstance instance;
    public final int mountSeq;
    public final int showSeqAtMount;

    public NativeLayoutListener(AdNativeManager owner, View view, NativeInstance instance, int mountSeq, int showSeqAtMount) {
        this.owner = owner;
        this.view = view;
        this.instance = instance;
        this.mountSeq = mountSeq;
        this.showSeqAtMount = showSeqAtMount;
    }

    @Override
    public void onLayoutChange(View changedView, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Zero-height passes are ignored; on the first real height the listener removes itself so
        // the report is made once.
        int height = bottom - top;
        if (height <= 0) {
            return;
        }
        view.removeOnLayoutChangeListener(this);
        owner.onMountLayoutReady(instance, view, mountSeq, showSeqAtMount, height);
    }
}
