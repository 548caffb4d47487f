package com.velsavan.iap.appcharge;

/**
 * AppCharge 模块的本地资源类
 * <p>
 * 用于访问 AppCharge 模块中的资源
 * </p>
 */
public final class R {

    private R() {
        // 私有构造函数，防止实例化
    }

    /**
     * 布局资源
     */
    public static final class layout {
        private layout() {}

        /** WebView Activity 布局 */
        public static int appcharge_web_view_activity = 0x7f0d002d;
    }

    /**
     * ID 资源
     */
    public static final class id {
        private id() {}

        /** WebView 组件 ID */
        public static int appcharge_web_view = 0x7f0a0099;
    }

    /**
     * 动画资源
     */
    public static final class anim {
        private anim() {}

        /** 无动画 */
        public static int no_anim = 0x7f01003f;
    }
}
