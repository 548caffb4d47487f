package com.velsavan.iap.appcharge;

/**
 * AppCharge 支付结果监听器
 */
public interface AppChargePaymentListener {

    /**
     * 支付完成（成功或失败）
     *
     * @param success 是否成功
     * @param result  支付结果
     * @param message 结果说明（失败原因）
     */
    void onPaymentResult(boolean success, AppChargePaymentResult result, String message);

    /**
     * 用户取消支付
     *
     * @param orderId 订单ID
     */
    void onPaymentCanceled(String orderId);

    /**
     * 支付出错（页面无法加载、无法打开支付页面）
     *
     * @param errorCode    错误码
     * @param errorMessage 错误信息
     * @param result       支付结果
     */
    void onPaymentError(int errorCode, String errorMessage, AppChargePaymentResult result);
}
