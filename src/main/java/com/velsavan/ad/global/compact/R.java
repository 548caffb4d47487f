package com.velsavan.ad.global.compact;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f13002d;

        private string() {
        }
    }
}
