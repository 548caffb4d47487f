// Stand-in for the Cocos2d-x JS bridge: the game's JavaScript is not here, so evalString logs each
// script and keeps it, in order, for a run or a test to read (getScripts) and clear (clearScripts).
package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    private static final List<String> scripts = new ArrayList<>();

    public static synchronized void evalString(String script) {
        Log.i("Cocos2dxJavascriptJavaBridge", "evalString: " + script);
        scripts.add(script);
    }

    public static synchronized List<String> getScripts() {
        return new ArrayList<>(scripts);
    }

    public static synchronized void clearScripts() {
        scripts.clear();
    }
}
