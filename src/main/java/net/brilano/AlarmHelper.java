package net.brilano;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Schedules and cancels the alarm broadcasts that AlarmReceiver turns into local notifications.
 */
public class AlarmHelper {

    private static final String TAG = "LocalNotification";
    /**
     * The base is added to the push id to form the PendingIntent request code, so push id 5 gives
     * 1005 for a client alarm and 2005 for a server alarm; the ranges stay apart only while push
     * ids are below 1000.
     */
    public final int CLIENT_REQUEST_CODE_BASE = 1000;
    public final int SERVER_REQUEST_CODE_BASE = 2000;
    /**
     * unScheduleNotification cancels the offsets from BEGIN through END inclusive, added to its id
     * argument.
     */
    private final int NOTIFICATION_ID_BEGIN = 1;
    private final int NOTIFICATION_ID_END = 80;
    private Context ctx;

    public AlarmHelper(Context ctx) {
        this.ctx = ctx;
    }

    public boolean cancelAlarm(String id) {

        Intent intent = new Intent(ctx, AlarmReceiver.class);
        // id is the request code of the alarm (push id plus base); for cancel to find it, request
        // code and action must match the PendingIntent that scheduleNotification made.
        intent.setAction(AlarmReceiver.ALARM_ACTION);

        PendingIntent sender;

        sender = PendingIntent.getBroadcast(ctx, Integer.parseInt(id), intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = getAlarmManager();
        try {
            am.cancel(sender);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Every key in the preferences is treated as an alarm id; the result is always true, even if
     * single cancels fail.
     */
    public boolean cancelAll(SharedPreferences sp) {
        Map<String, ?> allEntries = sp.getAll();
        for (String key : allEntries.keySet()) {
            String msg = "Canceling notification with id: " + key + " result: "
                    + Boolean.valueOf(cancelAlarm(key)).toString();
            Log.d("alarmhelper", msg);
        }
        return true;
    }

    private AlarmManager getAlarmManager() {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return am;
    }

    /**
     * Set the alarm for a Notification.
     *
     * @param cal             time of the first alarm
     * @param repeatIntervalMs repeat interval in milliseconds; 0 sets a single exact alarm
     * @param requestCodeBase added to the push id to form the request code;
     *                        SERVER_REQUEST_CODE_BASE marks a server notification
     */
    public void scheduleNotification(int pushId, int cfgId, String title, String ticker, String image, String strJson, Calendar cal, long repeatIntervalMs,
                                     int requestCodeBase, String biContent) {
        if (ctx == null) {
            Log.i(TAG, "scheduleNotification end, context is null.");
            return;
        }
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // From Android 12, exact alarms need the app to be granted permission; without it a
        // single exact alarm is not scheduled and the call returns silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (repeatIntervalMs == 0 && !am.canScheduleExactAlarms()) {
                return;
            }
        }

        long startTimeMillis = cal.getTimeInMillis();
        Intent alarmIntent = new Intent(this.ctx, AlarmReceiver.class);
        // Hour and minute sent to the receiver come from the scheduled time, not from when the
        // alarm fires.
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        alarmIntent.setAction(AlarmReceiver.ALARM_ACTION);
        alarmIntent.putExtra(AlarmReceiver.TITLE, title);
        alarmIntent.putExtra(AlarmReceiver.TICKER_TEXT, ticker);
        alarmIntent.putExtra(AlarmReceiver.ALARM_IMAGE, image);
        alarmIntent.putExtra(AlarmReceiver.NOTIFICATION_ID, String.valueOf(pushId));
        alarmIntent.putExtra(AlarmReceiver.HOUR_OF_DAY, hour);
        alarmIntent.putExtra(AlarmReceiver.MINUTE, minute);
        alarmIntent.putExtra(AlarmReceiver.STRJSON, strJson);
        // Only the server base marks a notification as server-sent; any other base counts as a
        // client notification.
        alarmIntent.putExtra(AlarmReceiver.SERVER_NOTIFY, requestCodeBase == SERVER_REQUEST_CODE_BASE);
        alarmIntent.putExtra(AlarmReceiver.ALARM_BI_CONTENT, biContent);
        alarmIntent.putExtra(AlarmReceiver.NOTIFICATION_CFG_ID, String.valueOf(cfgId));

        int requestCode = pushId + requestCodeBase;
        // FLAG_UPDATE_CURRENT makes a second schedule with the same request code replace the
        // extras of the existing alarm instead of adding another.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;

        // Android 12 and later require every PendingIntent to declare its mutability.
        flag = flag | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.ctx, requestCode, alarmIntent, flag);

        // repeatIntervalMs 0 means one exact alarm that may fire during Doze; any other value
        // repeats inexactly every repeatIntervalMs ms, and the system may batch it.
        if (repeatIntervalMs == 0) {
            android.util.Log.i(TAG, "pc77 setExactAndAllowWhileIdle. " + startTimeMillis);

            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTimeMillis, pendingIntent);

        } else {
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTimeMillis, repeatIntervalMs, pendingIntent);
        }
        android.util.Log.i(TAG, "scheduleNotification end. at:  " + new Date(startTimeMillis).toString() + " " + strJson + " requestCodeBase " + requestCodeBase);
    }

    public void unScheduleNotification(int id) {
        android.util.Log.i(TAG, "unScheduleNotification start");
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Removes every notification the app is showing, not only those for this id.
            notificationManager.cancelAll();
        } catch (Exception e) {
            android.util.Log.e(TAG, "NotificationManager cancel all with error: " + e.getMessage());
        }
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        // Extras are ignored when matching PendingIntents, so component, action and request code
        // are enough to find the scheduled alarms.
        intent.setAction(AlarmReceiver.ALARM_ACTION);

        // Runs i = 1..80 inclusive; with id 1000 this covers request codes 1001 through 1080.
        for (int i = NOTIFICATION_ID_BEGIN; i < (NOTIFICATION_ID_END + 1); i++) {
            int requestCode = id + i;
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            flag = flag | PendingIntent.FLAG_IMMUTABLE;

            PendingIntent sender = PendingIntent.getBroadcast(ctx, requestCode, intent, flag);
            if (sender != null) {
                try {
                    am.cancel(sender);
                } catch (Exception e) {
                    android.util.Log.e(TAG, "AlarmManager cancel with error: " + e.getMessage());
                }
            }
        }
        android.util.Log.i(TAG, "unScheduleNotification end.");
    }
}
