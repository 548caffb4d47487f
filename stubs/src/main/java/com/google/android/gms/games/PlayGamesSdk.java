// Stand-in for the Play Games SDK (a sign-in service, not served by the registry): initialising it
// only logs.
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

public class PlayGamesSdk {
    public static void initialize(Context context) {
        Log.i("PlayGamesSdk", "initialize");
    }
}
