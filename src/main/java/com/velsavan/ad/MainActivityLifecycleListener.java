/*
 * Tracks the app's activities to keep a started-activity count and a foreground flag, and
 * remembers the most recently resumed activity. Pause and resume are forwarded to AdManager, and
 * resume and destroy are posted as messages on the default EventBus. When the launcher activity
 * resumes, the debug view is opened unless the debug activity is already showing. All of this
 * shared state lives in public fields that other code can read or change.
 */
package com.velsavan.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.velsavan.ad.message.ActivityDestroyedMessage;
import com.velsavan.ad.message.ActivityResumedMessage;
import com.velsavan.core.DebugAuthManager;
import com.velsavan.core.LogTool;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MainActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped; reaching zero is what
     * marks the app as backgrounded.
     */
    public int startedActivityCount = 0;
    public boolean appInForeground = true;
    /**
     * Volatile so other threads see the latest resumed activity.
     */
    public volatile Activity currentActivity = null;
    public String launcherActivityName = null;
    /**
     * True from the debug activity's resume until its stop; while true, resuming the launcher
     * activity does not reopen the debug view.
     */
    public boolean debugViewShown = false;
    public String debugActivityName = "com.velsavan.core.ui.ZenCoreDebugActivity";

    public final boolean hasStartedActivities() {
        return startedActivityCount > 0;
    }

    public Activity getCurrentActivity(){return currentActivity;}

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Looked up again for every created activity, overwriting any earlier value; it can become
        // null if the lookup fails.
        String name = this.findLauncherActivityName(activity);
        this.launcherActivityName = name;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        LogTool.d("tortanixLifecycle ->",""+activity+" : "+activity.getClass().getName() + " : onActivityDestroyed");

        // Identity check: destroying some other activity leaves the current one in place.
        if (currentActivity == activity){
            currentActivity = null;
        }

        EventBus.getDefault().post(new ActivityDestroyedMessage(activity));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        LogTool.d("tortanixLifecycle ->",""+activity+" : "+activity.getClass().getName() + " : onActivityPaused");
        AdManager.getInstance().onActivityPausedForAds(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LogTool.d("tortanixLifecycle ->",""+activity+" : "+activity.getClass().getName() + " : onActivityResumed");

        currentActivity = activity;

        // The message is posted before AdManager hears of the resume.
        EventBus.getDefault().post(new ActivityResumedMessage(activity));
        AdManager.getInstance().onActivityResumedForAds(activity);

        // Fallback for when the lookup at creation gave null or an empty name.
        if(launcherActivityName == null || launcherActivityName.isEmpty()) {
            launcherActivityName = findLauncherActivityName(activity);
        }

        // Example: launcher com.x.Main resumes while the flag is false, so showDebugView runs;
        // once the debug activity resumes the flag is true, and returning to Main shows nothing
        // until the debug activity stops.
        if (!debugViewShown
                && TextUtils.equals(activity.getClass().getName(), launcherActivityName)) {
            DebugAuthManager.Companion.showDebugView(activity);
        }

        if(debugActivityName.equals(activity.getClass().getName()))
            debugViewShown = true;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        LogTool.d("tortanixLifecycle ->",""+activity+" : "+activity.getClass().getName() + " : onActivityStarted");

        startedActivityCount++;
        if(!appInForeground){
            appInForeground = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        LogTool.d("tortanixLifecycle ->",""+activity+" : "+activity.getClass().getName() + " : onActivityStopped");

        // Example: two activities started, one stops, the count is 1 and the app stays in the
        // foreground; the second stops, the count is 0 and appInForeground becomes false.
        startedActivityCount--;
        if(!hasStartedActivities()){
            appInForeground = false;

            LogTool.d("tortanixLifecycle ->","App was in background.");
        }

        if(debugActivityName.equals(activity.getClass().getName())){
            debugViewShown = false;
        }
    }

    /**
     * Queries this package's MAIN activities with CATEGORY_INFO first, then falls back to
     * CATEGORY_LAUNCHER. Returns the class name of the first match, or null when nothing resolves
     * or any Throwable is caught.
     */
    public final String findLauncherActivityName(Context context) {
        String launcherActivityName = null;
        try {
            String packName = context.getPackageName();
            PackageManager mPm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_INFO);
            intent.setPackage(packName);
            List<ResolveInfo> resInfo = mPm.queryIntentActivities(intent, 0);
            if (resInfo == null || resInfo.size() <= 0) {
                // The info category is dropped so the retry matches only launcher entries.
                intent.removeCategory(Intent.CATEGORY_INFO);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setPackage(packName);
                resInfo = mPm.queryIntentActivities(intent, 0);
            }

            if (resInfo != null && resInfo.size() > 0) {
                // When several activities match, only the first result is used.
                ResolveInfo ri = resInfo.get(0);
                launcherActivityName = ri.activityInfo.name;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return launcherActivityName;
    }
}
