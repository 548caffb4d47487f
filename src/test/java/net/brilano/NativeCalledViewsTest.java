/*
 * Robolectric tests that drive three views the native game code opens: the image picker, the
 * cross-promotion popup and the floating notification window. Each test enters through the view's
 * public entry point and then plays the host's part, such as a picked-image result or a button
 * click. Each test launches its own game activity with GameStart.launch. Outcomes are read from
 * Robolectric shadows: the activity's started intents, the application's latest popup, the window
 * manager's added views, and the calls recorded by the picker and promotion-view shadow classes.
 */
package net.brilano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilano.crosspromotion.ShadowZenCrossPromotionMainGameView;
import com.brilano.crosspromotion.ZenCrossPromotionGameInfo;
import com.brilano.crosspromotion.ZenCrossPromotionMainGameView;
import com.brilano.tortanix.ShadowZenImagePicker;
import com.brilano.tortanix.ZenImagePicker;
import com.brilano.tortanix.ZenUtils;
import com.spacegame.solitaire.landscape.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubserver.StubServer;

/** The views only the game's C++ calls, run from their public entry as the host calls them. */
@RunWith(RobolectricTestRunner.class)
public class NativeCalledViewsTest {
    static {
        // Calls the shared stub server while the class loads, so it is in place before any test
        // launches the game.
        StubServer.shared();
    }

    /**
     * A blank 40 by 30 ARGB bitmap compressed at quality 100 gives a non-empty PNG that decodes to
     * a bitmap. The try-with-resources closes the stream, so the bytes are on disk before the file
     * is read.
     */
    private static void writeImage(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void imagePickerSavesThePickedImageAndReportsIt() throws Exception {
        SolitaireJS game = GameStart.launch(null);
        // The source image lives in the cache directory and the target in the files directory, so
        // the saved file can only come from the picker writing it.
        File picked = new File(game.getCacheDir(), "picked.png");
        writeImage(picked);
        File saved = new File(game.getFilesDir(), "avatar.jpg");

        // show takes the activity and the path to write to, and starts a pick activity for a
        // result.
        ZenImagePicker.getInstance().show(game, saved.getPath());
        // Popping the started intent gives receiveResult the exact intent, and so the request
        // code, it must answer.
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // the photo app answers with the picked file
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Runs the work posted to the main looper so the save and its report finish before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // The shadow records each report the picker makes, so exactly one successful report is
        // expected.
        assertEquals("[0|success]", ShadowZenImagePicker.saved.toString());
        // A non-empty file shows the picked image was really written to the requested path.
        assertTrue(saved.length() > 0);
    }

    @Test
    public void crossPromotionViewShowsTheGameAndReportsItsClose() throws Exception {
        SolitaireJS game = GameStart.launch(null);
        ZenCrossPromotionGameInfo info = new ZenCrossPromotionGameInfo(7, "Spider Solitaire", "Two suits, one goal",
                "https://cdn.example.test/spider.png", "https://cdn.example.test/spider_land.png", "market://details?id=spider");
        // Places an image at the path ZenUtils builds from the MD5 of the image URL, so the view
        // has a file to load from. The bitmap check below depends on it.
        writeImage(new File(ZenUtils.getFilePath(game, ZenUtils.getMd5(info.getImage()))));

        // Constructing the view is enough to show it; the instance is dropped, and the popup is
        // read back from the application's shadow.
        new ZenCrossPromotionMainGameView(game, false, info, "", "", "Install", "More games");
        PopupWindow popup = shadowOf(game.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View view = popup.getContentView();
        assertEquals("Spider Solitaire", ((TextView) view.findViewById(R.id.cp_main_game_name_text)).getText().toString());
        assertEquals("Two suits, one goal", ((TextView) view.findViewById(R.id.cp_main_game_description_text)).getText().toString());
        // A non-null bitmap on the main image confirms the file written above was loaded into the
        // view.
        assertNotNull(((BitmapDrawable) ((ImageView) view.findViewById(R.id.cp_main_game_main_image)).getDrawable()).getBitmap());
        assertEquals("Install", ((TextView) view.findViewById(R.id.cp_main_game_hasntmg_download_button_text)).getText().toString());

        // The close button reports the game's id (7 here) through the recorded calls, then
        // dismisses the popup.
        view.findViewById(R.id.cp_main_game_close_button).performClick();
        assertEquals("[informCrossPromotionMainGameClosed|7]", ShadowZenCrossPromotionMainGameView.calls.toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void floatWindowShowsTheNotificationAndPlayOpensTheGameWithIt() throws Exception {
        SolitaireJS game = GameStart.launch(null);
        // Arguments are title, body, a JSON extra and a notification time; the extra's stage is
        // checked after the play click.
        MyWindowManager.createSmallWindow(game, "Daily deal", "A new deal waits", "{\"image\":\"push_level\",\"stage\":4}", "2026-12-15 10:00:00");
        assertTrue(MyWindowManager.isWindowShowing());
        // The floating window is added through the WindowManager, not the activity content, so it
        // is found among the shadow window manager's views, the last one added.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews();
        FloatWindowSmallView window = (FloatWindowSmallView) windows.get(windows.size() - 1);
        assertEquals("Daily deal", ((TextView) window.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A new deal waits", ((TextView) window.findViewById(R.id.content_text)).getText().toString());

        // Play starts SolitaireJS with the extra JSON carrying the original stage plus the
        // notification time, and closes the window.
        window.findViewById(R.id.content_play_button).performClick();
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(SolitaireJS.class.getName(), opened.getComponent().getClassName());
        JSONObject payload = new JSONObject(opened.getStringExtra("extra_strJson"));
        assertEquals(4, payload.getInt("stage"));
        assertEquals("2026-12-15 10:00:00", payload.getString("notificationTime"));
        assertFalse(MyWindowManager.isWindowShowing());
    }
}
