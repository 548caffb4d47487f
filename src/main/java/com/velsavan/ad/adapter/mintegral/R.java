package com.velsavan.ad.adapter.mintegral;

public final class R {

    private R() {}

    public static final class string {
        private string() {}

        public static int MSDK_VERSION = 2132017156;
        public static int app_name = 2132017197;
    }
}
