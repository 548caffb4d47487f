/*
 * Keeps at most one floating panel in static fields. createSmallWindow removes any panel already
 * shown, builds a new FloatWindowSmallView and adds it over other apps; removeSmallWindow takes it
 * down. The layout params are created once and shared with each new panel, so a position dragged
 * on one panel carries over to the next. isWindowShowing reports only whether a panel reference is
 * held.
 */
package net.brilano;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.spacegame.solitaire.landscape.R;

public class MyWindowManager {

    /**
     * smallwindow instance
     */
    private static FloatWindowSmallView smallWindow;

    /**Settings*/
    private static WindowManager.LayoutParams smallWindowParams;

    /**
     * Used to update the position of small window
     */
    private static WindowManager mWindowManager;

    /**
     * Used to get current Activity
     */
    private static ActivityManager mActivityManager;

    private static AnimationDrawable anim;

    /**
     * show smallwindow if window is hide
     */
    public static void createSmallWindow(Context context, String title, String content, String strJson, String strNotificationTime) {

        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        // removeSmallWindow clears smallWindow in its finally block, so the null check below
        // always passes and each call replaces the panel.
        removeSmallWindow(context);
        if (smallWindow == null) {
            smallWindow = new FloatWindowSmallView(context, title, content, strJson, strNotificationTime);
            // Built only on the first call, so the first screen width and viewHeight are kept even
            // if the display or layout later changes.
            if (smallWindowParams == null) {
                smallWindowParams = new WindowManager.LayoutParams();
                // align to the right side
                smallWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                smallWindowParams.format = PixelFormat.RGBA_8888;
                // The panel never takes key focus, and touches outside it pass to the windows
                // behind.
                smallWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                smallWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                smallWindowParams.width = screenWidth;
                // Read after the constructor above has set viewHeight, so this order must be kept.
                smallWindowParams.height = FloatWindowSmallView.viewHeight;
                smallWindowParams.x = screenWidth ;
                smallWindowParams.y = 0;
            }

            smallWindow.setParams(smallWindowParams);
            // Adding a TYPE_APPLICATION_OVERLAY window needs the draw-over-other-apps permission;
            // without it this call throws.
            windowManager.addView(smallWindow, smallWindowParams);

        }
    }

    /**
     * hide the window if window is on show
     */
    public static void removeSmallWindow(Context context) {
        // Any exception from removeView, such as one for a view no longer attached, is swallowed;
        // finally clears the reference either way, so isWindowShowing then reports false.
        try {
            if (smallWindow != null) {
                WindowManager windowManager = getWindowManager(context);
                windowManager.removeView(smallWindow);
                smallWindow = null;
            }
        } catch (Exception e) {

        } finally {
            smallWindow = null;
        }

    }

    public static void updateTextView(Context context)
    {
        // Overwrites the content text of the shown panel with a fixed string; does nothing when no
        // panel is held.
        if(smallWindow!=null)
        {
            TextView txt_content =(TextView)smallWindow.findViewById(R.id.content_text);
            txt_content.setText("This is a window");
        }
    }
    /**
     * If window is on show
     */
    public static boolean isWindowShowing() {
        return smallWindow != null ;
    }


    /**
     * get WindowManager
     * @param context
     * @return WindowManager
     */
    private static WindowManager getWindowManager(Context context) {
        // Caches the WindowManager from the first context passed in and returns it for every later
        // context.
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }
    /**
     * get ActivityManager
     * @param context
     * @return ActivityManager
     */
    private static ActivityManager getActivityManager(Context context) {
        if (mActivityManager == null) {
            mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return mActivityManager;
    }

}
