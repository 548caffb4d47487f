package net.brilano.backgroundservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;

import net.brilano.AlarmHelper;
import net.brilano.AlarmReceiver;
import net.brilano.GameStart;
import net.brilano.ZNativeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import stubserver.NotifyRoutes;
import stubserver.StubServer;

/** The background service fetches the push server's notification list and schedules it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    static {
        StubServer.shared();
    }

    /** The address the game names for its push server; the server setting points it at the stub. */
    private static final String PUSH_SERVER = "https://push.solitaire.example/push/notifications";

    /** notifyTimeStamp of a moment seconds from now: the device's local wall time, in seconds. */
    private static long localSecondsFromNow(int seconds) {
        long now = System.currentTimeMillis();
        return (now + TimeZone.getDefault().getOffset(now)) / 1000 + seconds;
    }

    /** The scheduled server notifications, the soonest first. */
    private static List<ScheduledAlarm> serverNotifications() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().stream()
                .filter(alarm -> shadowOf(alarm.operation).getSavedIntent().getBooleanExtra(AlarmReceiver.SERVER_NOTIFY, false))
                .sorted(Comparator.comparingLong(alarm -> alarm.triggerAtTime))
                .collect(Collectors.toList());
    }

    /** Minutes from now of each scheduled server notification. */
    private static List<Long> minutesFromNow() {
        long now = System.currentTimeMillis();
        return serverNotifications().stream().map(alarm -> Math.round((alarm.triggerAtTime - now) / 60_000.0)).collect(Collectors.toList());
    }

    /** The host starts the service the app asked for, as the manifest declares it. */
    private static void runStartedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveService(started, 0).serviceInfo.name);
        Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void serviceFetchesTheListAndSchedulesItsNotifications() {
        GameStart.launch(null);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        NotifyRoutes.setPushFailing(false);
        NotifyRoutes.setNotifications(packageName, "["
                + "{\"notifyTimeStamp\":" + localSecondsFromNow(3600) + ",\"title\":\"Weekend event\",\"text\":\"Play now\",\"image\":\"\"},"
                + "{\"notifyTimeStamp\":" + localSecondsFromNow(-3600) + ",\"title\":\"Gone\",\"text\":\"past\",\"image\":\"\"},"
                + "{\"notifyTimeStamp\":" + localSecondsFromNow(7200) + ",\"title\":\"Daily gift\",\"text\":\"Collect it\",\"image\":\"\"}]");

        ZNativeUtil.backgroundServiceInit(PUSH_SERVER, "player-17");
        runStartedService();

        GameStart.waitFor("server notifications", () -> serverNotifications().size() == 2);
        assertEquals("[60, 120]", minutesFromNow().toString());  // the past one is left out
        Intent last = shadowOf(serverNotifications().get(1).operation).getSavedIntent();
        assertEquals("Daily gift", last.getStringExtra(AlarmReceiver.TITLE));
        List<JsonObject> requests = NotifyRoutes.getPushRequests();
        assertEquals("player-17", requests.get(requests.size() - 1).get("userId").getAsString());
    }

    @Test
    public void aFailingServerLeavesTheCachedListInUse() {
        GameStart.launch(null);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Application app = RuntimeEnvironment.getApplication();
        NotifyRoutes.setNotifications(app.getPackageName(),
                "[{\"notifyTimeStamp\":" + localSecondsFromNow(3600) + ",\"title\":\"Cached\",\"text\":\"t\",\"image\":\"\"}]");
        ZNativeUtil.backgroundServiceInit(PUSH_SERVER, "player-18");
        runStartedService();
        GameStart.waitFor("the first list", () -> serverNotifications().size() == 1);
        int asked = NotifyRoutes.getPushRequests().size();

        // within two hours the service schedules from its cache and does not ask the failing server
        NotifyRoutes.setPushFailing(true);
        new AlarmHelper(app).unScheduleNotification(2000);
        ZNativeUtil.backgroundServiceInit(PUSH_SERVER, "player-18");
        runStartedService();
        GameStart.waitFor("the cached list", () -> serverNotifications().size() == 1);
        assertEquals(asked, NotifyRoutes.getPushRequests().size());

        // an older cache: the server is asked, fails, and what the cache scheduled stays
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(BackgroundTaskController.LS_LAST_TIME, System.currentTimeMillis() - 3 * 3600_000L).commit();
        ZNativeUtil.backgroundServiceInit(PUSH_SERVER, "player-18");
        runStartedService();
        GameStart.waitFor("the failing request", () -> NotifyRoutes.getPushRequests().size() == asked + 1);
        // the answer reaches the task, which posts its end to the main looper before it is idle
        GameStart.waitFor("the failed answer handled", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[60]", minutesFromNow().toString());
    }
}
