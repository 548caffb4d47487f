/*
 * Holds one payment outcome and maps a free-form status word to one of four integer codes.
 * parseStatus keeps the raw string and sets status, and the is* checks read only that code.
 */
package com.velsavan.iap.appcharge;

/**
 * AppCharge 支付结果
 */
public class AppChargePaymentResult {

    // 状态常量
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_CANCELED = -1;
    public static final int STATUS_UNKNOWN = -2;

    /** 订单编号 */
    public String orderId;
    /** 购买编号 */
    public String purchaseId;
    /** 状态码: 1=成功 0=失败 -1=取消 -2=未知 */
    public int status = STATUS_UNKNOWN;
    /** 原始状态字符串 */
    public String statusString;
    /** 额外数据 */
    public String extraData;
    /** 客户端额外数据 */
    public String clientExtData;
    /** 回调地址 */
    public String callbackUrl;

    /**
     * 从 status 字符串解析状态
     *
     * @param statusStr 原始状态字符串
     */
    public void parseStatus(String statusStr) {
        this.statusString = statusStr;

        // The raw value is stored first, so a null or empty input is still recorded as given while
        // status becomes UNKNOWN.
        if (statusStr == null || statusStr.isEmpty()) {
            this.status = STATUS_UNKNOWN;
            return;
        }

        // Matching is case-insensitive but not trimmed. "Cancelled" becomes "cancelled" and gives
        // STATUS_CANCELED, while " ok" or "pending" gives STATUS_UNKNOWN.
        String lower = statusStr.toLowerCase();

        if (lower.equals("success") || lower.equals("done")
                || lower.equals("completed") || lower.equals("ok")) {
            this.status = STATUS_SUCCESS;
        } else if (lower.equals("failed") || lower.equals("fail")
                || lower.equals("error")) {
            this.status = STATUS_FAILED;
        } else if (lower.equals("canceled") || lower.equals("cancelled")
                || lower.equals("cancel")) {
            this.status = STATUS_CANCELED;
        } else {
            this.status = STATUS_UNKNOWN;
        }
    }

    /**
     * Status starts as STATUS_UNKNOWN, so all three checks return false until parseStatus sets a
     * known word.
     */
    public boolean isSuccess() {
        return status == STATUS_SUCCESS;
    }

    public boolean isCanceled() {
        return status == STATUS_CANCELED;
    }

    public boolean isFailed() {
        return status == STATUS_FAILED;
    }

    @Override
    public String toString() {
        return "AppChargePaymentResult{" +
                "orderId='" + orderId + "', " +
                "purchaseId='" + purchaseId + '\'' +
                ", status=" + status +
                ", statusString='" + statusString + '\'' +
                ", extraData='" + extraData + '\'' +
                ", clientExtData='" + clientExtData + '\'' +
                ", callbackUrl='" + callbackUrl + '\'' +
                '}';
    }
}
