/*
 * Requests an interstitial bid through Facebook's bidding API and relays the result to native
 * code. Bid builds the request on the UI thread using the app id from TortaNix's config. The
 * response is handed back on the GL thread to the native OnBidResponse along with the response
 * object itself. NotifyWin and NotifyLose take such an object as a plain Object and cast it to
 * FBAdBidResponse on the UI thread.
 */
package com.brilano.adv2;

import android.util.Log;

import com.facebook.bidding.FBAdBidFormat;
import com.facebook.bidding.FBAdBidRequest;
import com.facebook.bidding.FBAdBidResponse;
import com.brilano.tortanix.TortaNix;

public class ZAdInterBiddingFacebookAndroid  extends ZAdInstanceBase {
    static String TAG = "ZAdInterBiddingFacebookAndroid";

    String adUnitId;

    private ZAdInterBiddingFacebookAndroid(String adUnitId, long cppPointer) {
        super(cppPointer);

        this.adUnitId = adUnitId;
    }

    @Override
    protected void destroy() { }

    private void Bid() {
        TortaNix.Config cfg = TortaNix.getConfig();
        // Without a config there is no app id, so no request is made and no response is ever
        // reported.
        if (null == cfg) return;
        TortaNix.AsyncRunOnUiThread(() -> {
            FBAdBidRequest bidRequest = new FBAdBidRequest(TortaNix.getActivity(), cfg.getFbAppId(), adUnitId, FBAdBidFormat.INTERSTITIAL);
            bidRequest.getFBBid(new FBAdBidRequest.BidResponseCallback() {
                @Override
                public void handleBidResponse(FBAdBidResponse response) {
                    TortaNix.AsyncRunOnGLThread(() -> {
                        // Once resetCppPointer has zeroed the pointer, the result is dropped with
                        // a log, so native code is never called with a zero pointer.
                        if (m_cppPointer == 0) {
                            Log.e(TAG, "bid response is failed to notify back" +
                                    " because the cppPointer associated with this object is null");
                            return;
                        }

                        if (response.isSuccess()) {
                            OnBidResponse(m_cppPointer, true, response.getPrice(), response.getPayload(), response, null);
                        } else {
                            // A failed bid reports price 0.0, a null payload and the SDK's error
                            // message; the response object is still passed along.
                            OnBidResponse(m_cppPointer, false, 0.0, null, response, response.getErrorMessage());
                        }
                    });
                }
            });
        });
    }

    private void NotifyWin(Object response) {
        TortaNix.AsyncRunOnUiThread(() -> {
            try {
                ((FBAdBidResponse)response).notifyWin();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void NotifyLose(Object response) {
        TortaNix.AsyncRunOnUiThread(() -> {
            try {
                ((FBAdBidResponse)response).notifyLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    final native void OnBidResponse(long cppPointer, boolean success, double price, String payload, Object response, String err);
}
