package com.brilano.social;

import android.app.Activity;

/** A social network's SDK as the game activity sets it up (TortaNix.AddSocialManagers keeps them). */
public interface ZenSocialSDKAdapter {
    /** config: the adapter's own config class, e.g. ZenSocialSDKAdapterConfigFacebook. */
    void init(Object config, Activity activity);
}
