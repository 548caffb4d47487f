package com.velsavan.ad.message;

import android.app.Activity;

/**
 * Posted on EventBus by the lifecycle listener when an activity resumes.
 */
public class ActivityResumedMessage {
    private final Activity activity;

    public ActivityResumedMessage(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
