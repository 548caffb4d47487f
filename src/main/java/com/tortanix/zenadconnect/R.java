package com.tortanix.zenadconnect;

/**
 * Wrapper for a project R class.
 */
public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2132017197;

        private string() {
        }

    }
}
