package com.velsavan.ad.adapter.applovin;

public final class R {
    private R() {
    }

    public static final class id {
        public static int zen_native_advertiser = 2131363837;
        public static int zen_native_body = 2131363838;
        public static int zen_native_card_root = 2131363839;
        public static int zen_native_cta = 2131363840;
        public static int zen_native_icon = 2131363841;
        public static int zen_native_media = 2131363842;
        public static int zen_native_media_fallback_icon = 2131363843;
        public static int zen_native_options = 2131363844;
        public static int zen_native_title = 2131363845;

        private id() {
        }
    }

    public static final class layout {
        public static int zen_max_native_ad_view = 2131559100;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2132017197;

        private string() {
        }
    }
}
