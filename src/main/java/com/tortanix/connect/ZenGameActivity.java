/*
 * Main game activity built on ZenCocos2dxActivity. It hands lifecycle events to ZenApp.INSTANCE,
 * always after the superclass has processed them: initialization after onCreate, new intents, and
 * activity results. Every touch event passes through a touch-detection utility before normal
 * dispatch.
 */
package com.tortanix.connect;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.brilano.tortanix.ZenCocos2dxActivity;

public class ZenGameActivity extends ZenCocos2dxActivity
{
    private static final String TAG = "ZenGameActivity";
    private boolean isFirstLaunch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, so the activity is fully set up when ZenApp initializes
        // against it.
        ZenApp.INSTANCE.initOnMainActivityCreated(this);
        isFirstLaunch = true;
        LogTool.d(TAG, "ZenGameActivity.onCreate, ZenApp.INSTANCE.initOnMainActivityCreated." + this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        ZenApp.INSTANCE.onNewIntent(this, intent);
        LogTool.d(TAG, "ZenGameActivity.onNewIntent, ZenApp.INSTANCE.onNewIntent." + this);
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // ZenApp gets the same request code, result code and intent after the superclass has
        // processed them.
        ZenApp.INSTANCE.onActivityResult(requestCode, resultCode, data);
        LogTool.d(TAG, "ZenGameActivity.onActivityResult, ZenApp.INSTANCE.onActivityResult." + this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Add Safedk touch detection
        DetectTouchUtils.activityOnTouch("org.coco2dx", ev);
        // The detection call's outcome does not affect dispatch, so every event still reaches the
        // normal view handling.
        return super.dispatchTouchEvent(ev);
    }

}
