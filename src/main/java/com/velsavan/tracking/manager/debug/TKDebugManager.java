/*
 * Holds one process-wide debug manager. The first initManager call creates the event-log recorder,
 * then runs load and scheduleSaveTask on it in that order; later calls return early, so this
 * happens once.
 */
package com.velsavan.tracking.manager.debug;

import android.content.Context;

/**
 * Debug-mode helpers of the tracking module: the log of tracked events per provider.
 */
public class TKDebugManager {
    private static final TKDebugManager instance = new TKDebugManager();

    private TKDebugEventLogRecorder eventLogRecorder;

    public static TKDebugManager getInstance() {
        return instance;
    }

    public synchronized void initManager(Context context) {
        if (eventLogRecorder != null) {
            return;
        }
        eventLogRecorder = new TKDebugEventLogRecorder(context);
        eventLogRecorder.load();
        eventLogRecorder.scheduleSaveTask();
    }

    /**
     * This returns null until initManager has run, and callers such as the Debug page check for
     * that.
     */
    public synchronized TKDebugEventLogRecorder getEventLogRecorder() {
        return eventLogRecorder;
    }
}
