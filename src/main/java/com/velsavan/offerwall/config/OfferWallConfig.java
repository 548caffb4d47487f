/*
 * Holds the settings an offer wall is started with: two required credentials, an optional user ID
 * and virtual-currency token, privacy signals, behaviour flags and a map of custom parameters.
 * Values are collected in the nested Builder and copied into the config by build. build checks
 * nothing, so callers must call validate afterwards, and validate returns an error object instead
 * of throwing. After construction the user ID, GDPR consent and CCPA string can still be changed
 * through setters, while the other fields stay fixed. The custom-parameter map is copied on the
 * way in and again on every read.
 */
package com.velsavan.offerwall.config;

import android.text.TextUtils;

import com.velsavan.offerwall.model.OfferWallError;

import java.util.HashMap;
import java.util.Map;

/**
 * OfferWall配置类
 *
 * 使用Builder模式创建配置对象，支持链式调用
 *
 * 示例：
 * <pre>
 * OfferWallConfig config = new OfferWallConfig.Builder("appId", "saltToken")
 *     .userId("user123")
 *     .gdprConsent(true)
 *     .build();
 * </pre>
 */
public class OfferWallConfig {

    /**
     * 必需参数：应用ID
     */
    private final String appId;

    /**
     * 必需参数：安全令牌
     */
    private final String saltToken;

    /**
     * 可选参数：用户ID
     */
    private String userId;

    /**
     * 可选参数：虚拟货币安全令牌
     */
    private String virtualCurrencySecurityToken;

    /**
     * 可选参数：GDPR同意状态
     */
    private Boolean gdprConsent;

    /**
     * 可选参数：CCPA隐私字符串
     */
    private String ccpaPrivacyString;

    /**
     * 可选参数：完成offer后是否自动关闭OfferWall
     * 默认false
     */
    private boolean closeOnRedirect;

    /**
     * 可选参数：是否禁用广告标识符收集
     * 默认false
     */
    private boolean disableAdvertisingId;

    /**
     * 可选参数：自定义参数
     */
    private Map<String, String> customParameters;

    /**
     * Builder类
     * 使用Builder模式创建配置对象
     */
    public static class Builder {
        // 必需参数
        private final String appId;
        /**
         * The two required values are final and are set only through the constructor; null or
         * empty values are accepted here and are rejected only by validate.
         */
        private final String saltToken;

        // 可选参数
        private String userId;
        private String virtualCurrencySecurityToken;
        /**
         * Kept as a boxed Boolean so that null can mean the user has made no GDPR decision, which
         * is different from an explicit false.
         */
        private Boolean gdprConsent = null;
        private String ccpaPrivacyString;
        private boolean closeOnRedirect = false;
        private boolean disableAdvertisingId = false;
        /**
         * Holds the caller's own map reference until build copies it, so changes made to that map
         * before build show up in the config.
         */
        private Map<String, String> customParameters;

        /**
         * 构造函数
         *
         * @param appId 应用ID，不能为空
         * @param saltToken 安全令牌，不能为空
         */
        public Builder(String appId, String saltToken) {
            this.appId = appId;
            this.saltToken = saltToken;
        }

        /**
         * 设置用户ID
         *
         * @param userId 用户ID
         * @return Builder实例（链式调用）
         */
        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * 设置虚拟货币安全令牌
         *
         * @param token 虚拟货币安全令牌
         * @return Builder实例（链式调用）
         */
        public Builder virtualCurrencySecurityToken(String token) {
            this.virtualCurrencySecurityToken = token;
            return this;
        }

        /**
         * 设置GDPR同意状态
         *
         * @param consent true表示同意，false表示不同意
         * @return Builder实例（链式调用）
         */
        public Builder gdprConsent(boolean consent) {
            // The primitive argument is autoboxed, so once this is called the built config can
            // never report consent as unset.
            this.gdprConsent = consent;
            return this;
        }

        /**
         * 设置CCPA隐私字符串
         *
         * @param privacyString CCPA隐私字符串
         * @return Builder实例（链式调用）
         */
        public Builder ccpaPrivacyString(String privacyString) {
            this.ccpaPrivacyString = privacyString;
            return this;
        }

        /**
         * 设置完成offer后是否自动关闭
         *
         * @param closeOnRedirect true表示自动关闭
         * @return Builder实例（链式调用）
         */
        public Builder closeOnRedirect(boolean closeOnRedirect) {
            this.closeOnRedirect = closeOnRedirect;
            return this;
        }

        /**
         * 设置是否禁用广告标识符收集
         *
         * @param disable true表示禁用
         * @return Builder实例（链式调用）
         */
        public Builder disableAdvertisingId(boolean disable) {
            this.disableAdvertisingId = disable;
            return this;
        }

        /**
         * 设置自定义参数
         *
         * @param customParameters 自定义参数Map
         * @return Builder实例（链式调用）
         */
        public Builder customParameters(Map<String, String> customParameters) {
            // Passing null is allowed; the config constructor then uses an empty map instead.
            this.customParameters = customParameters;
            return this;
        }

        /**
         * 构建OfferWallConfig实例
         *
         * @return OfferWallConfig实例
         */
        public OfferWallConfig build() {
            // Each call makes a new, independent config from the Builder's current values, so one
            // Builder can produce several configs.
            return new OfferWallConfig(this);
        }
    }

    /**
     * 私有构造函数
     * 只能通过Builder创建
     */
    private OfferWallConfig(Builder builder) {
        this.appId = builder.appId;
        this.saltToken = builder.saltToken;
        this.userId = builder.userId;
        this.virtualCurrencySecurityToken = builder.virtualCurrencySecurityToken;
        this.gdprConsent = builder.gdprConsent;
        this.ccpaPrivacyString = builder.ccpaPrivacyString;
        this.closeOnRedirect = builder.closeOnRedirect;
        this.disableAdvertisingId = builder.disableAdvertisingId;
        // Copying here detaches the config from the caller's map, and a null map becomes an empty
        // one so later reads never need a null check.
        this.customParameters = builder.customParameters != null
            ? new HashMap<>(builder.customParameters)
            : new HashMap<>();
    }

    // Getters

    /**
     * 获取应用ID
     *
     * @return 应用ID
     */
    public String getAppId() {
        return appId;
    }

    /**
     * 获取安全令牌
     *
     * @return 安全令牌
     */
    public String getSaltToken() {
        return saltToken;
    }

    /**
     * 获取用户ID
     *
     * @return 用户ID，可能为null
     */
    public String getUserId() {
        return userId;
    }

    /**
     * 设置用户ID（用于更新已有配置）
     *
     * @param userId 用户ID
     */
    public void setUserId(String userId) {
        // This is one of the few mutators that work after build; a change here affects every
        // holder of this same config object.
        this.userId = userId;
    }

    /**
     * 获取虚拟货币安全令牌
     *
     * @return 虚拟货币安全令牌，可能为null
     */
    public String getVirtualCurrencySecurityToken() {
        return virtualCurrencySecurityToken;
    }

    /**
     * 获取GDPR同意状态
     *
     * @return GDPR同意状态：
     *         - true: 用户同意
     *         - false: 用户不同意
     *         - null: 用户未做决定
     */
    public Boolean isGdprConsent() {
        // Returns the boxed value, so a caller that unboxes it directly gets a
        // NullPointerException when no decision was set; hasGdprConsent lets callers check that
        // first.
        return gdprConsent;
    }

    /**
     * 检查是否设置了GDPR同意状态
     *
     * @return true表示已设置，false表示未设置
     */
    public boolean hasGdprConsent() {
        return gdprConsent != null;
    }

    /**
     * 设置GDPR同意状态
     *
     * @param consent 同意状态
     */
    public void setGdprConsent(boolean consent) {
        this.gdprConsent = consent;
    }

    /**
     * 获取CCPA隐私字符串
     *
     * @return CCPA隐私字符串，可能为null
     */
    public String getCcpaPrivacyString() {
        return ccpaPrivacyString;
    }

    /**
     * 设置CCPA隐私字符串
     *
     * @param privacyString CCPA隐私字符串
     */
    public void setCcpaPrivacyString(String privacyString) {
        this.ccpaPrivacyString = privacyString;
    }

    /**
     * 获取完成offer后是否自动关闭
     *
     * @return true表示自动关闭
     */
    public boolean isCloseOnRedirect() {
        return closeOnRedirect;
    }

    /**
     * 获取是否禁用广告标识符收集
     *
     * @return true表示禁用
     */
    public boolean isDisableAdvertisingId() {
        return disableAdvertisingId;
    }

    /**
     * 获取自定义参数
     *
     * @return 自定义参数Map的副本
     */
    public Map<String, String> getCustomParameters() {
        // Returns a fresh copy on each call, so edits by the caller never reach the stored map.
        return new HashMap<>(customParameters);
    }

    /**
     * 验证配置是否有效
     *
     * @return null表示有效，否则返回错误信息
     */
    public OfferWallError validate() {
        // TextUtils.isEmpty is true for both null and a zero-length string, so either value fails
        // here; the checks run in order and the first failure is returned.
        if (TextUtils.isEmpty(appId)) {
            return new OfferWallError(
                OfferWallError.ErrorCode.INVALID_CONFIGURATION,
                "appId cannot be empty"
            );
        }

        if (TextUtils.isEmpty(saltToken)) {
            return new OfferWallError(
                OfferWallError.ErrorCode.INVALID_CONFIGURATION,
                "saltToken cannot be empty"
            );
        }

        // 验证虚拟货币令牌（如果提供）
        if (!TextUtils.isEmpty(virtualCurrencySecurityToken) &&
            virtualCurrencySecurityToken.trim().isEmpty()) {
            // Reached only for a token that is non-empty but all whitespace, such as three spaces;
            // a null or zero-length token is optional and passes.
            return new OfferWallError(
                OfferWallError.ErrorCode.INVALID_CONFIGURATION,
                "virtualCurrencySecurityToken cannot be empty string"
            );
        }

        return null;  // 有效
    }

    /**
     * 创建默认配置
     *
     * @param appId 应用ID
     * @param saltToken 安全令牌
     * @return 默认配置
     */
    public static OfferWallConfig createDefault(String appId, String saltToken) {
        // Gives a config with only the credentials set: the user ID and privacy values are null,
        // both flags are false and the custom-parameter map is empty.
        return new Builder(appId, saltToken).build();
    }

    @Override
    public String toString() {
        // The salt token is masked and the currency token and CCPA string show only as present or
        // absent, while the app ID, user ID and custom parameters print in full.
        return "OfferWallConfig{" +
            "appId='" + appId + '\'' +
            ", saltToken='***'" +  // 不打印敏感信息
            ", userId='" + userId + '\'' +
            ", hasVirtualCurrencyToken=" + !TextUtils.isEmpty(virtualCurrencySecurityToken) +
            ", gdprConsent=" + (gdprConsent == null ? "not set" : gdprConsent) +
            ", hasCcpaString=" + !TextUtils.isEmpty(ccpaPrivacyString) +
            ", closeOnRedirect=" + closeOnRedirect +
            ", disableAdvertisingId=" + disableAdvertisingId +
            ", customParameters=" + customParameters +
            '}';
    }
}
