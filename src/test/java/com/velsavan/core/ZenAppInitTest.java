package com.velsavan.core;

import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.tortanix.connect.CocosWrapper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import stubserver.StubServer;
import testsupport.HostGameApplication;

/** ZenApp.init from the started Application. */
@RunWith(RobolectricTestRunner.class)
public class ZenAppInitTest {
    @BeforeClass
    public static void server() {
        StubServer.shared();
    }

    @Test
    public void initCompletesKeepsInstallTimeAndUserIdAndLinksDebugServer() throws Exception {
        HostGameApplication.awaitInit();

        // the modules found by class name, each initialised after those it depends on: tracking first
        List<String> initialised = ShadowLog.getLogs().stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("initOnApplicationCreated: ") && msg.contains(", for module: "))
                .map(msg -> msg.replaceAll(".*for module: (\\w+).*", "$1")).collect(Collectors.toList());
        assertEquals("ZenTracking", initialised.get(0));
        assertEquals(Set.of("ZenTracking", "ZenAd", "ZenOfferWall"), new HashSet<>(initialised));

        // the Application that ZenApp.init was started with (each test of a class gets a new one)
        SharedPreferences prefs = ZenApp.INSTANCE.getPreferences("zencore_pref");
        long installTime = prefs.getLong("zen_install_time", 0);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - installTime) < 60);

        CocosWrapper.setUserId("user-42");  // the game's call
        waitFor("stored user id", () -> "user-42".equals(prefs.getString("userId", "")));

        // the debug server (stub) answered "ok" to /register, and the user id is then authorised
        waitFor("debug link", DebugAuthManager.Companion::isDebugServerConnected);
        String pkg = ZenApp.INSTANCE.getApplication().getPackageName();
        waitFor("authorised user", () -> "user-42".equals(stubserver.CoreRoutes.getAuthorizedUser(pkg)));
    }
}
