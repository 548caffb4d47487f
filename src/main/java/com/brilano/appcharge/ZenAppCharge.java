/*
 * Connects an external payment manager to the game's payment channel manager. onCreate installs a
 * single listener on the payment manager. startPayment remembers the order id and launches the
 * purchase on the current activity. The listener turns each success, failure, cancel or error
 * callback into a small JSON string holding a result code and a session id, and passes it to
 * ZenPaymentChannelManager. The host activity must route onActivityResult here so the manager can
 * finish the flow.
 */
package com.brilano.appcharge;

import android.content.Intent;
import android.os.Bundle;

import com.velsavan.iap.appcharge.AppChargePaymentListener;
import com.velsavan.iap.appcharge.AppChargePaymentManager;
import com.velsavan.iap.appcharge.AppChargePaymentResult;
import com.brilano.paymentsmall.ZenPaymentChannelManager;
import com.brilano.tortanix.ZenLog;
import com.brilano.tortanix.TortaNix;

import java.util.Locale;

public class ZenAppCharge {

    private static String TAG = "ZenAppCharge";
    /**
     * Lazily created singleton; the private constructor keeps every caller on one instance and so
     * on one shared orderId.
     */
    private static ZenAppCharge s_instance;
    /**
     * Order id from the latest startPayment call. Failure, cancel and error reports use it as the
     * session id, so it stays empty until a payment starts and each new payment overwrites it.
     */
    private String orderId = "";

    public static ZenAppCharge getInstance() {
        if (s_instance == null) {
            s_instance = new ZenAppCharge();
        }
        return s_instance;
    }

    private ZenAppCharge() {

    }

    public void onCreate(Bundle savedInstanceState) {
        initPaymentListener();
    }

    /**
     * 设置支付监听器
     */
    private void initPaymentListener() {
        // Results are forwarded only from inside this listener, so onCreate has to run before
        // startPayment for outcomes to reach the channel manager.
        AppChargePaymentManager.getInstance().setPaymentListener(new AppChargePaymentListener() {
            @Override
            public void onPaymentResult(boolean success, AppChargePaymentResult result, String message) {

                String resultString;

                // 检查支付是否成功
                if (success) {
                    // 支付成功，显示支付结果信息
                    resultString =
                            "支付成功！\n" +
                                    "订单ID: " + result.orderId + "\n" +
                                    "支付ID: " + result.purchaseId + "\n" +
                                    "状态: " + result.statusString + "\n" +
                                    "额外数据: " + result.extraData;
                    ZenLog.print(TAG, resultString);
                    // Success uses the purchase id from the result, not the stored order id;
                    // purchase id "p1" gives {"result":"0","sessionId":"p1"}.
                    resultString = String.format(Locale.US,
                            "{\"result\":\"0\",\"sessionId\":\"%s\"}",
                            result.purchaseId
                    );
                } else {
                    // 支付失败，显示错误信息
                    resultString = "支付失败：" + message;
                    ZenLog.print(TAG, resultString);
                    // A failure reports -1 with the remembered order id, because the result object
                    // is not read on this path.
                    resultString = String.format(Locale.US,
                            "{\"result\":\"-1\",\"sessionId\":\"%s\"}",
                            orderId
                    );
                }

                ZenPaymentChannelManager.getInstance().onAppChargePaymentResult(resultString);

            }

            @Override
            public void onPaymentCanceled(String s) {
                String resultString;
                // 用户取消支付
                resultString = "用户取消支付";
                ZenLog.print(TAG, resultString);
                resultString = String.format(Locale.US,
                        "{\"result\":\"%s\",\"sessionId\":\"%s\"}",
                        "-102",
                        orderId
                );

                ZenPaymentChannelManager.getInstance().onAppChargePaymentResult(resultString);
            }

            @Override
            public void onPaymentError(int errorCode, String errorMessage, AppChargePaymentResult result) {

                String resultString;
                // 支付错误
                resultString = "支付错误：" + errorMessage + " (错误码: " + errorCode + ")";
                ZenLog.print(TAG, resultString);
                // The minus sign comes from the format string, so errorCode 7 with order "o9"
                // becomes {"result":"-7","sessionId":"o9"}.
                resultString = String.format(Locale.US,
                        "{\"result\":\"-%s\",\"sessionId\":\"%s\"}",
                        errorCode,
                        orderId
                );
                ZenPaymentChannelManager.getInstance().onAppChargePaymentResult(resultString);

            }
        });

        ZenLog.print(TAG, "AppChargePaymentManager 初始化完成");
    }

    /**
     * 开始支付
     * @param purchaseId 支付ID
     * @param orderId 订单ID
     * @param extraData 额外数据
     */
    public void startPayment(String purchaseId, String orderId, String extraData) {

        // Stored before launching so that callbacks for this purchase can name its order.
        this.orderId = orderId;

        AppChargePaymentManager.getInstance().startPayment(
                TortaNix.getActivity(),
                purchaseId,
                orderId,
                extraData
        );

    }
    
    /**
     * 处理支付结果回调
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data Intent数据
     * @return 如果支付结果已被处理，返回true；否则返回false
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 将支付结果回调传递给AppChargePaymentManager处理
        boolean handled = AppChargePaymentManager.getInstance().onActivityResult(requestCode, resultCode, data);
        
        // False means the request code was not consumed by the payment flow, and nothing is logged
        // in that case.
        if (handled) {
            ZenLog.print(TAG, "支付结果已被 AppChargePaymentManager 处理");
        }
        
        return handled;
    }
}
