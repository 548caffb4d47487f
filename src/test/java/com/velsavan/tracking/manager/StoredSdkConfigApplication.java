package com.velsavan.tracking.manager;

import android.content.Context;

import com.velsavan.core.config.ZenConfigManager;

import testsupport.HostGameApplication;

/**
 * The app as started after a launch that stored the SDK config from the server, whose "tracking"
 * section names an unknown provider ("mixpanel") and has no model for the purchase event.
 */
public class StoredSdkConfigApplication extends HostGameApplication {
    static final String SDK_CONFIG = "{\"core\":{\"logConfig\":{\"isUploadEnabled\":false}},"
            + "\"tracking\":{\"providers\":[{\"provider\":\"mixpanel\"},{\"provider\":\"axon\"}],"
            + "\"events\":[{\"name\":\"level_start\",\"recorderGroup\":[{\"provider\":\"mixpanel\"},{\"provider\":\"sdkHTTP\"}]}]}}";

    @Override
    public void onCreate() {
        getSharedPreferences("zencore_pref", Context.MODE_PRIVATE).edit()
                .putInt("zen_sdk_config_version", ZenConfigManager.ZEN_SDK_CONFIG_VERSION)
                .putString(ZenConfigManager.K_LOCAL_STORED_CONFIG, SDK_CONFIG)
                .commit();
        super.onCreate();
    }
}
