/*
 * A Robolectric test that walks through ZNativeUtil's static calls against one launched game
 * activity. Device answers are compared with Settings, Build and package values, after shadows set
 * memory and notification state. Permissions are checked, granted or requested, and the grant is
 * fed back to check the script's reply. Haptics and keep-screen are read from the decor view and
 * window flags, crash info from Crashlytics. Email, rating and update calls are checked through
 * started intents, taken from the shared ShadowActivity queue in call order.
 */
package net.brilano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.WindowManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** ZNativeUtil's device, permission, haptics, keep-screen, crash-info, email, rate and update calls. */
@RunWith(RobolectricTestRunner.class)
public class ZNativeUtilTest {
    static {
        // Calls the shared stub server while the class loads, before the game is launched.
        StubServer.shared();
    }

    @Test
    public void utilitiesAnswerFromTheDeviceAndStartTheRightIntents() throws Exception {
        SolitaireJS game = GameStart.launch(null);
        ShadowActivity shadowGame = shadowOf(game);

        // device
        assertEquals(Settings.Secure.getString(game.getContentResolver(), Settings.Secure.ANDROID_ID), ZNativeUtil.getUUID());
        assertEquals("googleplay", ZNativeUtil.getDeployPlatform());
        assertEquals(Build.MODEL, ZNativeUtil.GetDeviceModel());
        assertEquals(Build.VERSION.SDK_INT, ZNativeUtil.getOsSDKIntVersion());
        assertEquals(game.getPackageName(), ZNativeUtil.getAppPackageName());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3,221,225,472 bytes; the expected totalMemory of 3072 shows the value is
        // reported in MiB (bytes / 1024 / 1024).
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3072, new JSONObject(ZNativeUtil.getDeviceInfo()).getInt("totalMemory"));
        // With notifications turned off in the shadow NotificationManager, the setting check must
        // report false.
        shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(ZNativeUtil.isNotificationSettingOn());

        // permissions: short names map to the platform's, an unknown name is refused
        assertFalse(ZNativeUtil.checkPermissionStatus("camera"));
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(ZNativeUtil.checkPermissionStatus("camera"));
        assertFalse(ZNativeUtil.checkPermissionStatus("no_such_permission"));
        // The short name "notification" becomes the platform's POST_NOTIFICATIONS in the request.
        ZNativeUtil.requestAndroidPermission("notification");
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowGame.getLastRequestedPermission().requestedPermissions[0]);
        // The test calls onRequestPermissionsResult itself in place of the system's answer; a
        // grant reaches the script as the string "true".
        game.onRequestPermissionsResult(0, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(GameStart.awaitScript("onAndroidNotificationAuthorization").contains("(\"true\")"));

        // haptics and keep-screen
        ZNativeUtil.hapticFeedback(1);
        assertEquals(HapticFeedbackConstants.CONTEXT_CLICK, shadowOf(game.getWindow().getDecorView()).lastHapticFeedbackPerformed());
        ZNativeUtil.setKeepScreenOn(true);
        // The window flag is only set after the main looper runs, so it is idled before the flag
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // crash info
        ZNativeUtil.setCrashlyticInfo("{\"level\":3,\"mode\":\"hard\"}", "player-7");
        // The JSON's keys become Crashlytics custom keys with string values, so the number 3 is
        // stored as "3".
        assertEquals("player-7", FirebaseCrashlytics.getInstance().getUserId());
        assertEquals("3", FirebaseCrashlytics.getInstance().getCustomKeys().get("level"));

        // email, rate, update
        ZNativeUtil.sendEmail("help@example.test", "Help", "It crashed");
        Intent mail = shadowGame.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject gets an Android suffix appended to the text given.
        assertEquals("Help(Android 1)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ZNativeUtil.rateApp();
        // rateApp's intent only starts once the main looper runs; it opens the market page for
        // this package.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + game.getPackageName(), shadowGame.getNextStartedActivity().getDataString());
        // goUpdate starts a view of the given URL with no looper step needed.
        ZNativeUtil.goUpdate("https://example.test/update");
        assertEquals("https://example.test/update", shadowGame.getNextStartedActivity().getDataString());
    }
}
