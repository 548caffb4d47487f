/*
 * init starts the Facebook SDK in order, setting the app id, initialising, then activating app
 * events, and logs the id the SDK reports.
 */
package com.brilano.social.facebook;

import android.app.Activity;

import com.brilano.social.ZenSocialSDKAdapter;
import com.brilano.tortanix.TortaNix;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.velsavan.core.LogTool;

/** Facebook: initialises its SDK with the game's Facebook app id and starts its app events. */
public class ZenSocialSDKFacebook implements ZenSocialSDKAdapter {
    private static final String TAG = "ZenSocialSDKFacebook";

    @Override
    public void init(Object config, Activity activity) {
        // Needs TortaNix.Initialize to have run, since getConfig is null before it and this line
        // would then throw.
        FacebookSdk.setApplicationId(TortaNix.getConfig().getFbAppId());
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        AppEventsLogger.activateApp(activity.getApplication());
        LogTool.i(TAG, "Facebook SDK initialized, app id " + FacebookSdk.getApplicationId());
    }
}
