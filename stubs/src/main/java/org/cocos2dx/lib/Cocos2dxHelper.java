// Stand-in for the Cocos2d-x engine's helper. Ending the process is the host's part: the stand-in
// logs it and leaves the process (the JVM of a run or test) running. There is no GL thread: work
// queued for it runs on the main thread, in order.
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Cocos2dxHelper {
    public static void terminateProcess() {
        Log.i("Cocos2dxHelper", "terminateProcess: the host would end the process here");
    }

    public static void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
