package com.velsavan.offerwall.listener;

import com.velsavan.offerwall.model.OfferWallError;

/**
 * OfferWall启动回调
 *
 * 用于监听OfferWall启动过程的成功/失败状态
 */
public interface OfferWallStartCallback {

    /**
     * OfferWall启动成功
     */
    void onSuccess();

    /**
     * OfferWall启动失败
     *
     * @param error 错误信息
     */
    void onFailure(OfferWallError error);
}
