package com.velsavan.core.util;

import com.velsavan.core.ZenApp;

public class DebuggingUtil {
    /** Request and reply logging of encrypted posts: on in test (non-production) mode. */
    public static boolean getEncryptionDebuggingEnabled() {
        return !ZenApp.INSTANCE.isProduction();
    }
}
