/*
 * Acts as the game's Cocos2dx activity. It passes lifecycle events, new intents and activity
 * results on to the static hooks on TortaNix, after the engine base class has handled each one.
 * Every touch is reported to DetectTouchUtils before normal dispatch. Most callbacks wrap both
 * calls in a try block that prints and swallows exceptions, but onNewIntent does not.
 */
package com.brilano.tortanix;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.MotionEvent;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Forwards each lifecycle callback to TortaNix after the Cocos2dx base class has handled it.
 */
public class ZenCocos2dxActivity extends Cocos2dxActivity
{
	private static final String TAG = "ZenCocos2dxActivity";
	/**
	 * Last orientation seen by onConfigurationChanged; it starts undefined, so the first real
	 * orientation always differs and is stored.
	 */
	private int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;

	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        if (mLastOrientation != newConfig.orientation)
        {
        	mLastOrientation = newConfig.orientation;
        }
    }

    @Override
    protected void onStart()
    {
        Log.v(TAG, "activity onStart");
        // The base class runs first, so the engine has changed state before TortaNix sees the event.
        // An exception from either is logged and swallowed, and a throw from super skips the
        // TortaNix call.
        try
        {
        	super.onStart();
        	TortaNix.onStart();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }

    @Override
    protected void onStop()
    {
        Log.v(TAG, "activity onStop");
        try
        {
        	super.onStop();
        	TortaNix.onStop();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
    }

    @Override
    protected void onResume()
    {
        Log.v(TAG, "activity onResume");
        try
        {
        	super.onResume();
        	TortaNix.onResume();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
    }

    @Override
    public void onPause() {
        Log.v(TAG, "activity onPause");
        try {
            super.onPause();
            TortaNix.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy()
    {
        Log.v(TAG, "activity onDestroy");
        try
        {
        	super.onDestroy();
        	TortaNix.onDestory();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
    }
    
	/**
	 * Unlike the other callbacks, this one has no try block, so an exception from the base class
	 * or from TortaNix propagates to the caller.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		// The new intent is stored so that later getIntent calls return it instead of the intent
		// that first launched the activity.
		setIntent(intent);
		
		TortaNix.onNewIntent(intent);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	Log.v(TAG, "activity onActivityResult");
    	
    	try
    	{
    		// Every request code is forwarded unchanged; this activity does no filtering of its
    		// own.
    		super.onActivityResult(requestCode, resultCode, data);
        	TortaNix.onActivityResult(requestCode, resultCode, data);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    }


	/**
	 * Each event is reported with a fixed tag string, and the dispatch result is whatever the base
	 * class returns.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		DetectTouchUtils.activityOnTouch("org.coco2dx", me);
		return super.dispatchTouchEvent(me);
	}
}
