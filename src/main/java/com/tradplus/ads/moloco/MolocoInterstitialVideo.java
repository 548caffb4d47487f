/*
 * Adapts a Moloco SDK rewarded interstitial to the TradPlus reward adapter contract. loadCustomAd
 * reads the placement id, optional bid payload, the always_reward setting and the display name,
 * then initializes the SDK through the shared MolocoInitManager. On success, requestRewardVideo
 * creates the ad and loads it, reporting to mLoadAdapterListener. showAd hands the stored ad to
 * adShowListener. That listener records an SDK reward in hasGrantedReward and, when the ad is
 * hidden, decides whether to report onReward before video end and close. getBiddingToken runs its
 * own init and token request and reports an empty token when either fails; clean destroys the held
 * ad.
 */
package com.tradplus.ads.moloco;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;
import com.moloco.sdk.publisher.RewardedInterstitialAd;
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.reward.TPRewardAdapter;
import com.tradplus.ads.base.common.TPError;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class MolocoInterstitialVideo extends TPRewardAdapter {
    private static final String TAG = "MolocoRewardVideo";
    private String mPlacementId;
    private String mName;
    /**
     * When true, the reward is reported on close even if the SDK never called onUserRewarded.
     */
    private boolean alwaysRewardUser;
    /**
     * Bid payload passed to load; it stays null without a non-empty "Bidding-Payload" and keeps an
     * earlier value because it is only ever overwritten.
     */
    private String serverBiddingAdm;
    /**
     * Set by onUserRewarded and read in onAdHidden; nothing in this class sets it back to false.
     */
    private boolean hasGrantedReward = false;
    /**
     * Assigned as soon as the SDK creates the ad, before loading finishes, so isReady also checks
     * isLoaded.
     */
    private RewardedInterstitialAd rewardedAd;

    @Override
    public void loadCustomAd(Context context, Map<String, Object> mapLocalParams, Map<String, String> mapServiceParams) {
        // With no load listener there is nowhere to report a result, so nothing is started.
        if (mLoadAdapterListener == null) {
            return;
        }
        if (mapServiceParams != null && mapServiceParams.size() > 0) {
            mPlacementId = mapServiceParams.get("placementId");
            String biddingAdm = mapServiceParams.get("Bidding-Payload");
            if (!TextUtils.isEmpty(biddingAdm)) {
                serverBiddingAdm = biddingAdm;
            }
            // Only the exact value 1 enables it: "1" gives true, "0" or "2" give false, and a
            // missing or empty value leaves the earlier setting, false on a new instance.
            if (!TextUtils.isEmpty(mapServiceParams.get("always_reward"))) {
                alwaysRewardUser = (Integer.parseInt(mapServiceParams.get("always_reward")) == 1);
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
                requestRewardVideo();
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

    private void requestRewardVideo() {
        // Creation result: a null ad means creation failed and the AdCreateError supplies code and
        // description; otherwise the ad is kept and loaded with the bid payload. Unit.INSTANCE
        // satisfies the Kotlin function type's return value.
        Function2<RewardedInterstitialAd, MolocoAdError.AdCreateError, Unit> cb = (rewardedAd, error) -> {
            if (rewardedAd == null) {
                Log.i(TAG, "loadFailed: ");
                if (mLoadAdapterListener != null) {
                    TPError tpError = new TPError("Third-party network failed to provide an ad.");
                    tpError.setErrorCode(error.getErrorCode() + "");
                    tpError.setErrorMessage(error.getDescription());
                    mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                }
            } else {
                this.rewardedAd = rewardedAd;
                rewardedAd.load(serverBiddingAdm, new AdLoad.Listener() {
                    @Override
                    public void onAdLoadSuccess(@NonNull MolocoAd molocoAd) {
                        Log.i(TAG, "onAdLoadSuccess: ");
                        if (mLoadAdapterListener != null) {
                            // The SDK ad object is registered with the base adapter before loaded
                            // is reported.
                            setNetworkObjectAd(rewardedAd);
                            mLoadAdapterListener.loadAdapterLoaded(null);
                        }
                    }

                    @Override
                    public void onAdLoadFailed(@NonNull MolocoAdError error) {
                        Log.i(TAG, "onAdLoadFailed: ");
                        TPError tpError = new TPError("Third-party network failed to provide an ad.");
                        // Code and message are copied only when an ErrorType is present; otherwise
                        // only the generic text is reported.
                        MolocoAdError.ErrorType errorType = error.getErrorType();
                        if (errorType != null) {
                            int errorCode = errorType.getErrorCode();
                            String description = errorType.getDescription();
                            tpError.setErrorMessage(description);
                            tpError.setErrorCode(errorCode + "");
                            Log.i(TAG, "code :" + errorCode + ", message :" + description);
                        }

                        if (mLoadAdapterListener != null) {
                            mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                        }
                    }
                });

            }
            return Unit.INSTANCE;
        };
        // Creation is tagged "TRADPLUS", uses null as its third argument, and reports through cb.
        Moloco.createRewardedInterstitial(new MediationInfo("TRADPLUS"), mPlacementId, null, cb);

    }

    @Override
    public boolean isReady() {
        // True only once the created ad reports it is loaded; false before creation, during
        // loading and after clean.
        return rewardedAd != null && rewardedAd.isLoaded();
    }

    @Override
    public void showAd() {
        // Without a show listener, no outcome could be reported, so nothing is shown.
        if (mShowListener == null) {
            return;
        }
        TPError tpError = new TPError("Didn't find valid adv.Show Failed");
        // show is called without checking isLoaded; the outcome arrives through adShowListener.
        if (rewardedAd != null) {
            rewardedAd.show(adShowListener);
        } else {
            if (mShowListener != null) {
                tpError.setErrorMessage("showFailed: rewardedAd == null");
                mShowListener.onAdVideoError(tpError);
            }
        }

    }

    private final RewardedInterstitialAdShowListener adShowListener = new RewardedInterstitialAdShowListener() {
        @Override
        public void onUserRewarded(@NonNull MolocoAd molocoAd) {
            // Only records the reward; it is reported later in onAdHidden so that onReward
            // precedes onAdVideoEnd and onAdClosed.
            hasGrantedReward = true;
            Log.i(TAG, "onUserRewarded: ");
        }

        @Override
        public void onAdShowSuccess(@NonNull MolocoAd molocoAd) {
            Log.i(TAG, "onAdShowSuccess: ");
            if (mShowListener != null) {
                mShowListener.onAdShown();
                // Video start is reported together with the show, because onRewardedVideoStarted
                // below does nothing.
                mShowListener.onAdVideoStart();
            }
        }

        @Override
        public void onAdShowFailed(@NonNull MolocoAdError error) {
            Log.i(TAG, "onAdShowFailed: ");
            TPError tpError = new TPError("Didn't find valid adv.Show Failed");
            // Code and message are copied only when an ErrorType is present.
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
                // Example: if the ad is closed early with always_reward "1", the calls are
                // onReward, onAdVideoEnd and onAdClosed. With "0" and no onUserRewarded, only
                // onAdVideoEnd and onAdClosed are sent.
                if (hasGrantedReward || alwaysRewardUser) {
                    mShowListener.onReward();
                }
                mShowListener.onAdVideoEnd();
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

        // Left empty; start and end are reported from onAdShowSuccess and onAdHidden instead.
        @Override
        public void onRewardedVideoStarted(@NonNull MolocoAd molocoAd) {

        }

        @Override
        public void onRewardedVideoCompleted(@NonNull MolocoAd molocoAd) {

        }

    };

    @Override
    public void clean() {
        // Destroying and nulling the ad makes isReady return false and makes a later showAd report
        // an error.
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }

    }

    @Override
    public String getNetworkName() {
        return mName;
    }

    @Override
    public String getNetworkVersion() {
        // The version string comes from the shared init manager.
        return MolocoInitManager.getInstance().getNetworkVersionCode();
    }

    @Override
    public void getBiddingToken(Context context, Map<String, String> mapServiceParams, Map<String, Object> mapLocalParams, TPBaseAdapter.OnS2STokenListener onS2STokenListener) {
        // The shared singleton init manager is given state "2" before init, which also affects the
        // other Moloco adapter.
        MolocoInitManager.getInstance().setInitState("2");
        MolocoInitManager.getInstance().initSDK(context, mapLocalParams, mapServiceParams, new TPInitMediation.InitCallback() {
            @Override
            public void onSuccess() {


                // The token is requested only after init succeeds, tagged "TRADPLUS" like ad
                // creation.
                Moloco.getBidToken(new MediationInfo("TRADPLUS"), context, new MolocoBidTokenListener() {
                    @Override
                    public void onBidTokenResult(@Nullable String token, @Nullable MolocoAdError.ErrorType errorType) {
                        // An SDK error and a null or empty token both yield "", so the listener
                        // never receives null as the token; its second argument is always null.
                        if (errorType != null) {
                            String description = errorType.getDescription();
                            Log.i(TAG, "onBidTokenResult errorCode: " + errorType.getErrorCode() + ", description :" + description);
                            if (onS2STokenListener != null) {
                                onS2STokenListener.onTokenResult("", null);
                            }
                        } else {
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
                    // An init failure answers the token request with an empty token too.
                    onS2STokenListener.onTokenResult("", null);
                }
            }
        });
    }
}
