package com.velsavan.core.util;

import android.content.Context;

/**
 * Core switches read from the app's manifest meta-data when ZenApp starts.
 */
public class CoreSetting {
    /** Manifest meta-data: gzip request bodies sent to the SDK servers (default off). */
    private static final String KEY_GZIP_ENABLED = "com.velsavan.core.gzip.enabled";

    private final boolean gZipEnabled;

    public CoreSetting(Context context) {
        gZipEnabled = DeviceTool.getManifestMetaDataBool(context, KEY_GZIP_ENABLED, false);
    }

    public boolean isGZipEnabled() {
        return gZipEnabled;
    }
}
