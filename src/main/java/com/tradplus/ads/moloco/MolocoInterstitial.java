/*
 * Adapts a Moloco SDK interstitial ad to the TradPlus interstitial adapter contract. loadCustomAd
 * reads the placement id, optional bid payload and display name from the service parameters and
 * initializes the SDK through the shared MolocoInitManager. Only after init succeeds does
 * requestInterstitial create the ad object and load it, reporting to mLoadAdapterListener. showAd
 * hands the stored ad to adShowListener, which turns SDK show events into mShowListener calls.
 * getBiddingToken runs its own init and token request, and reports an empty token when either
 * fails; clean destroys the held ad.
 */
package com.tradplus.ads.moloco;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.InterstitialAd;
import com.moloco.sdk.publisher.InterstitialAdShowListener;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.interstitial.TPInterstitialAdapter;
import com.tradplus.ads.base.common.TPError;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class MolocoInterstitial extends TPInterstitialAdapter {

    private static final String TAG = "MolocoInterstitial";
    private String mPlacementId;
    /**
     * Bid payload passed to load; it stays null when no non-empty "Bidding-Payload" arrives, and a
     * payload from an earlier call is kept because it is only ever overwritten.
     */
    private String serverBiddingAdm;
    /**
     * Returned by getNetworkName; null unless the service parameters contain the "name" key.
     */
    private String mName;
    /**
     * Assigned as soon as the SDK creates the ad, before its load completes, which is why isReady
     * also checks isLoaded.
     */
    private InterstitialAd interstitialAd;

    @Override
    public void loadCustomAd(Context context, Map<String, Object> mapLocalParams, Map<String, String> mapServiceParams) {
        // With no load listener there is nowhere to report a result, so no init or request is
        // started.
        if (mLoadAdapterListener == null) {
            return;
        }
        // Null or empty service parameters leave the fields as they were, so the creation call
        // gets the previous placement id, or null on the first call.
        if (mapServiceParams != null && mapServiceParams.size() > 0) {
            mPlacementId = mapServiceParams.get("placementId");
            String biddingAdm = mapServiceParams.get("Bidding-Payload");
            if (!TextUtils.isEmpty(biddingAdm)) {
                serverBiddingAdm = biddingAdm;
            }
            if (mapServiceParams.containsKey("name")) {
                mName = mapServiceParams.get("name");
            }
        }
        // Creation waits for SDK init; an init failure is reported with the failing module as the
        // error code and its message as the error message.
        MolocoInitManager.getInstance().initSDK(context, mapLocalParams, mapServiceParams, new TPInitMediation.InitCallback() {
            @Override
            public void onSuccess() {
                requestInterstitial();
            }

            @Override
            public void onFailed(String module, String errorMsg) {
                if (mLoadAdapterListener != null) {
                    TPError tpError = new TPError("Third-party network SDK failed to init");
                    tpError.setErrorCode(module);
                    tpError.setErrorMessage(errorMsg);
                    mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                }
            }
        });


    }

    private void requestInterstitial() {
        // The SDK reports creation through this callback: a null ad means creation failed and the
        // AdCreateError supplies code and description, otherwise the ad is kept and loaded with
        // the bid payload. It returns Unit.INSTANCE because the Kotlin function type requires a
        // value.
        Function2<InterstitialAd, MolocoAdError.AdCreateError, Unit> cb = (interstitialAd, error) -> {
            if (interstitialAd == null){
                Log.i(TAG, "loadFailed: ");
                if (mLoadAdapterListener != null) {
                    TPError tpError = new TPError("Third-party network failed to provide an ad.");
                    tpError.setErrorCode(error.getErrorCode() + "");
                    tpError.setErrorMessage(error.getDescription());
                    mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                }
            }else {
                this.interstitialAd = interstitialAd;
                interstitialAd.load(serverBiddingAdm,new AdLoad.Listener() {
                    @Override
                    public void onAdLoadSuccess(@NonNull MolocoAd molocoAd) {
                        Log.i(TAG, "onAdLoadSuccess: ");
                        if(mLoadAdapterListener!=null){
                            // The SDK ad object is registered with the base adapter before loaded
                            // is reported, so it is available to the framework when the load
                            // callback runs.
                            setNetworkObjectAd(interstitialAd);
                            mLoadAdapterListener.loadAdapterLoaded(null);

                        }
                    }

                    @Override
                    public void onAdLoadFailed(@NonNull MolocoAdError error) {
                        Log.i(TAG, "onAdLoadFailed: ");
                        TPError tpError = new TPError("Third-party network failed to provide an ad.");
                        // Code and message are copied only when the SDK supplies an ErrorType;
                        // otherwise the TPError carries just its generic text.
                        MolocoAdError.ErrorType errorType = error.getErrorType();
                        if (errorType != null){
                            int errorCode = errorType.getErrorCode();
                            String description = errorType.getDescription();
                            tpError.setErrorMessage(description);
                            tpError.setErrorCode(errorCode + "");
                            Log.i(TAG, "code :"+errorCode+", message :"+description);
                        }
                        if (mLoadAdapterListener != null) {
                            mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                        }
                    }
                });

            }
            return Unit.INSTANCE;
        };

        // Creation is tagged with the "TRADPLUS" mediation name and uses null as its third
        // argument; the result arrives in cb.
        Moloco.createInterstitial(new MediationInfo("TRADPLUS"), mPlacementId,null,cb);


    }

    @Override
    public boolean isReady() {
        // False before creation, while the load is still pending, and after clean; true only once
        // the created ad reports it is loaded.
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    public void showAd() {
        // Without a show listener, no outcome could be reported, so nothing is shown.
        if (mShowListener == null) {
            return;
        }
        TPError tpError = new TPError("Didn't find valid adv.Show Failed");
        // show is called without checking isLoaded; success or failure comes back through
        // adShowListener.
        if (interstitialAd != null){
            interstitialAd.show(adShowListener);
        }else {
            if (mShowListener != null) {
                tpError.setErrorMessage("showFailed: rewardedAd == null");
                mShowListener.onAdVideoError(tpError);
            }
        }
    }

    /**
     * Relays SDK show events to mShowListener: show success becomes onAdShown, show failure
     * becomes onAdVideoError, hidden becomes onAdClosed and clicked becomes onAdClicked.
     */
    private final InterstitialAdShowListener adShowListener = new InterstitialAdShowListener() {
        @Override
        public void onAdShowSuccess(@NonNull MolocoAd molocoAd) {
            Log.i(TAG, "onAdShowSuccess: ");
            if (mShowListener != null) {
                mShowListener.onAdShown();
            }
        }

        @Override
        public void onAdShowFailed(@NonNull MolocoAdError error) {
            Log.i(TAG, "onAdShowFailed: ");
            TPError tpError = new TPError("Didn't find valid adv.Show Failed");
            MolocoAdError.ErrorType errorType = error.getErrorType();
            if (errorType != null){
                int errorCode = errorType.getErrorCode();
                String description = errorType.getDescription();
                tpError.setErrorMessage(description);
                tpError.setErrorCode(errorCode + "");
                Log.i(TAG, "code :"+errorCode+", message :"+description);
            }

            if (mShowListener != null) {
                mShowListener.onAdVideoError(tpError);
            }
        }

        @Override
        public void onAdHidden(@NonNull MolocoAd molocoAd) {
            Log.i(TAG, "onAdHidden: ");
            if (mShowListener != null) {
                mShowListener.onAdClosed();
            }
        }

        @Override
        public void onAdClicked(@NonNull MolocoAd molocoAd) {
            Log.i(TAG, "onAdClicked: ");
            if (mShowListener != null) {
                mShowListener.onAdClicked();
            }
        }
    };

    @Override
    public void clean() {
        // Destroying and nulling the ad makes isReady return false and makes a later showAd report
        // an error instead of showing.
        if (interstitialAd != null){
            interstitialAd.destroy();
            interstitialAd = null;
        }

    }

    @Override
    public String getNetworkName() {
        return mName;
    }

    @Override
    public String getNetworkVersion() {
        // The version string comes from the shared init manager, so all Moloco adapters report the
        // same value.
        return MolocoInitManager.getInstance().getNetworkVersionCode();
    }

    @Override
    public void getBiddingToken(Context context, Map<String, String> mapServiceParams, Map<String, Object> mapLocalParams, TPBaseAdapter.OnS2STokenListener onS2STokenListener) {
        // The shared init manager is given state "2" before init starts; because the manager is a
        // singleton, the state is also seen by the other Moloco adapter.
        MolocoInitManager.getInstance().setInitState("2");
        MolocoInitManager.getInstance().initSDK(context, mapLocalParams, mapServiceParams, new TPInitMediation.InitCallback() {
            @Override
            public void onSuccess() {


                // The token is requested only after init succeeds, with the same "TRADPLUS"
                // mediation tag used for ad creation.
                Moloco.getBidToken(new MediationInfo("TRADPLUS"), context, new MolocoBidTokenListener() {
                    @Override
                    public void onBidTokenResult(@Nullable String token, @Nullable MolocoAdError.ErrorType errorType) {
                        // An SDK error yields an empty token, and a null or empty token on success
                        // is also turned into "". The listener therefore never receives null as
                        // the token, and its second argument is null in every case.
                        if (errorType != null){
                            String description = errorType.getDescription();
                            Log.i(TAG, "onBidTokenResult errorCode: "+errorType.getErrorCode()+", description :"+description);
                            if (onS2STokenListener != null) {
                                onS2STokenListener.onTokenResult("", null);
                            }
                        }else {
                            Log.i(TAG, "onBidTokenResult: ");
                            if (onS2STokenListener != null) {
                                String biddingToken = TextUtils.isEmpty(token) ? "" : token;
                                onS2STokenListener.onTokenResult(biddingToken, null);
                            }
                        }
                    }
                });



            }

            @Override
            public void onFailed(String module, String errorMsg) {
                if (onS2STokenListener != null) {
                    // An init failure answers the token request with an empty token as well.
                    onS2STokenListener.onTokenResult("", null);
                }
            }
        });
    }
}
