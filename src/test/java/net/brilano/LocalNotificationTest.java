/*
 * Drives the native notification code the game calls through ZNativeUtil, with Robolectric's alarm
 * and notification managers. The first test schedules a batch of two notifications, fires the
 * repeating one while the game is stopped, reads the RemoteViews it shows, and opens its tap
 * intent to bring the payload back to the game. The second test has the background service fetch a
 * list from the push stub and fires that alarm in three states: game in front, game behind with
 * the setting off, and game behind with it on. The third test checks that a new batch replaces the
 * old one, that cancelAlarm works, and that nothing is scheduled without exact-alarm permission.
 */
package net.brilano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.spacegame.solitaire.landscape.R;

import net.brilano.backgroundservice.BackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import stubserver.NotifyRoutes;
import stubserver.StubServer;

/** Local notifications scheduled by the game, posted by the alarm, their payload back to the game. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    static {
        StubServer.shared();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The scheduled server notification, or null. */
    private static ScheduledAlarm serverAlarm() {
        // Picks the alarm whose saved intent has SERVER_NOTIFY set to true; an intent without that
        // extra counts as false.
        return alarms().getScheduledAlarms().stream().filter(alarm -> shadowOf(alarm.operation).getSavedIntent()
                .getBooleanExtra(AlarmReceiver.SERVER_NOTIFY, false)).findFirst().orElse(null);
    }

    /** The alarm goes off: its broadcast reaches the manifest's receiver. */
    private static void fire(ScheduledAlarm alarm) throws Exception {
        // Sending the pending intent delivers its broadcast; idling the main looper lets the
        // receiver run.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shownText(Notification notification, int id) {
        Context context = RuntimeEnvironment.getApplication();
        // contentView is a RemoteViews; applying it inflates real views, so a text can be read by
        // view id.
        View view = notification.contentView.apply(context, new FrameLayout(context));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void scheduledNotificationIsPostedAndItsTapBringsThePayloadToTheGame() throws Exception {
        ActivityController<SolitaireJS> game = GameStart.open(new Intent(Intent.ACTION_MAIN));
        // Without exact-alarm permission nothing is scheduled, as the last test shows.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);  // the player allows exact alarms

        ZNativeUtil.beginScheduleNotification();
        // The third argument is a delay in seconds: 3600 s becomes a trigger about 3,600,000 ms
        // from now.
        ZNativeUtil.addNotification(1, 11, 3600, bytes("Daily deal"), bytes("A new deal waits"), bytes("push_level"), bytes("{\"stage\":12}"));
        // The trailing 86400 is a repeat interval in seconds, which becomes 86,400,000 ms.
        ZNativeUtil.addNotification(2, 12, 7200, bytes("Come back"), bytes("Your cards miss you"), bytes(""), bytes("{\"stage\":3}"), 86400);
        // The batch opened by beginScheduleNotification is applied here; the idle below runs the
        // main-looper work that sets the alarms.
        ZNativeUtil.endScheduleNotification();
        shadowOf(Looper.getMainLooper()).idle();

        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        long now = new Date().getTime();
        // A minute of tolerance covers the time between scheduling and the reading of now.
        assertTrue(Math.abs(scheduled.get(0).triggerAtTime - (now + 3_600_000)) < 60_000);
        // The first notification has no repeat, so its interval is 0.
        assertEquals(0, scheduled.get(0).interval);
        assertEquals(86_400_000, scheduled.get(1).interval);

        // the player leaves the game; the second alarm goes off (Robolectric's pending intents of
        // one action share their intent's extras, so the last one scheduled is the one to fire)
        game.pause().stop();
        fire(scheduled.get(1));
        // The posted notification uses id 2, the first argument of the second addNotification.
        Notification shown = shadowOf(notifications()).getNotification(2);
        assertEquals(R.drawable.notify_icon, shown.getSmallIcon().getResId());
        assertEquals("Come back", shownText(shown, R.id.tv_content_title));
        assertEquals("Your cards miss you", shownText(shown, R.id.tv_content_text));

        // the tap opens the launcher, which hands the payload on to the game
        GameStart.open(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals("{\"stage\":3}", ZNativeUtil.getLaunchNotification());

        // resuming the game took the shown notification and the game's alarms away
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void serverNotificationShowsOnlyBehindTheGameAndWhenThePlayerAllowsIt() throws Exception {
        ActivityController<SolitaireJS> game = GameStart.open(new Intent(Intent.ACTION_MAIN));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Context context = RuntimeEnvironment.getApplication();
        // Seconds since the epoch, plus 600 s, plus the default zone's offset converted from ms to
        // s; at UTC+2, for example, that adds another 7200.
        long at = System.currentTimeMillis() / 1000 + 600 + TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        // the push server's list, fetched by the background service the game starts
        NotifyRoutes.setNotifications(context.getPackageName(), "[{\"notifyTimeStamp\":" + at + ",\"title\":\"Tournament\",\"text\":\"Starts now\",\"image\":\"\"}]");
        ZNativeUtil.backgroundServiceInit("https://push.solitaire.example/push/notifications", "player-1");
        // Robolectric does not run started services by itself, so the test builds the started
        // service from its intent and runs create and startCommand.
        Robolectric.buildService(BackgroundService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        GameStart.waitFor("server notification", () -> serverAlarm() != null);
        ScheduledAlarm alarm = serverAlarm();

        ZNativeUtil.setClientSettingNotifyEnabled(true);
        // The setting is on, but the game is in front, so nothing is posted.
        fire(alarm);  // the game is in front
        assertEquals(0, shadowOf(notifications()).size());

        game.pause();
        ZNativeUtil.setClientSettingNotifyEnabled(false);
        // The game is behind it now, but the setting is off, so still nothing.
        fire(alarm);  // behind the game, but the player turned server notifications off
        assertEquals(0, shadowOf(notifications()).size());

        ZNativeUtil.setClientSettingNotifyEnabled(true);
        fire(alarm);
        // Only with the game behind and the setting on does the notification appear, under id 2.
        assertEquals("Tournament", shownText(shadowOf(notifications()).getNotification(2), R.id.tv_content_title));
    }

    @Test
    public void aNewBatchReplacesTheScheduledOneAndWithoutExactAlarmsNothingIsSet() {
        GameStart.launch(null);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ZNativeUtil.beginScheduleNotification();
        ZNativeUtil.addNotification(1, 1, 60, bytes("a"), bytes("a"), bytes(""), bytes("{}"));
        ZNativeUtil.addNotification(2, 2, 60, bytes("b"), bytes("b"), bytes(""), bytes("{}"));
        // The first batch sets two alarms, for ids 1 and 2.
        ZNativeUtil.endScheduleNotification();
        shadowOf(Looper.getMainLooper()).idle();
        ZNativeUtil.beginScheduleNotification();
        ZNativeUtil.addNotification(3, 3, 60, bytes("c"), bytes("c"), bytes(""), bytes("{}"));
        ZNativeUtil.endScheduleNotification();
        shadowOf(Looper.getMainLooper()).idle();
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // The second batch's single notification replaced both earlier alarms.
        assertEquals(1, scheduled.size());
        // NOTIFICATION_ID carries the push id as a string.
        assertEquals("3", shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra(AlarmReceiver.NOTIFICATION_ID));
        // one alarm cancelled by its request code (push id 3 plus the client base)
        assertTrue(new AlarmHelper(RuntimeEnvironment.getApplication()).cancelAlarm("1003"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ZNativeUtil.beginScheduleNotification();
        ZNativeUtil.addNotification(4, 4, 60, bytes("d"), bytes("d"), bytes(""), bytes("{}"));
        ZNativeUtil.endScheduleNotification();
        shadowOf(Looper.getMainLooper()).idle();
        // With exact alarms disallowed, the batch for id 4 sets no alarm.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
