package com.velsavan.offerwall.listener;

import com.velsavan.offerwall.model.OfferWallError;

/**
 * OfferWall事件监听器
 *
 * 监听OfferWall的生命周期事件
 */
public interface OfferWallListener {

    /**
     * OfferWall即将显示（在UI呈现之前）
     *
     * @param placementId 放置ID
     */
    void onOfferWallWillShow(String placementId);

    /**
     * OfferWall成功显示
     *
     * @param placementId 放置ID
     */
    void onOfferWallDidShow(String placementId);

    /**
     * OfferWall显示失败
     *
     * @param placementId 放置ID
     * @param error 错误信息
     */
    void onOfferWallDidFail(String placementId, OfferWallError error);

    /**
     * OfferWall被点击
     *
     * 当用户选择某个offer时调用
     *
     * @param placementId 放置ID
     */
    void onOfferWallDidClick(String placementId);

    /**
     * OfferWall已关闭
     *
     * @param placementId 放置ID
     */
    void onOfferWallDidDismiss(String placementId);
}
