/*
 * Holds options for virtual-currency reward requests: which currency to ask for and whether a
 * toast should appear when a reward arrives. Values are set on the nested Builder and copied into
 * a final, unchangeable object by build.
 */
package com.velsavan.offerwall.model;

/**
 * 虚拟货币请求选项
 *
 * 配置虚拟货币奖励请求的行为
 * 使用Builder模式创建
 */
public class VirtualCurrencyOptions {

    /**
     * 货币ID
     */
    private final String currencyId;

    /**
     * 是否在获得奖励时显示Toast
     * 默认true
     */
    private final boolean toastOnReward;

    /**
     * Builder类
     * 使用Builder模式创建配置对象
     */
    public static class Builder {
        private String currencyId;
        /**
         * Because build copies this flag, later builder calls do not change an options object that
         * was already built.
         */
        private boolean toastOnReward = true;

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
         * 设置是否在获得奖励时显示Toast
         *
         * @param toastOnReward true表示显示Toast
         * @return Builder实例（链式调用）
         */
        public Builder toastOnReward(boolean toastOnReward) {
            this.toastOnReward = toastOnReward;
            return this;
        }

        /**
         * 构建VirtualCurrencyOptions实例
         *
         * @return VirtualCurrencyOptions实例
         */
        public VirtualCurrencyOptions build() {
            // Each call yields an independent options object.
            return new VirtualCurrencyOptions(this);
        }
    }

    /**
     * 私有构造函数
     * 只能通过Builder创建
     */
    private VirtualCurrencyOptions(Builder builder) {
        // No default is used here, so an unset currency ID stays null, unlike
        // OfferWallRewardResult, which falls back to default.
        this.currencyId = builder.currencyId;
        this.toastOnReward = builder.toastOnReward;
    }

    /**
     * 获取货币ID
     *
     * @return 货币ID，可能为null
     */
    public String getCurrencyId() {
        return currencyId;
    }

    /**
     * 获取是否在获得奖励时显示Toast
     *
     * @return true表示显示Toast
     */
    public boolean isToastOnReward() {
        return toastOnReward;
    }

    @Override
    public String toString() {
        // A null currency ID prints as the text null within the quotes.
        return "VirtualCurrencyOptions{" +
            "currencyId='" + currencyId + '\'' +
            ", toastOnReward=" + toastOnReward +
            '}';
    }
}
