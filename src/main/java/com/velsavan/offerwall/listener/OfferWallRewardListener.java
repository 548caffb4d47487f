package com.velsavan.offerwall.listener;

import com.velsavan.offerwall.model.OfferWallError;
import com.velsavan.offerwall.model.OfferWallRewardResult;

/**
 * OfferWall虚拟货币奖励监听器
 *
 * 监听虚拟货币奖励交易
 */
public interface OfferWallRewardListener {

    /**
     * 用户获得虚拟货币奖励
     *
     * @param result 奖励结果
     */
    void onOfferWallReward(OfferWallRewardResult result);

    /**
     * 获取奖励失败
     *
     * @param error 错误信息
     */
    void onOfferWallRewardFailed(OfferWallError error);
}
