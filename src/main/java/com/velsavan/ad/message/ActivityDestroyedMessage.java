package com.velsavan.ad.message;

import android.app.Activity;

/**
 * Posted on EventBus by the lifecycle listener when an activity is destroyed.
 */
public class ActivityDestroyedMessage {
    private final Activity activity;

    public ActivityDestroyedMessage(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
