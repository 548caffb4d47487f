package com.brilano.tortanix;

import com.velsavan.core.LogTool;

/** The shell's log call, onto the SDK's one logger. */
public class ZenLog {
    public static void print(String tag, String message) {
        LogTool.i(tag, message);
    }
}
