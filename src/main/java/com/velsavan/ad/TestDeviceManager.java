/*
 * Keeps a set of test device IDs, persisted as a string set in the ad preferences under
 * AD_KEY_TEST_DEVICE. A single instance, built lazily through a holder class, loads the set once
 * at construction. Each add or remove changes the in-memory set, then writes a copy back with a
 * blocking commit. getDebugTestDeviceList turns the set into debug rows, each with a Remove action
 * that deletes its ID, saves, and posts a refresh message.
 */
package com.velsavan.ad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.core.LogTool;
import com.velsavan.core.ui.ZenCallable;
import com.velsavan.core.ui.ZenListProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class TestDeviceManager {
    public static final String AD_KEY_TEST_DEVICE = "ad_test_device";
    /**
     * A mutable copy of the stored set; it also serves as the lock for add and remove.
     */
    private final Set<String> testDeviceSet;

    public static TestDeviceManager getInstance() {
        return (TestDeviceManager.InstanceHolder.instance);
    }

    /**
     * The instance is created on the first getInstance call, and JVM class initialisation makes
     * that creation thread-safe.
     */
    public static class InstanceHolder {
        public static final TestDeviceManager instance = new TestDeviceManager();
    }

    private TestDeviceManager() {
        testDeviceSet = this.getLocalStoredTestDevices();

        // An empty list is only logged; the manager still works and devices can be added later.
        if (testDeviceSet == null || testDeviceSet.isEmpty())
            LogTool.d("tortanix", "Test device list is empty.");
    }

    private Set<String> getLocalStoredTestDevices() {
        String key = AD_KEY_TEST_DEVICE;
        SharedPreferences prefs = AdConfigManager.getInstance().getAdPreferences();
        // The set returned by SharedPreferences must not be modified, so work on a copy
        return new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
    }

    private synchronized void setLocalStoredTestDevices() {
        String key = AD_KEY_TEST_DEVICE;

        final SharedPreferences prefs = AdConfigManager.getInstance().getAdPreferences();
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        // Stores a fresh copy rather than the live set, and commit writes synchronously before
        // returning.
        editor.putStringSet(key, new HashSet<>(this.testDeviceSet));
        editor.commit();
    }

    public void addTestDevice(String deviceId) {
        synchronized (testDeviceSet) {
            // Adding an ID already present leaves the set unchanged but still rewrites
            // preferences.
            testDeviceSet.add(deviceId);
            this.setLocalStoredTestDevices();
        }
    }

    public void removeTestDevice(String deviceId) {
        synchronized (testDeviceSet) {
            testDeviceSet.remove(deviceId);
            this.setLocalStoredTestDevices();
        }
    }

    public List<String> getTestDeviceList() {
        // A snapshot list whose order follows HashSet iteration, not insertion order.
        return new ArrayList<>(testDeviceSet);
    }

    public List<ZenListProperty> getDebugTestDeviceList() {

        List<ZenListProperty> tmpList = new ArrayList<>();

        for (final String device: testDeviceSet) {
            // Each row captures its own device ID; the RefreshDebugViewMessage lets the debug view
            // rebuild its list after a removal.
            tmpList.add(new ZenListProperty(device, "Remove", new ZenCallable<View, Activity>(){
                @Override
                public Object call(View view, Activity data) throws Exception {
                    testDeviceSet.remove(device);
                    setLocalStoredTestDevices();

                    EventBus.getDefault().post(new RefreshDebugViewMessage());
                    return null;
                }
            }));
        }
        return  tmpList;
    }

}
