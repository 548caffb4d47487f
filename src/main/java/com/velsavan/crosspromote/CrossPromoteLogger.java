package com.velsavan.crosspromote;

import com.velsavan.core.LogTool;

/**
 * The cross-promotion module's log lines, through the SDK's one logger.
 */
public class CrossPromoteLogger {
    public static void log(String tag, String message) {
        LogTool.i(tag, message);
    }

    public static void logError(String tag, String message) {
        LogTool.e(tag, message);
    }
}
