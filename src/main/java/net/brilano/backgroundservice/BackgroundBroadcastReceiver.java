package net.brilano.backgroundservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The background service's screen-on receiver: when the lock screen is enabled and its server
 * config allows it, and the game is not in front, it opens the lock-screen activity given to
 * BackgroundTask.init.
 */
public class BackgroundBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(BackgroundService.TAG, "receive " + intent.getAction());
        PreferencesUtil prefs = PreferencesUtil.getInstance(context);
        if (BackgroundTask.lockActivityClass != null && !BackgroundTask.isGameForground
                && prefs.getLockScreenEnabled() && prefs.isLockScreenConfigValid()) {
            context.startActivity(new Intent(context, BackgroundTask.lockActivityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
