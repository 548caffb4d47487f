package com.fyber.fairbid.mediation.abstr

import android.app.Activity
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.k
import com.fyber.fairbid.y8
import java.util.concurrent.ScheduledExecutorService

/**
 * Shows an ad that needs a foreground Activity. If none is available when show() is called, it
 * registers for foreground changes and shows on the first non-null activity, unless the display
 * times out first.
 */
abstract class ActivityRequiredCachedAd(
    val adDisplay: AdDisplay,
    val activityProvider: ActivityProvider,
    val executor: ScheduledExecutorService
) : CachedAd, k {

    private var showCallback: ((AdDisplay) -> Unit)? = null

    override fun onForegroundActivityChanged(
        activityProvider: ActivityProvider,
        foregroundActivity: Activity?
    ) {
        if (foregroundActivity != null) {
            // Unregister before showing so a later activity change cannot show the same ad a
            // second time.
            activityProvider.removeOnForegroundActivityChangedListener(this)

            // showCallback is invoked before the actual show
            showCallback?.invoke(adDisplay)
            // The wait that began in show() ends here, because an activity is now available.
            adDisplay.setWaitingForActivity(false)

            show(foregroundActivity)
        }
    }

    fun show(onActualShowPerformed: (AdDisplay) -> Unit): AdDisplay {
        // Kept on the instance so the callback also fires when the show is deferred until an
        // activity appears.
        showCallback = onActualShowPerformed
        return show()
    }

    override fun show(): AdDisplay {
        val activity = activityProvider.getForegroundActivity()
        if (activity != null) {
            // showCallback is invoked before the actual show
            showCallback?.invoke(adDisplay)
            show(activity)
        } else {
            adDisplay.setWaitingForActivity(true)
            // stop waiting for an activity once the display times out
            y8.a(adDisplay.displayEventStream, executor, EventStream.EventListener<DisplayResult> { displayResult ->
                onDisplayResult(this, displayResult)
            })
            // add the listener to show the ad as soon as an activity is available again
            activityProvider.addOnForegroundActivityChangedListener(this)
        }
        return adDisplay
    }

    abstract fun show(activity: Activity)

    companion object {
        @JvmStatic
        fun onDisplayResult(adToShow: ActivityRequiredCachedAd, it: DisplayResult) {
            // Only a TIMEOUT error removes the foreground listener. Other display results leave it
            // registered.
            if (it.error?.errorType == DisplayResult.ErrorType.TIMEOUT) {
                // Unregister ourselves after having been timed out.
                adToShow.activityProvider.removeOnForegroundActivityChangedListener(adToShow)
            }
        }
    }
}
