// Stand-in for AppRater (org.codechimp.apprater, not served by the registry): counts the app's
// launches in its preferences; it shows no rating prompt.
package org.codechimp.apprater;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppRater {
    public static void app_launched(Context context, String marketUrl) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        long launches = prefs.getLong("launch_count", 0) + 1;
        SharedPreferences.Editor editor = prefs.edit().putLong("launch_count", launches);
        if (prefs.getLong("date_firstlaunch", 0) == 0) {
            editor.putLong("date_firstlaunch", System.currentTimeMillis());
        }
        editor.apply();
        Log.i("AppRater", "launch " + launches + ", market " + marketUrl);
    }
}
