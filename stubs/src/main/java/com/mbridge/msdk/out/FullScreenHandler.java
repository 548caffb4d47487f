// Part of the Mintegral stand-in (no SDK class of this name): what MBNewInterstitialHandler and
// MBRewardVideoHandler share. load fills after a post to the main looper (unless a test made the
// unit's load fail, see adstandin.AdFill); show plays the loaded ad once to its end, then after AdFill.SHOW_MILLIS
// closes it as completely viewed.
package com.mbridge.msdk.out;

import adstandin.AdFill;

public abstract class FullScreenHandler {
    private final MBridgeIds ids;
    private boolean ready;

    protected FullScreenHandler(String placementId, String unitId) {
        ids = new MBridgeIds(placementId, unitId);
    }

    public void load() {
        AdFill.load(ids.getUnitId(), () -> {
            ready = true;
            loaded(ids);
        }, () -> loadFailed(ids, "no ads available"));
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        AdFill.post(() -> {
            if (!ready) {
                showFailed(ids, "ad is not ready");
                return;
            }
            ready = false;
            shown(ids);
            AdFill.afterShow(() -> closed(ids, new RewardInfo(true)));
        });
    }

    protected abstract void loaded(MBridgeIds ids);

    protected abstract void loadFailed(MBridgeIds ids, String message);

    protected abstract void shown(MBridgeIds ids);

    protected abstract void showFailed(MBridgeIds ids, String message);

    protected abstract void closed(MBridgeIds ids, RewardInfo rewardInfo);
}
