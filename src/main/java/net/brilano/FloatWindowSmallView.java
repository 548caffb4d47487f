/*
 * Floating notification panel drawn over other apps. The constructor parses the JSON payload,
 * applies its optional language, stamps the notification time into it, and fills the title, text
 * and image. Dragging moves the window by rewriting the WindowManager.LayoutParams passed in
 * through setParams, so setParams must be called before the first move. A short tap on the panel
 * or the play button starts SolitaireJS with the stamped payload and asks MyWindowManager to
 * remove the window; the close button only removes it. The payload and the layout size are static
 * fields, so each new panel overwrites them.
 */
package net.brilano;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.safedk.android.utils.Logger;
import com.spacegame.solitaire.landscape.R;

import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatWindowSmallView extends LinearLayout {

    /**
     * record the width of smallWindow
     */
    public static int viewWidth;

    /**
     * record the height of smallWindow
     */
    public static int viewHeight;
    /**
     * Payload handed to SolitaireJS on launch; it is static, so the click handlers read the latest
     * panel's value at click time.
     */
    public static String strJson = "";

    /**
     * Cached status bar height in pixels; zero means not yet read, so a failed lookup is retried
     * on every call.
     */
    private static int statusBarHeight;

    /**
     * used to update the position of the window
     */
    private WindowManager windowManager;

    /**
     * Settings of windows
     */
    private WindowManager.LayoutParams mParams;
    private ImageView mImageView;

    /**
     * record the downposition of screen
     */
    private float xDownInScreen;


    /**
     * record the downposition of view
     */
    private float xInView;


    /**
     * record the downposition of screen
     */
    private float yDownInScreen;


    /**
     * record the downposition of view
     */
    private float yInView;


    /**
     * record the current position of screen
     */
    private float xInScreen;


    /**
     * record the current position of screen
     */
    private float yInScreen;

    /**
     * Changes the locale in the app's shared resource configuration, so every later resource
     * lookup in the process is affected, not just this view; an exception is logged and the old
     * locale stays.
     */
    public static void changeLocale(Context context, String languageCode)
    {
        try
        {
            Resources res = context.getResources();
            Configuration configuration = res.getConfiguration();
            configuration.locale = new Locale(languageCode);
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        catch (Exception e)
        {
            Log.e("Notification","ChangeLocale Exception" + e.getMessage());
        }
    }

    public FloatWindowSmallView(Context context, String title, String content, String strJsonParam, String strNotificationTime) {
        super(context);

        // keep obj context
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        strJson = strJsonParam;
        String strImageName = "";
        try {
            // Any JSONException aborts the rest of this block, including one from a missing
            // "image" key, since getString throws on absent keys. In that case there is no
            // language change and no notificationTime, strJson keeps the raw input, and the empty
            // image name selects the default drawable.
            JSONObject jsonRoot = new JSONObject(strJson);
            strImageName = jsonRoot.getString("image");
            // Applied before the layout is inflated below, so the inflated strings resolve in that
            // language.
            if(jsonRoot.has("language"))
            {
                changeLocale(context,jsonRoot.getString("language"));
            }

            // store the notification time in the payload
            jsonRoot.put("notificationTime",strNotificationTime);
            strJson = jsonRoot.toString();
        }
        catch (JSONException e) {
            Log.e("Notification","Float Window onCreate Exception: cant parse strJsonParam " + strJsonParam);
        }

        LayoutInflater.from(context).inflate(R.layout.small_window_port, this);
        View view = findViewById(R.id.float_window_port);

        // These are the root view's declared sizes in pixels, or a negative constant if the layout
        // uses MATCH_PARENT or WRAP_CONTENT; MyWindowManager reads viewHeight right after
        // construction.
        viewWidth = view.getLayoutParams().width;
        viewHeight = view.getLayoutParams().height;
        setTitleInfo(title);
        setContentInfo(content, strImageName);
        setButtonListener();
    }


    /**
     * Set Title Info
     */

    public void setTitleInfo(String title) {
        ImageView txt_icon = (ImageView)findViewById(R.id.title_icon);


        txt_icon.setImageResource(R.mipmap.ic_stat_name);

        TextView txt_title =(TextView)findViewById(R.id.title_text);
        txt_title.setText(title);
    }

    /**
     * Set contect info and update image
     */
    public void setContentInfo(String content, String strImageName) {
        TextView txt_content =(TextView)findViewById(R.id.content_text);
        txt_content.setText(content);
        mImageView = (ImageView)findViewById(R.id.content_anim_img);

        // Falls back to push_level both when no name is given and when no drawable has that name,
        // which getIdentifier reports as 0.
        if(strImageName.length()>0){
            int resId = getResourceId(strImageName);
            if(resId!=0){
                mImageView.setImageResource(resId);
            }else{
                mImageView.setImageResource(R.drawable.push_level);
            }
        }else{
            mImageView.setImageResource(R.drawable.push_level);
        }
    }

    //check if the image exists
    public  int getResourceId(String name) {
        Context context = getContext();
            Resources resources = getResources();
            return resources.getIdentifier(name, "drawable",
                    context.getPackageName());
    }


    //check if the image exists
    public static int getResId(String variableName, Class<?> c) {
        try {
            // Reads a static int field of c by reflection; any failure, such as a missing or
            // non-int field, returns -1 instead of throwing.
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Cuts a square whose side is the shorter edge. A 300x200 image gives x 50, y 0, side 200,
     * trimming equal strips left and right. A 200x300 image gives x 0, y 100, side 200, keeping
     * the bottom square. A null bitmap returns null.
     */
    public static Bitmap ImageCrop(Bitmap bitmap)
    {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth(); // 得到图片的宽，高
        int h = bitmap.getHeight();
        int nw;
        int nh;
        int retX;
        int retY;
        if (w > h) {
            nw = h;
            nh = h;
            retX = (w - h) / 2;
            retY = 0;
        } else {
            nw = w;
            nh = w;
            retX = 0;
            retY = h - w;
        }
        return Bitmap.createBitmap(bitmap, retX, retY, nw, nh, null, false);
    }


    /**
     * Rewrite onTouchEvent(), dragging changes position of window
     *
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every action, so this view keeps receiving the rest of the gesture
        // after ACTION_DOWN.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The finger's offset inside the view stays fixed for the whole drag, so the
                // window moves with the finger and its corner does not jump under it.
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                // Down and current y are both shifted by the status bar height, so the tap test
                // below is unaffected by it. The current position starts equal to the down
                // position, so a release with no moves counts as a tap.
                yDownInScreen = event.getRawY() - getStatusBarHeight();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                // update Layout
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                // Tap test: a down at (100, 200) with the last move at (110, 212) gives deltas 10
                // and 12, both within 15, so the game launches; a 16 px move on either axis makes
                // the gesture only a drag.
                float deltaX = Math.abs(xDownInScreen - xInScreen);
                float deltaY = Math.abs(yDownInScreen - yInScreen);
                // move far than 15px means it is dragging
                if (deltaX <= 15 && deltaY <=15) {
                    // start up the main process
                    Intent i =new Intent(getContext(), SolitaireJS.class);
                    // Required because the context may not be an Activity, and starting an
                    // activity from such a context needs a new task.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("extra_isLaunchFromThis", "true");
                    i.putExtra("extra_strJson",strJson);
                    safeStartActivity(getContext(), i);

                    // remove window
                    MyWindowManager.removeSmallWindow(getContext());
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * set close and play button
     * onClick button listener, set response onClick
     *
     */
    public void setButtonListener() {
        Button bt_close = (Button)findViewById(R.id.title_close_button);
        Button bt_play = (Button)findViewById(R.id.content_play_button);

        // close button
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // remove small window
                MyWindowManager.removeSmallWindow(getContext());
            }
        });

        // play button
        bt_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // start up the main process
                Intent i =new Intent(getContext(), SolitaireJS.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("extra_isLaunchFromThis", "true");
                i.putExtra("extra_strJson",strJson);
                safeStartActivity(getContext(), i);

                // remove small window
                MyWindowManager.removeSmallWindow(getContext());
            }
        });
    }
    /**
     * set windows parameters
     *
     */
    public void setParams(WindowManager.LayoutParams params) {
        // Stores the reference itself, so drags change the same params object that MyWindowManager
        // reuses for later panels.
        mParams = params;
    }
    /**
     * Through updating the position of windowManager to change the layout position of window
     *
     */
    private void updateViewPosition() {
        // Example: a finger at raw (300, 500), with status bar 50 and touch offset (30, 20),
        // places the window at x 270, y 430 from the top left set by the window gravity.
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams);
    }


    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            try {
                // Reads the status_bar_height id from the platform's internal dimension class by
                // reflection, then converts it to pixels; any failure is printed and leaves the
                // value 0.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    // logs the call and starts the activity, ignoring a null intent
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
