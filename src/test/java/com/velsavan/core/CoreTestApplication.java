package com.velsavan.core;

import androidx.multidex.MultiDexApplication;

import com.velsavan.core.modules.SDKModule;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;
import testsupport.AndroidHost;

/**
 * Interim test application until net.brilano.GameApplication compiles: starts the SDK as
 * ZenMultiDexApplication does (location listener, ZenApp.init in test mode with a listener).
 */
public class CoreTestApplication extends MultiDexApplication implements ZenAppInfoProtocol {
    /** Counted down when ZenApp.init calls SDKInitListener.onComplete. */
    public static final CountDownLatch initComplete = new CountDownLatch(1);
    public static volatile List<? extends SDKModule> initModules;
    public static volatile String locationInfo;

    @Override
    public void onCreate() {
        AndroidHost.installProviders(this);
        super.onCreate();
        StubServer.shared();
        ZenApp.INSTANCE.setAppInfoListener(this);
        ZenApp.INSTANCE.init(this, false, modules -> {
            initModules = modules;
            initComplete.countDown();
        });
    }

    @Override
    public void didGetLocationInfo(String loc) {
        locationInfo = loc;
    }
}
