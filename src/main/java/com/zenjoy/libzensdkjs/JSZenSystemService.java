package com.zenjoy.libzensdkjs;

import android.app.Activity;

import com.velsavan.core.LogTool;

/** The Zen SDK's system service for the game's scripts, set up with the game activity. */
public class JSZenSystemService {
    private static Activity sActivity;

    public static void init(Activity activity) {
        sActivity = activity;
        LogTool.i("JSZenSystemService", "init with " + activity);
    }
}
