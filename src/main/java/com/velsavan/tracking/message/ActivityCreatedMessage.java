package com.velsavan.tracking.message;

import android.app.Activity;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * Posted (sticky) when the main activity is created, with the data of the intent that opened it.
 */
public class ActivityCreatedMessage {
    public final WeakReference<Activity> activity;
    public final Uri intentData;

    public ActivityCreatedMessage(WeakReference<Activity> activity, Uri intentData) {
        this.activity = activity;
        this.intentData = intentData;
    }
}
