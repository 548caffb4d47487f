/*
 * Forwards the application context to a_2.a through a single static Initialize entry point.
 */
package com.braroro.analytics;

import android.content.Context;

public class Activate {

    public static void Initialize(Context applicationContext) {
        a_2.a(applicationContext);
    }
}
