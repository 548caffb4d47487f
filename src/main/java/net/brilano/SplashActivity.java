/*
 * Launch screen that sets up full-screen display, passes any link the activity was opened with to
 * TortaNix, and then hands over to SolitaireJS. onCreate configures the window by API level, turns
 * the intent's data URI into a host-path-query string and clears it, then calls enterGame, which
 * starts the game and finishes this activity.
 */
package net.brilano;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.brilano.tortanix.TortaNix;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "Word V4";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 28 to 34 only let content extend into the display cutout on short edges; from 35 the
        // system bars are hidden instead and come back only briefly on a swipe.
        if (android.os.Build.VERSION.SDK_INT >= 28 && android.os.Build.VERSION.SDK_INT < 35) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layoutParams);
        } else if (Build.VERSION.SDK_INT >= 35) {
            EdgeToEdge.enable(this);
            WindowInsetsControllerCompat windowInsetsController =
                    WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());

            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());

            windowInsetsController.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        }
        Uri mUri = getIntent().getData();
        if(mUri != null) {
            String fullDeepLink = mUri.getHost() + mUri.getPath();
            if (mUri.getQuery() != null) {
                fullDeepLink += "?"+mUri.getQuery();
            }
            TortaNix.SetDeepLinkURL(fullDeepLink);
            // Clearing the data means later reads of this intent no longer see the link; the
            // extras copied in enterGame are not affected.
            getIntent().setData(null);
        }
        enterGame();
    }

    /**
     * Runs enterGame after delay milliseconds, using a Handler bound to the calling thread's
     * looper.
     */
    void enterGameDelay(int delay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                enterGame();
            }
        }, delay);
    }

    void enterGame() {
        // a notification's payload extras go on to the game
        SplashActivity.this.startActivity(new Intent(SplashActivity.this, SolitaireJS.class).putExtras(getIntent()));
        finish();
    }

}
