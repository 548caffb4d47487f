/*
 * Base class for MREC ad instances built on AdInstance. Subclasses supply the view-level load,
 * readiness, loaded size, eCPM and auto-refresh. This class routes isReady to isMrecReady, fixes
 * the results of the generic cache, expiry and show hooks, and turns both timeout protectors into
 * no-ops. Load outcomes are confirmed through the mark-without-notify calls, so the generic
 * listener is not called from here.
 */
package com.velsavan.ad.model.bo;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.manager.MrecLayoutMode;
import com.velsavan.ad.model.MrecInstanceLoadListener;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public abstract class MrecInstance extends AdInstance {

    public MrecInstanceLoadListener loadListener;

    private final float loadTimeoutSec;

    public MrecInstance(Adunit adunit, AdunitGroup adunitGroup) {
        super(adunit, null, adunitGroup);
        // The load timeout comes from the adunit group, or 0 when there is none, and retries are
        // always disabled for MREC.
        this.loadTimeoutSec = (adunitGroup == null) ? 0 : adunitGroup.adLoadTimeOutSec;
        this.isRetryEnabled = false;
    }

    @Override
    public String getAdType() {
        return "mrec";
    }

    @Override
    public boolean isReady() {
        return isMrecReady();
    }

    public float getLoadTimeoutSec() {
        return loadTimeoutSec;
    }

    public void confirmMrecLoadSucceed() {
        markLoadSucceedWithoutNotifyListener();
        // Besides marking success, this records the current time in milliseconds as the
        // loaded-state timestamp.
        syncInstanceLoadedState(System.currentTimeMillis());
    }

    public void confirmMrecLoadFailed(String errMsg) {
        markViewAdLoadFailedWithoutNotifyListener(errMsg);
    }

    public void notifyMrecOpenFailed(String errMsg) {
        // A null message becomes a default text, and isLoaded is saved so it can be restored after
        // the mark call.
        boolean wasLoaded = isLoaded;
        String message = (errMsg != null) ? errMsg : "mrec show failed";
        markViewAdOpenFailedWithoutNotifyListener(message);
        // MREC show failure should not invalidate cache state.
        isLoaded = wasLoaded;
    }

    @Override
    public void runOnAdThread(Runnable task) {
        Handler handler = AdManager.getInstance().getAdWorkerHandler();
        // Runs the task inline when already on the ad worker looper, so it finishes before this
        // method returns. From any other thread, it is posted to run later.
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
            return;
        }
        handler.post(task);
    }

    public void setupMrecShowContext(String placement, String packageTs) {
        setupNativeShowContext(placement, packageTs);
    }

    public abstract void loadMrec(Point adSize, MrecLayoutMode layoutMode);

    public abstract boolean isMrecReady();

    public abstract View getMrecView();

    public abstract Point getLoadedAdSizePx();

    public abstract float getMrecEcpm();

    public abstract void startAutoRefresh();

    public abstract void stopAutoRefresh();

    @Override
    public boolean cacheImpl() {
        return false;
    }

    @Override
    public void checkAndCacheImpl() {
        // No-op for MREC mediation load.
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public boolean showImpl() {
        return true;
    }

    @Override
    public void startAdOpenTimeOutProtector() {
        // no-op for MREC
    }

    @Override
    public void startAdCloseTimeoutProtector() {
        // no-op for MREC
    }
};
