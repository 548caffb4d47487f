package com.velsavan.tracking.provider.adjust

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.adjust.sdk.Adjust

/**
 * Reports the app's activity resumes and pauses to Adjust; a resume before Adjust is initialized
 * is remembered, so that doInitAdjust makes up for it.
 */
class AdjustActivityLifecycleCallbacks(private val provider: TKProviderAdjust) : Application.ActivityLifecycleCallbacks {

    override fun onActivityResumed(activity: Activity) {
        if (provider.adjustInitialied) {
            Adjust.onResume()
        } else {
            provider.needOnResumeOnAdjustInitialized = true
        }
    }

    override fun onActivityPaused(activity: Activity) {
        if (provider.adjustInitialied) {
            Adjust.onPause()
        } else {
            provider.needOnResumeOnAdjustInitialized = false
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
