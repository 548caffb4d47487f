package com.velsavan.offerwall.config;

import java.util.HashMap;
import java.util.Map;

/**
 * OfferWall显示选项
 *
 * 控制OfferWall显示时的行为
 * 使用Builder模式创建配置对象
 *
 * 示例：
 * <pre>
 * OfferWallShowOptions options = new OfferWallShowOptions.Builder()
 *     .closeOnRedirect(true)
 *     .addCustomParam("key", "value")
 *     .build();
 * </pre>
 */
public class OfferWallShowOptions {

    /**
     * 完成offer后是否自动关闭OfferWall
     * 默认false
     */
    private final boolean closeOnRedirect;

    /**
     * 自定义参数
     */
    private final Map<String, String> customParams;

    /**
     * 是否使用动画启动
     * 默认true
     */
    @Deprecated
    private final boolean animated;

    /**
     * Builder类
     * 使用Builder模式创建配置对象
     */
    public static class Builder {
        private boolean closeOnRedirect = false;
        private Map<String, String> customParams;
        /**
         * The default is true. The value is still carried and returned even though it is
         * deprecated.
         */
        private boolean animated = true;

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
         * 设置自定义参数
         *
         * @param customParams 自定义参数Map
         * @return Builder实例（链式调用）
         */
        public Builder customParams(Map<String, String> customParams) {
            // This replaces the whole map, so any entries added earlier through addCustomParam are
            // dropped.
            this.customParams = customParams;
            return this;
        }

        /**
         * 添加单个自定义参数
         *
         * @param key 参数名
         * @param value 参数值
         * @return Builder实例（链式调用）
         */
        public Builder addCustomParam(String key, String value) {
            // The map is created only when it is first needed. If customParams(map) was called
            // before this, the put goes into the caller's own map, and an unmodifiable map will
            // throw UnsupportedOperationException.
            if (customParams == null) {
                customParams = new HashMap<>();
            }
            customParams.put(key, value);
            return this;
        }

        /**
         * 设置是否使用动画启动
         *
         * @param animated true表示使用动画
         * @return Builder实例（链式调用）
         */
        @Deprecated
        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /**
         * 构建OfferWallShowOptions实例
         *
         * @return OfferWallShowOptions实例
         */
        public OfferWallShowOptions build() {
            return new OfferWallShowOptions(this);
        }
    }

    /**
     * 私有构造函数
     * 只能通过Builder创建
     */
    private OfferWallShowOptions(Builder builder) {
        this.closeOnRedirect = builder.closeOnRedirect;
        // The map is copied so that later changes in the builder or the caller's map do not affect
        // the built options. null becomes an empty map.
        this.customParams = builder.customParams != null
            ? new HashMap<>(builder.customParams)
            : new HashMap<>();
        this.animated = builder.animated;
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
     * 获取自定义参数
     *
     * @return 自定义参数Map的副本
     */
    public Map<String, String> getCustomParams() {
        // A copy is returned, so the options stay unchanged whatever the caller does with the
        // result.
        return new HashMap<>(customParams);
    }

    /**
     * 获取是否使用动画启动
     *
     * @return true表示使用动画
     */
    @Deprecated
    public boolean isAnimated() {
        return animated;
    }

    @Override
    public String toString() {
        return "OfferWallShowOptions{" +
            "closeOnRedirect=" + closeOnRedirect +
            ", customParams=" + customParams +
            ", animated=" + animated +
            '}';
    }
}
