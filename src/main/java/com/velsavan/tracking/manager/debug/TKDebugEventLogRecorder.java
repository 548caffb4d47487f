/*
 * Keeps an in-memory map from provider name to that provider's debug event logs, plus an enabled
 * flag, and writes both to one serialized file in the app cache directory. Every change (add,
 * clear, enable toggle, load) is posted to a dedicated handler thread and runs under the object's
 * monitor, so changes apply in posting order. The getters read under the same monitor from the
 * caller's thread. Each change raises a dirty flag, and the save loop started by scheduleSaveTask
 * writes the file only while that flag is set. load replaces the whole map when it runs, so logs
 * posted before it are discarded.
 */
package com.velsavan.tracking.manager.debug;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.velsavan.core.LogTool;
import com.velsavan.tracking.manager.TKManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TKDebugEventLogRecorder {

    /**
     * Written as the first int of the file; load rejects a file whose number is greater than this
     * but accepts an equal or lower one.
     */
    static final int VERSION = 1;
    private static final String DEBUG_EVENT_LOGS = "debug_event_log_v.dat";
    Map<String, List<TKDebugEventLog>> providerEventLogsMap = new HashMap<>();
    private final Handler handler;
    Context context;
    private boolean isEnabled;
    /**
     * Set by every change and cleared only after a successful write, so a failed save is retried
     * on the next tick.
     */
    private boolean isDirty;

    public TKDebugEventLogRecorder(Context context) {
        this.context = context;
        this.isEnabled = true;
        this.isDirty = false;
        // One background looper per recorder; every posted runnable, including the save loop, runs
        // here one at a time in posting order.
        HandlerThread thread = new HandlerThread("ZTKDebugEventLogger");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /**
     * Applied asynchronously; the dirty flag rises only when the value actually changes, so
     * repeating the same value causes no write.
     */
    public void setEnabled(final boolean enabled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (TKDebugEventLogRecorder.this) {
                    if (isEnabled != enabled) {
                        isEnabled = enabled;
                        isDirty = true;
                    }
                }
            }
        });
    }

    public boolean isEnabled() {
        // Both the global manager switch and this recorder's own flag must be on; the local flag
        // may still lag a pending setEnabled post.
        return TKManager.getInstance().isEnabled() && isEnabled;
    }

    public void addEventLog(final TKDebugEventLog log) {
        // Checked on the caller's thread at post time, so a log accepted here is stored even if
        // recording is disabled before the runnable runs.
        if (!isEnabled() || log == null) {
            return;
        }
        handler.post(() -> {
            synchronized (TKDebugEventLogRecorder.this) {
                // The first log for a provider creates its list; a null provider is a legal
                // HashMap key, so such logs are grouped under null.
                if (!providerEventLogsMap.containsKey(log.provider)) {
                    providerEventLogsMap.put(log.provider, new ArrayList<>());
                }
                providerEventLogsMap.get(log.provider).add(log);
                isDirty = true;
            }
        });
    }

    /**
     * Runs on the handler thread from the save loop; synchronized so the map cannot change while
     * ObjectOutputStream serializes it. Writes the version int, the flag and the map in the order
     * load reads them back.
     */
    private synchronized void doSave() {
        if (!isDirty) {
            return;
        }
        try {
            final String filePath = context.getCacheDir().getAbsolutePath() + File.separator + DEBUG_EVENT_LOGS;
            final File file = new File(filePath);
            ObjectOutputStream objectOut = new ObjectOutputStream(new FileOutputStream(file));
            objectOut.writeInt(VERSION);

            objectOut.writeBoolean(isEnabled);
            objectOut.writeObject(providerEventLogsMap);
            objectOut.flush();
            objectOut.close();
            // Reached only after close succeeds; on any exception the flag stays set and the next
            // 500 ms tick tries again.
            isDirty = false;
            LogTool.v("tortanix", "doSave debug event logger save current status.");
        } catch (Exception e) {
            LogTool.e("tortanix", "failed to save file. " + e.getLocalizedMessage());
        }
    }

    /**
     * Each run saves and then posts itself again, so one call starts an endless 500 ms cycle;
     * every further call adds another cycle on the same thread.
     */
    public void scheduleSaveTask() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doSave();
                scheduleSaveTask();
            }
        }, 500);
    }

    /**
     * Returns true at once; the read happens later on the handler thread. A missing or unreadable
     * file or a newer version only logs, and exceptions are logged and swallowed.
     */
    public boolean load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (TKDebugEventLogRecorder.this) {
                        final String filePath = context.getCacheDir().getAbsolutePath() + File.separator + DEBUG_EVENT_LOGS;
                        final File file = new File(filePath);
                        if (!file.exists() || !file.canRead()) {
                            LogTool.w("tortanix", "No debug event log file exist, skip read." + file.getAbsolutePath());
                            return;
                        }
                        ObjectInputStream objectIn = new ObjectInputStream(new FileInputStream(file));
                        int version = objectIn.readInt();
                        if (version > VERSION) {
                            LogTool.e("tortanix", "load failed, unknown version: %d, max supported version: %d", version, VERSION);
                            return;
                        }
                        // Both fields are overwritten without raising the dirty flag, since the
                        // file already holds these values.
                        isEnabled = objectIn.readBoolean();
                        // Unchecked cast; the map read from the file replaces the current one,
                        // dropping logs added before this runnable ran.
                        providerEventLogsMap = (Map<String, List<TKDebugEventLog>>) objectIn.readObject();
                    }
                } catch (Exception e) {
                    LogTool.e("tortanix", "failed to load from file: " + e);
                }
            }
        });
        return true;
    }

    public void clearAllEventLogs() {
        handler.post(() -> {
            synchronized (TKDebugEventLogRecorder.this) {
                providerEventLogsMap.clear();
                isDirty = true;
            }
        });
    }

    public List<String> getProviders() {
        synchronized (TKDebugEventLogRecorder.this) {
            // Returns a copy of the keys, so callers can iterate while the handler thread adds
            // providers.
            return new ArrayList<>(providerEventLogsMap.keySet());
        }
    }

    /**
     * Clearing a provider empties its list but keeps the key, so this can return 0 for a provider
     * that getProviders lists.
     */
    public synchronized int getCountByProvider(String provider) {
        if (!providerEventLogsMap.containsKey(provider)) {
            return 0;
        }
        return providerEventLogsMap.get(provider).size();
    }

    public synchronized List<TKDebugEventLog> getEventLogByProvider(String provider) {
        if (!providerEventLogsMap.containsKey(provider)) {
            return new ArrayList<>();
        }
        // Returns the stored list itself rather than a copy; it changes as the handler thread
        // appends.
        return providerEventLogsMap.get(provider);
    }

    public void clearEventLogByProvider(String provider) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (TKDebugEventLogRecorder.this) {
                    if (!providerEventLogsMap.containsKey(provider)) {
                        return;
                    }
                    // Empties the list in place and leaves the key, so the provider still appears
                    // in getProviders.
                    providerEventLogsMap.get(provider).clear();
                    isDirty = true;
                }
            }
        });
    }
}
