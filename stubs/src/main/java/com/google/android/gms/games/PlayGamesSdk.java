// Stand-in for the Play Games SDK (a sign-in service, not served by the registry): initialising it
// only records that it was initialised.
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

public class PlayGamesSdk {
    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
        Log.i("PlayGamesSdk", "initialize");
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
