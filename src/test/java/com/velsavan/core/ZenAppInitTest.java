package com.velsavan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;


import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.modules.TopologicalSort;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import testsupport.HostGameApplication;

/** J1 (core part): ZenApp.init from the started Application. */
@RunWith(RobolectricTestRunner.class)
public class ZenAppInitTest {
    @BeforeClass
    public static void server() {
        StubServer.shared();
    }

    /** Waits up to 10 s, running the main looper and moving the clock on (delayed SDK posts). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void initCompletesKeepsInstallTimeAndUserIdAndLinksDebugServer() throws Exception {
        HostGameApplication.awaitInit();

        // the Application that ZenApp.init was started with (each test of a class gets a new one)
        SharedPreferences prefs = ZenApp.INSTANCE.getPreferences("zencore_pref");
        long installTime = prefs.getLong("zen_install_time", 0);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - installTime) < 60);

        ZenRuntimeProperties.setUserId("user-42");
        waitFor("stored user id", () -> "user-42".equals(prefs.getString("userId", "")));

        // the debug server (stub) answered "ok" to /register, and the user id is then authorised
        waitFor("debug link", DebugAuthManager.Companion::isDebugServerConnected);
        String pkg = ZenApp.INSTANCE.getApplication().getPackageName();
        waitFor("authorised user", () -> "user-42".equals(stubserver.CoreRoutes.getAuthorizedUser(pkg)));
    }

    static class ModuleA extends SDKModule {
        @Override public ModuleType getModuleType() { return ModuleType.ZENPush; }
        @Override public String getModuleVersion() { return "1"; }
        @Override public boolean isReady() { return true; }
        @Override public void showDebugView(Activity activity) { }
    }

    static class ModuleB extends ModuleA {
        @Override public ModuleType getModuleType() { return ModuleType.ZENSocial; }
        @Override public List<Class<? extends SDKModule>> getDependencies() { return Arrays.asList(ModuleA.class); }
    }

    static class ModuleC extends ModuleA {
        @Override public ModuleType getModuleType() { return ModuleType.ZENIap; }
        @Override public List<Class<? extends SDKModule>> getDependencies() { return Arrays.asList(ModuleB.class); }
    }

    @Test
    public void modulesComeAfterTheirDependencies() {
        SDKModule a = new ModuleA(), b = new ModuleB(), c = new ModuleC();
        assertEquals(Arrays.asList(a, b, c), new TopologicalSort(new ArrayList<>(Arrays.asList(c, b, a))).getSorted());
    }
}
