package com.velsavan.core;

import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.gson.JsonParser;
import com.tortanix.connect.CocosWrapper;
import com.velsavan.core.config.ZenConfigManager;
import com.velsavan.core.message.SdkConfigLoadedEvent;
import com.velsavan.core.modules.SDKModule;

import net.brilano.GameStart;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import stubserver.CoreRoutes;
import stubserver.StubServer;
import testsupport.HostGameApplication;

/** The bundled sdk_config.json, config from the config server stored for the next start, reload, failure. */
@RunWith(RobolectricTestRunner.class)
public class ZenConfigManagerTest {
    @BeforeClass
    public static void server() {
        StubServer.shared();
    }

    @Test
    public void bundledConfigFirstThenServedConfigStoredForNextStart() throws Exception {
        HostGameApplication.awaitInit();
        ZenConfigManager configManager = ZenApp.INSTANCE.getConfigManager();
        SharedPreferences prefs = ZenApp.INSTANCE.getPreferences("zencore_pref");

        // first start: the bundled config, nothing stored yet
        assertFalse(configManager.getCoreConfig().logConfig.isUploadEnabled);
        assertEquals("", prefs.getString(ZenConfigManager.K_LOCAL_STORED_CONFIG, ""));

        // the game activity starts the fetch; the served config (isUploadEnabled: true) is stored
        GameStart.launch(null);
        waitFor("stored config", () -> !prefs.getString(ZenConfigManager.K_LOCAL_STORED_CONFIG, "").isEmpty());
        // the load ends after it stored the config (a reload while it is loading is skipped)
        waitFor("load finished", () -> EventBus.getDefault().getStickyEvent(SdkConfigLoadedEvent.class) != null);
        assertFalse("applied at the next start only", configManager.getCoreConfig().logConfig.isUploadEnabled);

        // next start: the stored config is used
        ZenConfigManager nextStart = new ZenConfigManager(ZenApp.INSTANCE.getSDKHandler());
        nextStart.init(true);
        assertTrue(nextStart.getCoreConfig().logConfig.isUploadEnabled);

        // the game's reload fetches again
        CoreRoutes.setSdkConfig("{\"core\":{\"logConfig\":{\"isUploadEnabled\":true}},\"tracking\":{\"events\":[]}}");
        SdkConfigLoadedEvent loaded = EventBus.getDefault().getStickyEvent(SdkConfigLoadedEvent.class);
        CocosWrapper.reloadConfigFromServer(7);
        waitFor("reload finished", () -> EventBus.getDefault().getStickyEvent(SdkConfigLoadedEvent.class) != loaded);
        assertTrue(prefs.getString(ZenConfigManager.K_LOCAL_STORED_CONFIG, "").contains("tracking"));

        // a failing server leaves the stored config in force
        CoreRoutes.setSdkConfigFailing(true);
        String stored = prefs.getString(ZenConfigManager.K_LOCAL_STORED_CONFIG, "");
        CocosWrapper.reloadConfigFromServer(8);
        waitFor("failed load", () -> EventBus.getDefault().getStickyEvent(SdkConfigLoadedEvent.class).getSdkConfig() == null);
        assertEquals(stored, prefs.getString(ZenConfigManager.K_LOCAL_STORED_CONFIG, ""));
        ZenConfigManager afterFailure = new ZenConfigManager(ZenApp.INSTANCE.getSDKHandler());
        afterFailure.init(true);
        assertEquals(JsonParser.parseString("{\"events\":[]}"), afterFailure.getConfig(SDKModule.ModuleType.ZENTracking));

        // a stored config whose section is not an object: the next start uses the bundled one
        prefs.edit().putString(ZenConfigManager.K_LOCAL_STORED_CONFIG, "{\"core\":true}").commit();
        ZenConfigManager unusable = new ZenConfigManager(ZenApp.INSTANCE.getSDKHandler());
        unusable.init(true);
        assertFalse(unusable.getCoreConfig().logConfig.isUploadEnabled);
    }
}
