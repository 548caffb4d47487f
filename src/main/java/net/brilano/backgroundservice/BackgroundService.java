/*
 * Keeps a background service running that periodically loads a notification config and turns it
 * into scheduled local notifications. When the service is created, a timer starts an
 * `InitLockScreenTask` at once and then every two hours. The task fetches the config through
 * `BackgroundTaskController` on a thread-pool thread. Back on the main thread, if the result is
 * non-blank, it registers a screen-on receiver, arms a repeating alarm that restarts this service,
 * and passes the JSON to `BackgroundTask.DoScheduleNotification`. `onDestroy` stops the timer and
 * unregisters the receiver.
 */
package net.brilano.backgroundservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundService extends Service {
    public static final String TAG = "backgroundService";
    private BackgroundBroadcastReceiver eventReceiver = new BackgroundBroadcastReceiver();
    /**
     * Each service instance owns its own timer. Once `onDestroy` cancels it, it cannot be
     * scheduled again, so a recreated service starts a fresh one in `onCreate`.
     */
    Timer timer = new Timer();
    public static final int GRAY_SERVICE_ID = 1001;

    public void registerApplicationReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        getApplicationContext().registerReceiver(eventReceiver,intentFilter);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG,"JS: service on onDestroy");
        timer.cancel();
        try {
            // `unregisterReceiver` throws `IllegalArgumentException` if the receiver was never
            // registered. That happens when no non-blank config ever arrived, so the exception is
            // swallowed to let `super.onDestroy()` still run.
            getApplicationContext().unregisterReceiver(eventReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        Log.v(TAG,"JS: service on create");
        // The first delay is 0 and the period is 2*60*60*1000 = 7,200,000 ms (two hours). Each
        // tick only launches the async task, so the timer thread never blocks on the network.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new InitLockScreenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        },0,2*60*60*1000);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG,"InitLockScreenTask.onStartCommand");
        // Delegates to the base implementation with the flags value fixed at 1 instead of the ones
        // passed in.
        return super.onStartCommand(intent, 1, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    private class InitLockScreenTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            Log.v(TAG,"InitLockScreenTask doInBackground");
            BackgroundTaskController controller = new BackgroundTaskController(getApplicationContext());
            String strJson = controller.getServerStrJson();
            return strJson;
        }

        @Override
        protected void onPostExecute(String strJson) {
            // A null or blank result means neither the cache nor the server produced a config, so
            // nothing is registered or scheduled.
            if (strJson != null && !(strJson.trim().equals(""))) {
                Log.v(TAG,"InitLockScreenTask onPostExecute "+strJson);
                registerApplicationReceiver();
                Intent intent = new Intent(getApplicationContext(), BackgroundService.class);
                intent.setPackage(getPackageName());
                PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // The `PendingIntent` uses the same target and request code 1 as
                // `BackgroundTask.pendingStartService`. Cancelling first removes any alarm either
                // method set before the new one is armed.
                alarmManager.cancel(pendingIntent);
                // Fires 100 ms from now, then every 3,000 ms, on the elapsed-realtime clock. This
                // clock does not wake the device; each firing calls `startService` on this service
                // again.
                alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+100, 3*1000, pendingIntent);

                BackgroundTask.DoScheduleNotification(getApplicationContext(), strJson);
            }
            super.onPostExecute(strJson);
        }
    }

}
