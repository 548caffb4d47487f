// Stand-in for the SafeDK instrumentation runtime's application hook: SafeDK itself is not here,
// so the hook only logs.
package com.safedk.android.internal;

import android.content.Context;
import android.util.Log;

public class DexBridge {
    public static void appClassOnCreateBefore(Context application) {
        Log.d("SafeDK", "appClassOnCreateBefore " + application);
    }
}
