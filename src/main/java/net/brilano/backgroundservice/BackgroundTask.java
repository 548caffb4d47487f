/*
 * Static entry points that a host app uses to configure and start the background service and to
 * schedule server-driven notifications. `init` saves the server and user id into `PreferencesUtil`
 * and starts `BackgroundService`. That service later fetches the config and calls
 * `DoScheduleNotification`, which replaces the whole server notification group with the future
 * entries from the JSON array. `pendingStartService` arms a one-shot restart alarm that shares its
 * `PendingIntent` identity with the service's repeating alarm.
 */
package net.brilano.backgroundservice;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import net.brilano.AlarmHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundTask {
    /**
     * Static and shared by both `init` overloads. It stays null until the four-argument `init` has
     * set it.
     */
    public static Class lockActivityClass;
    public static boolean isGameForground = false;
    public static void setGameForground(boolean isForground) {
        isGameForground = isForground;
    }

    public static void init(Context context, String server, String userId) {
        // Reuses whatever activity class was stored by an earlier call, which may be null.
        init(context, lockActivityClass, server, userId);
    }

    public static void init(Context context, Class activityClass, String server, String userId) {
        PreferencesUtil.getInstance(context).setServer(server);
        PreferencesUtil.getInstance(context).setUserId(userId);
        lockActivityClass = activityClass;
        Intent intent = new Intent(context, BackgroundService.class);
        // Starting the service triggers its `onCreate`, which reads the server and user id stored
        // just above.
        context.startService(intent);
    }
    public static void initAd(Context context, String gameId) {
    }

    public static void startSetting(Activity activity) {
    }

    public static void setClientSettingNotifyEnabled(Context context, boolean enabled) {
        try {
            PreferencesUtil.getInstance(context).setClientSettingNotifyEnabled(enabled);
        } catch (Exception e) {
            Log.v(BackgroundService.TAG, "setClientSettingNotifyEnabled Error");
        }
    }

    public static void DoScheduleNotification(Context context, String strJson) {

        //unschedule
        AlarmHelper alarmHelper = new AlarmHelper(context);
        // Every notification scheduled below uses this same group code, so each call fully
        // replaces the previous server-driven set.
        alarmHelper.unScheduleNotification(alarmHelper.SERVER_REQUEST_CODE_BASE);

        try {
            JSONArray jLocalPushs = new JSONArray(strJson);
            // The id is incremented before each use, so the first scheduled entry gets id 2. Only
            // future entries consume ids.
            int id = 1 ;
            for (int i=0; i < jLocalPushs.length() ; i++){
                JSONObject jLocalPush = jLocalPushs.getJSONObject(i);

                //compare current time , scheduled time is bigger than current time
                int iScheduledTime = jLocalPush.getInt("notifyTimeStamp");
                String title = jLocalPush.getString("title");
                String text = jLocalPush.getString("text");
                String icon = jLocalPush.getString("image");


                int curTimeStamp = (int)(new Date().getTime() / 1000);
                // `getTimezoneOffset` returns minutes, positive west of UTC. In UTC+8 it is -480,
                // so 28,800 seconds are subtracted. The timestamp is thus treated as local
                // wall-clock time encoded as if it were UTC. A value of 1,000 seconds past "now in
                // UTC" yields a delay of 1,000 - 28,800, which is negative, so that entry is
                // skipped.
                int iDelayTime = (iScheduledTime+new Date().getTimezoneOffset()*60) - curTimeStamp;
                Log.e("server notify", "server notify strjson: "+jLocalPush.toString()+", delayTime : "+iDelayTime);
                if(iDelayTime > 0){
                    //add to schedule
                    long repeatIntervalMs = 0;

                    // Time for alarm
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.SECOND, iDelayTime);
                    id++;

                    // same group that is unscheduled above
                    alarmHelper.scheduleNotification(id, 0, title, text, icon, jLocalPush.toString(), calendar, repeatIntervalMs, alarmHelper.SERVER_REQUEST_CODE_BASE, "");

                }

            }
        }catch(Exception e){
            // Any missing key or malformed entry ends the loop here. Entries scheduled before the
            // failure stay scheduled.
            Log.e("scheduleNotification", "parse json error!");
        }
    }



    public static void pendingStartService(Activity activity, long time) {
        try {
            Intent intent = new Intent(activity.getApplicationContext(), BackgroundService.class);
            intent.setPackage(activity.getPackageName());
            // Request code 1 plus the same explicit intent makes this `PendingIntent` match the
            // one in `BackgroundService`. The `cancel` below therefore also clears that service's
            // 3-second repeating alarm.
            PendingIntent pendingIntent = PendingIntent.getService(activity.getApplicationContext(), 1, intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_ONE_SHOT);
            AlarmManager am = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+time, pendingIntent);
            Log.v("lockscreen","pendingStartService OK");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
