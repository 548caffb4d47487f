/*
 * Wraps a Fyber (Inneractive) ad spot as an interstitial instance and turns the SDK callbacks into
 * the base class's lifecycle calls. The constructor builds the spot's fullscreen and video
 * controllers and registers a request listener. cacheImpl then hands an ad request to
 * runOnUiThread, and a successful response attaches display listeners before the load is reported.
 * showImpl checks readiness and shows the selected controller. Results arrive through the onAd...
 * callbacks, not through the boolean returns.
 */
package com.velsavan.ad.adapter.fyber;

import android.util.Log;

import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.InneractiveUserConfig;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

class FyberInterInstance extends InterInstance {
    static final String TAG = "ZAD, FyberInterInstance";
    /**
     * One spot per instance, created with the object and shared by the constructor, cacheImpl and
     * showImpl.
     */
    InneractiveAdSpot mSpot = InneractiveAdSpotManager.get().createSpot();

    public FyberInterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);

        // Step 1 - Create the fullscreen ad controller
        InneractiveFullscreenUnitController fullscreenUnitController = new InneractiveFullscreenUnitController();
        // The success and show paths later cast the spot's selected unit controller to
        // InneractiveFullscreenUnitController, which relies on this being the unit controller
        // added here.
        mSpot.addUnitController(fullscreenUnitController);

        InneractiveFullscreenVideoContentController videoFullscreenUnitControllerContentController = new InneractiveFullscreenVideoContentController();
        // Unlike the rewarded variant, no video events listener is set on this content controller.
        fullscreenUnitController.addContentController(videoFullscreenUnitControllerContentController);

        // Step 2 - Set the listener
        InneractiveAdSpot.RequestListener requestListener = new InneractiveAdSpot.RequestListener() {
            @Override
            public void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errCode) {
                Log.i(TAG,"Failed loading fullscreen ad! with error: " + errCode);
                // The SDK error code's text becomes the failure reason passed to the base class.
                onAdLoadFailed(errCode.toString());
            }

            @Override
            public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot) {
                InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) mSpot.getSelectedUnitController();

                InneractiveFullscreenAdEventsListener eventsListener = new InneractiveFullscreenAdEventsListener() {
                    @Override
                    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                        // In this class, opened is reported only from the impression callback, not
                        // when show is called.
                        onAdOpened();
                    }

                    @Override
                    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                        // The qualified call is needed because the listener's own onAdClicked
                        // would otherwise hide the instance method.
                        FyberInterInstance.this.onAdClicked();
                    }

                    @Override
                    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {

                    }

                    @Override
                    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {

                    }

                    @Override
                    public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {

                    }

                    @Override
                    public void onAdDismissed(InneractiveAdSpot inneractiveAdSpot) {
                        onAdClosed();
                    }
                };
                // Display events are wired before onAdLoadSucceed, so a show triggered by the load
                // callback already has its handlers in place.
                controller.setEventsListener(eventsListener);
                onAdLoadSucceed();
            }
        };

        // Registered in the constructor, so it is in place before cacheImpl can call requestAd.
        mSpot.setRequestListener(requestListener);
    }

    @Override
    public boolean cacheImpl() {
        // Returns true once the request is handed off; the load outcome comes later through
        // onAdLoadSucceed or onAdLoadFailed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request is keyed by the ad unit id, with an empty user config and muted
                    // video.
                    InneractiveAdRequest request = new InneractiveAdRequest(adunit.id);
                    InneractiveUserConfig userConfig = new InneractiveUserConfig();
                    request.setUserParams(userConfig);
                    request.setMuteVideo(true);
                    mSpot.requestAd(request);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while building or sending the request becomes a load failure;
                    // the reason may be null if the exception has no message.
                    onAdLoadFailed(e.getLocalizedMessage());
                }
            }
        });
        return true;
    }

    @Override
    public boolean showImpl() {
        // Showing is also posted, and true only means scheduled. If the spot is not ready, the
        // runnable reports an open failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Readiness is checked when the runnable runs, not when showImpl is called.
                    if (mSpot.isReady()) {
                        InneractiveFullscreenUnitController fullscreenUnitController = (InneractiveFullscreenUnitController) mSpot.getSelectedUnitController();
                        fullscreenUnitController.show(AdManager.getInstance().getActivity());
                    } else {
                        onAdOpenFailed("ad spot not ready");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onAdOpenFailed(e.getLocalizedMessage());
                }
            }
        });
        return true;
    }

    @Override
    public void releaseAd() {

    }
}
