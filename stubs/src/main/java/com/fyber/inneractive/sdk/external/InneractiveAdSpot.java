// Stand-in for the Fyber Marketplace SDK's ad spot: requestAd fills after a post to the main looper
// (unless a test made the spot id's load fail, see adstandin.AdFill) and selects the first unit
// controller added; the ad is ready until that controller shows it.
package com.fyber.inneractive.sdk.external;

import java.util.ArrayList;
import java.util.List;

import adstandin.AdFill;

public class InneractiveAdSpot {
    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode);
    }

    private final List<InneractiveUnitController> unitControllers = new ArrayList<>();
    private RequestListener requestListener;
    private InneractiveUnitController selected;
    private boolean ready;

    InneractiveAdSpot() {}

    public void addUnitController(InneractiveUnitController controller) {
        controller.spot = this;
        unitControllers.add(controller);
    }

    public void setRequestListener(RequestListener listener) {
        this.requestListener = listener;
    }

    public void requestAd(InneractiveAdRequest request) {
        AdFill.load(request.getSpotId(), () -> {
            ready = true;
            selected = unitControllers.isEmpty() ? null : unitControllers.get(0);
            if (requestListener != null) requestListener.onInneractiveSuccessfulAdRequest(this);
        }, () -> {
            if (requestListener != null) requestListener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.NO_FILL);
        });
    }

    public boolean isReady() {
        return ready;
    }

    boolean takeReady() {
        boolean wasReady = ready;
        ready = false;
        return wasReady;
    }

    public InneractiveUnitController getSelectedUnitController() {
        return selected;
    }
}
