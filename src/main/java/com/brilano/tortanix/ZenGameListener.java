package com.brilano.tortanix;

import android.widget.FrameLayout;

/** What the game activity gives the TortaNix hub (SolitaireJS implements it). */
public interface ZenGameListener {
    FrameLayout getFrameLayout();

    String getAdjustId();

    void runOnJavaThread(Runnable runnable);

    void beforeProcessTerminate();
}
