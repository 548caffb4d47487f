/*
 * Carries an SDK-level failure as a checked exception with an integer code from ErrorCode, a
 * message and an optional cause. Both constructors pass the message and cause to Exception as well
 * as storing them, so getMessage and getCause agree with the dedicated getters.
 * OfferWallConfig.validate returns instances instead of throwing them. fromDTError turns the
 * external offer-wall SDK's error enum into an instance with a matching code.
 */
package com.velsavan.offerwall.model;

/**
 * OfferWall错误类
 *
 * 定义OfferWall相关的错误信息
 */
public class OfferWallError extends Exception {

    /**
     * 错误码定义
     */
    public static class ErrorCode {
        /** SDK未初始化 */
        public static final int NOT_INITIALIZED = 1001;
        /** 无效配置（appId/saltToken） */
        public static final int INVALID_CONFIGURATION = 1002;
        /** 网络错误 */
        public static final int NETWORK_ERROR = 1003;
        /** OfferWall未准备好 */
        public static final int NOT_READY = 1004;
        /** OfferWall已在显示中 */
        public static final int ALREADY_SHOWING = 1005;
        /** 没有可用的offer */
        public static final int NO_FILL = 1006;
        /** 用户取消操作 */
        public static final int USER_CANCELLED = 1007;
        /** 虚拟货币奖励失败 */
        public static final int REWARD_FAILED = 1008;
        /** 需要隐私同意 */
        public static final int PRIVACY_CONSENT_REQUIRED = 1009;
        /** 未知错误 */
        public static final int UNKNOWN = 9999;
    }

    /**
     * 错误码
     */
    private final int errorCode;

    /**
     * 错误消息
     */
    private final String errorMessage;

    /**
     * 原始错误对象（如果有）
     */
    private final Throwable underlyingError;

    /**
     * 构造函数
     *
     * @param errorCode 错误码
     * @param errorMessage 错误消息
     */
    public OfferWallError(int errorCode, String errorMessage) {
        // Delegates with a null cause, so getUnderlyingError and getCause both return null for
        // errors built this way.
        this(errorCode, errorMessage, null);
    }

    /**
     * 构造函数
     *
     * @param errorCode 错误码
     * @param errorMessage 错误消息
     * @param underlyingError 原始错误对象
     */
    public OfferWallError(int errorCode, String errorMessage, Throwable underlyingError) {
        // Passing the values to the superclass makes getMessage and printStackTrace show the same
        // text and cause chain as the stored fields.
        super(errorMessage, underlyingError);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.underlyingError = underlyingError;
    }

    /**
     * 获取错误码
     *
     * @return 错误码
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 获取错误消息
     *
     * @return 错误消息
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 获取原始错误对象
     *
     * @return 原始错误对象，可能为null
     */
    public Throwable getUnderlyingError() {
        return underlyingError;
    }

    /**
     * 从DT错误转换为OfferWallError
     *
     * 映射关系：
     * - CONNECTION_ERROR → 1003 (NETWORK_ERROR)
     * - INVALID_VIRTUAL_CURRENCY_RESPONSE → 1008 (REWARD_FAILED)
     * - INVALID_VIRTUAL_CURRENCY_RESPONSE_SIGNATURE → 1008 (REWARD_FAILED)
     * - SDK_NOT_STARTED → 1001 (NOT_INITIALIZED)
     * - DEVICE_NOT_SUPPORTED → 1004 (NOT_READY)
     * - NULL_CONTEXT_REFERENCE → 1004 (NOT_READY)
     * - SECURITY_TOKEN_NOT_PROVIDED → 1002 (INVALID_CONFIGURATION)
     * - VIRTUAL_CURRENCY_SERVER_RETURNED_ERROR → 1008 (REWARD_FAILED)
     *
     * @param dtError DT的错误对象
     * @return OfferWallError实例
     */
    public static OfferWallError fromDTError(com.fyber.fairbid.ads.offerwall.OfferWallError dtError) {
        // A null source maps to UNKNOWN with a fixed message instead of failing.
        if (dtError == null) {
            return new OfferWallError(ErrorCode.UNKNOWN, "Unknown error");
        }

        int errorCode;
        // Several external constants share one code, so the original constant can only be told
        // apart afterwards through the message text.
        switch (dtError) {
            case CONNECTION_ERROR:
                errorCode = ErrorCode.NETWORK_ERROR;
                break;
            case INVALID_VIRTUAL_CURRENCY_RESPONSE:
            case INVALID_VIRTUAL_CURRENCY_RESPONSE_SIGNATURE:
            case VIRTUAL_CURRENCY_SERVER_RETURNED_ERROR:
                errorCode = ErrorCode.REWARD_FAILED;
                break;
            case SDK_NOT_STARTED:
                errorCode = ErrorCode.NOT_INITIALIZED;
                break;
            case DEVICE_NOT_SUPPORTED:
            case NULL_CONTEXT_REFERENCE:
                errorCode = ErrorCode.NOT_READY;
                break;
            case SECURITY_TOKEN_NOT_PROVIDED:
                errorCode = ErrorCode.INVALID_CONFIGURATION;
                break;
            // Any enum constant not named above falls here and becomes code 9999.
            default:
                errorCode = ErrorCode.UNKNOWN;
                break;
        }

        // The message is the enum constant's toString and no cause is attached; for example,
        // SECURITY_TOKEN_NOT_PROVIDED gives code 1002 with that constant's toString as its
        // message.
        return new OfferWallError(errorCode, dtError.toString());
    }

    @Override
    public String toString() {
        // Only the cause's message is printed, not its type or stack, and a null cause prints as
        // null.
        return "OfferWallError{" +
            "errorCode=" + errorCode +
            ", errorMessage='" + errorMessage + '\'' +
            ", underlyingError=" + (underlyingError != null ? underlyingError.getMessage() : "null") +
            '}';
    }
}
