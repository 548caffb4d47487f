// Stand-in for the AppLovin SDK's consent (CMP) service: it has a consent flow, and showing it to an
// existing user completes without error after a post to the main looper (no form is drawn).
package com.applovin.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinCmpService {
    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    public boolean hasSupportedCmp() {
        return true;
    }

    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        Log.i(AppLovinSdk.TAG, "showCmpForExistingUser on " + activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onCompleted(null);
            }
        });
    }

    @Override
    public String toString() {
        return "AppLovinCmpService{hasSupportedCmp=" + hasSupportedCmp() + "}";
    }
}
