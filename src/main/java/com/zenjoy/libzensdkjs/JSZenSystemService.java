package com.zenjoy.libzensdkjs;

import android.app.Activity;

import com.velsavan.core.LogTool;

/** The Zen SDK's system service for the game's scripts, set up with the game activity. */
public class JSZenSystemService {
    public static void init(Activity activity) {
        LogTool.i("JSZenSystemService", "init with " + activity);
    }
}
