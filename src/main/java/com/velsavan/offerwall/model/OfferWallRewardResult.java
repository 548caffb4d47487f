/*
 * Describes one virtual-currency reward given to the user: the amount, which currency, where and
 * under which transaction it was earned, extra parameters and when it happened. Instances are made
 * only through the nested Builder, whose constructor takes the amount, the one value that has no
 * fallback. build fills in defaults for anything left unset. Once built, every field is final and
 * the custom-parameter map is copied on input and on each read, so the object does not change
 * after construction.
 */
package com.velsavan.offerwall.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * OfferWall奖励结果
 *
 * 包含虚拟货币奖励的信息
 * 使用Builder模式创建
 */
public class OfferWallRewardResult {

    /**
     * 获得的货币数量（可为浮点数）
     */
    private final double deltaOfCoins;

    /**
     * 货币ID
     */
    private final String currencyId;

    /**
     * 货币名称
     */
    private final String currencyName;

    /**
     * 放置ID
     */
    private final String placementId;

    /**
     * 交易ID
     */
    private final String transactionId;

    /**
     * 自定义参数
     */
    private final Map<String, String> customParams;

    /**
     * 时间戳（毫秒）
     */
    private final long timestamp;

    /**
     * Builder类
     * 使用Builder模式创建配置对象
     */
    public static class Builder {
        // 必需参数
        private double deltaOfCoins;

        // 可选参数
        private String currencyId;
        private String currencyName;
        private String placementId;
        private String transactionId;
        private Map<String, String> customParams;
        /**
         * Left at 0 unless set; the constructor reads any value of 0 or below as unset.
         */
        private long timestamp;

        /**
         * 构造函数
         *
         * @param deltaOfCoins 获得的货币数量
         */
        public Builder(double deltaOfCoins) {
            // The amount is stored as given, with no check on sign or size, so zero, negative and
            // fractional amounts all pass through.
            this.deltaOfCoins = deltaOfCoins;
        }

        /**
         * 设置货币ID
         *
         * @param currencyId 货币ID
         * @return Builder实例（链式调用）
         */
        public Builder currencyId(String currencyId) {
            this.currencyId = currencyId;
            return this;
        }

        /**
         * 设置货币名称
         *
         * @param currencyName 货币名称
         * @return Builder实例（链式调用）
         */
        public Builder currencyName(String currencyName) {
            this.currencyName = currencyName;
            return this;
        }

        /**
         * 设置放置ID
         *
         * @param placementId 放置ID
         * @return Builder实例（链式调用）
         */
        public Builder placementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        /**
         * 设置交易ID
         *
         * @param transactionId 交易ID
         * @return Builder实例（链式调用）
         */
        public Builder transactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        /**
         * 设置自定义参数
         *
         * @param customParams 自定义参数Map
         * @return Builder实例（链式调用）
         */
        public Builder customParams(Map<String, String> customParams) {
            // The map reference is held until build, so changes made to it before build are
            // included in the result.
            this.customParams = customParams;
            return this;
        }

        /**
         * 设置时间戳
         *
         * @param timestamp 时间戳（毫秒）
         * @return Builder实例（链式调用）
         */
        public Builder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * 构建OfferWallRewardResult实例
         *
         * @return OfferWallRewardResult实例
         */
        public OfferWallRewardResult build() {
            // Each call creates a separate result from the Builder's current values; building
            // again after more setter calls gives a second, different result.
            return new OfferWallRewardResult(this);
        }
    }

    /**
     * 私有构造函数
     * 只能通过Builder创建
     */
    private OfferWallRewardResult(Builder builder) {
        this.deltaOfCoins = builder.deltaOfCoins;
        // A missing currency ID or name becomes the literal string default, so these getters never
        // return null, unlike placementId and transactionId.
        this.currencyId = builder.currencyId != null ? builder.currencyId : "default";
        this.currencyName = builder.currencyName != null ? builder.currencyName : "default";
        this.placementId = builder.placementId;
        this.transactionId = builder.transactionId;
        this.customParams = builder.customParams != null
            ? new HashMap<>(builder.customParams)
            : new HashMap<>();
        // A timestamp of 0 or less is replaced by the clock at build time; for example, an unset
        // builder built when the clock reads 1000 gives 1000, while timestamp(500) keeps 500.
        this.timestamp = builder.timestamp > 0 ? builder.timestamp : System.currentTimeMillis();
    }

    /**
     * 获取获得的货币数量
     *
     * @return 货币数量
     */
    public double getDeltaOfCoins() {
        return deltaOfCoins;
    }

    /**
     * 获取货币ID
     *
     * @return 货币ID
     */
    public String getCurrencyId() {
        return currencyId;
    }

    /**
     * 获取货币名称
     *
     * @return 货币名称
     */
    public String getCurrencyName() {
        return currencyName;
    }

    /**
     * 获取放置ID
     *
     * @return 放置ID
     */
    public String getPlacementId() {
        return placementId;
    }

    /**
     * 获取交易ID
     *
     * @return 交易ID
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * 获取自定义参数
     *
     * @return 自定义参数Map的副本
     */
    public Map<String, String> getCustomParams() {
        // Returns a new copy each time, so callers can change it freely without touching this
        // result.
        return new HashMap<>(customParams);
    }

    /**
     * 获取时间戳
     *
     * @return 时间戳（毫秒）
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * 获取时间戳（Date对象）
     *
     * @return Date对象
     */
    public Date getTimestampAsDate() {
        // Builds a new Date on each call from the stored millisecond value.
        return new Date(timestamp);
    }

    @Override
    public String toString() {
        // Null placement or transaction IDs print as the text null inside the quotes.
        return "OfferWallRewardResult{" +
            "deltaOfCoins=" + deltaOfCoins +
            ", currencyId='" + currencyId + '\'' +
            ", currencyName='" + currencyName + '\'' +
            ", placementId='" + placementId + '\'' +
            ", transactionId='" + transactionId + '\'' +
            ", customParams=" + customParams +
            ", timestamp=" + timestamp +
            '}';
    }
}
