/*
 * Shows short toast messages.
 */
package com.velsavan.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class AlertDialogUtil {
    /** Shows a short toast, from any thread. */
    public static void toastMessage(String message, Context context) {
        // Posting to the main looper lets worker threads call this; the toast appears some time
        // after the call returns.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
