/*
 * Loads one Moloco native ad for the TradPlus mediation layer and also supplies Moloco bid tokens.
 * loadCustomAd reads the placement id, bid payload and name from the server extras and an
 * image-download flag from the local extras. It then waits for SDK init through the shared
 * MolocoInitManager. After init succeeds, requestNative creates a NativeAd, loads it with the bid
 * payload and passes a MolocoNativeAd wrapper to downloadAndCallback. Failures at init, creation
 * or load each become a TPError sent to mLoadAdapterListener. getBiddingToken runs its own init
 * and reports an empty string on any failure, and clean destroys the held ad.
 */
package com.tradplus.ads.moloco;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.moloco.sdk.publisher.AdLoad;
import com.moloco.sdk.publisher.MediationInfo;
import com.moloco.sdk.publisher.Moloco;
import com.moloco.sdk.publisher.MolocoAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.MolocoBidTokenListener;
import com.moloco.sdk.publisher.NativeAd;
import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.TPInitMediation;
import com.tradplus.ads.base.adapter.nativead.TPNativeAdapter;
import com.tradplus.ads.base.common.TPError;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class MolocoNative extends TPNativeAdapter {

    private static final String TAG = "MolocoNative";
    private String mPlacementId;
    /**
     * Wrapper built only after a successful load; it copies the ad's assets when it is
     * constructed.
     */
    private MolocoNativeAd mMolocoNativeAd;
    /**
     * Raw SDK ad kept so clean() can destroy it; it is set as soon as creation succeeds, before
     * the load finishes.
     */
    private NativeAd nativeAd;
    private String mName;
    /**
     * Payload handed to NativeAd.load. An empty or absent extra leaves the earlier value in place,
     * which is null on first use.
     */
    private String serverBiddingAdm;

    /**
     * Forwarded to downloadAndCallback; it is true only for the exact string "true", so "TRUE" or
     * "1" give false.
     */
    private boolean mNeedDownloadImg = false;

    @Override
    public void loadCustomAd(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        // With no listener there is nowhere to report a result, so the request stops before any
        // extras are read.
        if (mLoadAdapterListener == null) {
            return;
        }
        if (serverExtras != null && serverExtras.size() > 0) {
            // A missing key yields null here, and that null is passed on as the placement id to
            // createNativeAd.
            mPlacementId = serverExtras.get("placementId");
            String serverBiddingAdm = serverExtras.get("Bidding-Payload");
            if (!TextUtils.isEmpty(serverBiddingAdm)) {
                this.serverBiddingAdm = serverBiddingAdm;
            }
            if (serverExtras.containsKey("name")) {
                mName = serverExtras.get("name");
            }
        }

        if (localExtras != null && localExtras.size() > 0) {
            if (localExtras.containsKey("need_down_load_img")) {
                String needDownloadImg = (String) localExtras.get("need_down_load_img");
                mNeedDownloadImg = "true".equals(needDownloadImg);
            }
        }

        // requestNative reads mPlacementId and serverBiddingAdm, so both must be set above before
        // init can call back.
        MolocoInitManager.getInstance().initSDK(context, localExtras, serverExtras, new TPInitMediation.InitCallback() {
            @Override
            public void onSuccess() {
                requestNative();
            }

            @Override
            public void onFailed(final String code, final String msg) {
                // The init code and message from the manager are copied unchanged into the
                // TPError.
                if (mLoadAdapterListener != null) {
                    TPError tpError = new TPError("Third-party network SDK failed to init");
                    tpError.setErrorCode(code);
                    tpError.setErrorMessage(msg);
                    mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                }
            }
        });
    }

    /**
     * Runs in two asynchronous stages: the creation callback first, then the load listener
     * registered inside it.
     */
    private void requestNative() {
        Function2<NativeAd, MolocoAdError.AdCreateError, Unit> adCreateCallback = (nativeAd, error) -> {
            if (nativeAd == null) {
                Log.i(TAG, "loadFailed: ");
                if (mLoadAdapterListener != null) {
                    TPError tpError = new TPError("Third-party network failed to provide an ad.");
                    tpError.setErrorCode(error.getErrorCode() + "");
                    tpError.setErrorMessage(error.getDescription());
                    mLoadAdapterListener.loadAdapterLoadFailed(tpError);
                }
            } else {
                // Stored before load so that clean() can still destroy the ad if the load never
                // completes.
                MolocoNative.this.nativeAd = nativeAd;
                nativeAd.load(
                        serverBiddingAdm,
                        new AdLoad.Listener() {
                            @Override
                            public void onAdLoadSuccess(MolocoAd molocoAd) {
                                Log.i(TAG, "onAdLoadSuccess: ");
                                if (mLoadAdapterListener != null) {
                                    // The wrapper is built only while a listener exists, since
                                    // nothing else would receive it.
                                    mMolocoNativeAd = new MolocoNativeAd(nativeAd);
                                    downloadAndCallback(mMolocoNativeAd, mNeedDownloadImg);
                                }
                            }

                            @Override
                            public void onAdLoadFailed(MolocoAdError error) {
                                Log.i(TAG, "onAdLoadFailed: ");
                                TPError tpError = new TPError("Third-party network failed to provide an ad.");
                                MolocoAdError.ErrorType errorType = error.getErrorType();
                                // With no error type, the TPError keeps only its generic message
                                // and has no code.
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
            // A Kotlin Function2 must return Unit, even though the result is ignored here.
            return Unit.INSTANCE;
        };
        Moloco.createNativeAd(new MediationInfo("TRADPLUS"), mPlacementId, null, adCreateCallback);
    }


    @Override
    public void clean() {
        // The field is cleared after destroy, so a second clean() call does nothing.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    @Override
    public String getNetworkName() {
        // Comes from the "name" server extra; null until loadCustomAd has seen that key.
        return this.mName;
    }

    @Override
    public String getNetworkVersion() {
        return MolocoInitManager.getInstance().getNetworkVersionCode();
    }

    @Override
    public void getBiddingToken(Context context, Map<String, String> mServiceExtras, Map<String, Object> mLocalExtras, final TPBaseAdapter.OnS2STokenListener listener) {
        MolocoInitManager.getInstance().setInitState("2");
        MolocoInitManager.getInstance().initSDK(context, mLocalExtras, mServiceExtras, new TPInitMediation.InitCallback() {
            @Override
            public void onSuccess() {
                MediationInfo mediationInfo = new MediationInfo("TRADPLUS");

                // Runs only after init succeeds; the token result comes back asynchronously
                // through the listener below.
                Moloco.getBidToken(mediationInfo, context, new MolocoBidTokenListener() {
                    @Override
                    public void onBidTokenResult(String bidToken, MolocoAdError.ErrorType errorType) {
                        // On an error the details are only logged, and the caller gets an empty
                        // token, not a failure.
                        if (errorType != null) {
                            String msg = errorType.getDescription();
                            Log.i(TAG, "onBidTokenResult errorCode: " + errorType.getErrorCode() + ", description :" + msg);
                            if (listener != null) {
                                listener.onTokenResult("", null);
                            }
                        } else {
                            Log.i(TAG, "onBidTokenResult: ");
                            if (listener != null) {
                                // A null token becomes "", so the listener never receives null.
                                String token = TextUtils.isEmpty(bidToken) ? "" : bidToken;
                                listener.onTokenResult(token, null);
                            }
                        }
                    }

                });
            }

            @Override
            public void onFailed(final String code, final String msg) {
                if (listener != null) {
                    // An init failure is reported exactly like a token error: an empty token with
                    // a null second argument.
                    listener.onTokenResult("", null);
                }
            }
        });
    }
}
