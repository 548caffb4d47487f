/*
 * Wraps a Fyber (Inneractive) ad spot as a rewarded video instance and turns SDK callbacks into
 * the base class's lifecycle calls. The constructor builds the fullscreen and video controllers,
 * attaches a video listener that grants the reward on completion, and registers a request
 * listener. cacheImpl hands an ad request to runOnUiThread, and a successful response wires the
 * display events before the load is reported. showImpl checks readiness and shows the ad on
 * AdManager's activity. Outcomes are reported through callbacks, not through the boolean returns.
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
import com.fyber.inneractive.sdk.external.VideoContentListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

class FyberRVInstance extends RVInstance {
    static final String TAG = "ZAD, FyberRVInstance";
    /**
     * One spot per instance, shared by the constructor, cacheImpl and showImpl.
     */
    InneractiveAdSpot mSpot = InneractiveAdSpotManager.get().createSpot();

    public FyberRVInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);

        // Step 1 - Create the fullscreen ad controller
        InneractiveFullscreenUnitController fullscreenUnitController = new InneractiveFullscreenUnitController();
        // The success and show paths cast the selected unit controller to
        // InneractiveFullscreenUnitController, which relies on this controller being the one
        // added.
        mSpot.addUnitController(fullscreenUnitController);

        InneractiveFullscreenVideoContentController videoFullscreenUnitControllerContentController = new InneractiveFullscreenVideoContentController();
        fullscreenUnitController.addContentController(videoFullscreenUnitControllerContentController);

        // Video playback events drive the reward; onProgress and onPlayerError only log.
        VideoContentListener videoContentListener = new VideoContentListener() {
            @Override
            public void onProgress(int totalTime, int position) {
                Log.i(TAG,"onProgress: " + "total time = " + totalTime + " position = " + position);
            }

            @Override
            public void onCompleted() {
                Log.i(TAG,"onCompleted");
                // The reward is granted only when the video completes. An ad closed before the end
                // produces onAdClosed but never onAdRewarded.
                onAdRewarded();
            }

            @Override
            public void onPlayerError() {
                // A player error is logged only; no failure or close is reported from here.
                Log.i(TAG,"onPlayerError");
            }
        };
        // Attached in the constructor, so every ad this spot loads uses the same reward listener.
        videoFullscreenUnitControllerContentController.setEventsListener(videoContentListener);

        // Step 2 - Set the listener
        InneractiveAdSpot.RequestListener requestListener = new InneractiveAdSpot.RequestListener() {
            @Override
            public void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errCode) {
                Log.i(TAG,"Failed loading fullscreen ad! with error: " + errCode);
                // The SDK error code's text becomes the failure reason.
                onAdLoadFailed(errCode.toString());
            }

            @Override
            public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot) {
                InneractiveFullscreenUnitController controller = (InneractiveFullscreenUnitController) mSpot.getSelectedUnitController();

                InneractiveFullscreenAdEventsListener eventsListener = new InneractiveFullscreenAdEventsListener() {
                    @Override
                    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
                        // Opened is reported from the impression callback, not when show is
                        // called.
                        onAdOpened();
                    }

                    @Override
                    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
                        // The qualified call is needed because the listener's own onAdClicked
                        // hides the instance method.
                        FyberRVInstance.this.onAdClicked();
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
                // callback already has its handlers.
                controller.setEventsListener(eventsListener);
                onAdLoadSucceed();
            }
        };

        // Registered in the constructor, before cacheImpl can call requestAd.
        mSpot.setRequestListener(requestListener);
    }

    @Override
    public boolean cacheImpl() {
        // True means only that the request was handed off; the outcome comes through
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
                    // A thrown exception becomes a load failure; the reason may be null when the
                    // exception has no message.
                    onAdLoadFailed(e.getLocalizedMessage());
                }
            }
        });

        return true;
    }

    @Override
    public boolean showImpl() {
        // Show is posted and true only means scheduled. When the spot is not ready, an open
        // failure is reported.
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
