package com.brilano.tortanix;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Small helpers of the shell's views: cache file names and full-screen popups. */
public class ZenUtils {
    /** Lower-case hex MD5 of the text, 32 characters; "" for null. */
    public static String getMd5(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    /** The app's private file of that name (downloaded images are cached there). */
    public static String getFilePath(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).getAbsolutePath();
    }

    /** Keeps the view full screen, as the game is, while it shows. */
    public static void setViewSystemUiVisibility(View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /** The back key closes the popup. */
    public static void setViewBackPressedSupport(final PopupWindow window) {
        View content = window.getContentView();
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        content.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    window.dismiss();
                    return true;
                }
                return false;
            }
        });
    }
}
