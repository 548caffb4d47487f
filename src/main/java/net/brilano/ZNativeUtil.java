/*
 * Static bridge methods that the game's script and native layers call to reach Android services:
 * device and hardware facts, permissions, settings screens, notifications, haptics, screen-safe
 * areas and crash reporting. Most methods reach the running activity through getGameActivity, so
 * they need SolitaireJS.app to be set before they are called. Local notifications are batched:
 * beginScheduleNotification clears a shared list, addNotification or addRepeatNotification append
 * to it, and endScheduleNotification schedules everything on the UI thread and then clears the
 * list. Costly device facts such as core count, memory, the device-info JSON and safe-area insets
 * are computed once and cached in static fields. Work that touches the window runs on the UI
 * thread, and permission results reach script through the GL thread.
 */
package net.brilano;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.HapticFeedbackConstants;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.safedk.android.utils.Logger;
import com.brilano.payment.utils.IabHelper;
import com.brilano.tortanix.TortaNix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.brilano.backgroundservice.BackgroundTask;
import net.brilano.offerwall.ZenOfferWallWrapper;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class ZNativeUtil {
    static final String TAG = "ZNativeUtil";

    static boolean _isRestartedVM;

    /**
     * -1 means not yet measured; getSafeArea replaces it with a value of zero or more, which is
     * then kept for the rest of the process.
     */
    private static int safeAreaTop = -1;
    private static int safeAreaBottom = -1;
    // delegate functions
    private static SolitaireJS getGameActivity()
    {
        return SolitaireJS.app;
    }


    /**
     * Reads Settings.Secure.ANDROID_ID through the activity's content resolver. Android scopes
     * this value to the app's signing key and the user, so it is not the same for every app on a
     * device.
     */
    public static final String getUUID() {
        return Settings.Secure.getString(getGameActivity().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** 返回原生当前渠道 */
    public static final String getDeployPlatform() {
        return GameApplication.appConfig.getPlatform().getDescription();
    }

    /**
     * Only ORIENTATION_LANDSCAPE counts, so a portrait or undefined orientation returns false.
     */
    public static final boolean isInterfaceLandscape() {
        return getGameActivity().getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The versionCode is appended to the subject, so a subject of "Feedback" with versionCode 123
     * is sent as "Feedback(Android 123)". Any failure, such as a missing package entry or no email
     * app able to take the intent, is only printed and never reported to the caller.
     */
    public static final void sendEmail(String to, String subject, String content)
    {
        try
        {
            PackageInfo packageInfo = getGameActivity().getPackageManager().getPackageInfo(getGameActivity().getPackageName(), 0);
            subject += "(Android " + packageInfo.versionCode + ")";

            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // A mailto: URI on ACTION_SENDTO limits the chooser to apps that handle that scheme.
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            safedk_SolitaireJS_startActivity_8083bd37e13edc479c848f1b4272bef0(getGameActivity(), intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static final void rateApp()
    {
        getGameActivity().rateApp();
    }

    /**
     * One pending local notification, held between addRepeatNotification and
     * endScheduleNotification. seconds is a delay counted from the moment the batch is scheduled,
     * not an absolute time.
     */
    static class NotifyRec
    {
        public int id;
        public int notifyCfgId;
        public int seconds;
        public String title;
        public String text;
        public String image;
        public String strJson;
        public int intervalSeconds; // repeat interval
    }
    /**
     * Shared by the batch methods and the UI-thread runnable in endScheduleNotification; every
     * read and write of it synchronizes on the list itself.
     */
    static List<NotifyRec> notifyList = new ArrayList<NotifyRec>();
    private static String deepLinkUrl="";
    private static String notifications="";

    /**
     * Starts a new batch by dropping anything added and not yet scheduled.
     */
    public static final void beginScheduleNotification()
    {
        synchronized (notifyList)
        {
            notifyList.clear();
        }
    }

    /**
     * Decodes raw bytes from native code as UTF-8. UTF-8 is always supported, so the catch that
     * returns an empty string is not reached in practice.
     */
    public static String convertCStringToJniSafeString(byte[] bytes)
    {
        try
        {
            return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException exception)
        {
            return "";
        }
    }

    /**
     * A one-shot notification: it forwards with an interval of 0.
     */
    public static final void addNotification(int id, int notifyCfgId, int seconds, byte[] title, byte[] text, byte[] image, byte[] strJson)
    {
        Log.e(TAG,"addNotification");
        addRepeatNotification(id, notifyCfgId, seconds, title,text,image,strJson,0);
    }

    public static final void addNotification(int id, int notifyCfgId, int seconds, byte[] title, byte[] text, byte[] image, byte[] strJson,int  intervalSeconds)
    {
        Log.e(TAG,"addNotification interval");
        addRepeatNotification(id, notifyCfgId, seconds, title,text,image,strJson,intervalSeconds);
    }

    /**
     * The four text fields are decoded outside the lock, so the lock is held only while the record
     * is appended. Duplicate ids are not merged; each call adds a separate record.
     */
    public static final void addRepeatNotification(int id, int notifyCfgId, int seconds, byte[] title, byte[] text, byte[] image, byte[] strJson,int intervalSeconds)
    {
        Log.e(TAG,"addRepeatNotification");

        String titleString = convertCStringToJniSafeString(title);
        String textString = convertCStringToJniSafeString(text);
        String imageString = convertCStringToJniSafeString(image);
        String strJsonString = convertCStringToJniSafeString(strJson);

        synchronized (notifyList)
        {
            NotifyRec notifyRec = new NotifyRec();
            notifyRec.id = id;
            notifyRec.notifyCfgId = notifyCfgId;
            notifyRec.seconds = seconds;
            notifyRec.title = titleString;
            notifyRec.text = textString;
            notifyRec.image = imageString;
            notifyRec.strJson = strJsonString;
            notifyRec.intervalSeconds = intervalSeconds;
            notifyList.add(notifyRec);
        }
    }



    /**
     * The whole batch is scheduled later on the UI thread, so calls to addNotification made after
     * this one but before the runnable runs still join this batch.
     */
    public static final void endScheduleNotification()
    {
        TortaNix.AsyncRunOnUiThread( new Runnable() {
            @Override
            public void run() {
                synchronized (notifyList)
                {
                    try
                    {
                        AlarmHelper alarm = new AlarmHelper(getGameActivity());
                        // Existing alarms are unscheduled under CLIENT_REQUEST_CODE_BASE before
                        // the loop, so the new batch replaces the earlier one instead of adding to
                        // it.
                        alarm.unScheduleNotification(alarm.CLIENT_REQUEST_CODE_BASE);

                        for (NotifyRec notifyRec : notifyList)
                        {
                            Calendar calendar = Calendar.getInstance();
                            // Each fire time is now plus the record's delay; for example seconds =
                            // 3600 fires one hour after this runnable runs.
                            calendar.add(Calendar.SECOND, notifyRec.seconds);

                            Log.e(TAG,"alarm.scheduleNotification"+ notifyRec.id+","+notifyRec.title+","+notifyRec.intervalSeconds);
                            // The interval is converted to milliseconds with int arithmetic, so
                            // 86400 seconds becomes 86,400,000 ms, and values above 2,147,483
                            // seconds wrap around. biContent is whatever setBiContent stored last,
                            // and may still be null.
                            alarm.scheduleNotification(notifyRec.id, notifyRec.notifyCfgId, notifyRec.title, notifyRec.text, notifyRec.image, notifyRec.strJson, calendar, notifyRec.intervalSeconds*1000, alarm.CLIENT_REQUEST_CODE_BASE, biContent);
                        }

                    }
                    catch (Exception e)
                    {
                        // An exception stops the loop, so records after the failing one are not
                        // scheduled. The list is still cleared below.
                        e.printStackTrace();
                    }

                    // The list is cleared even after a failure, so a failed batch has to be added
                    // again from the start.
                    notifyList.clear();
                }

            }
        } );

    }

    /**
     * Opens the URL in whichever app handles ACTION_VIEW for its scheme.
     */
    public static final void goUpdate(String url)
    {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        safedk_SolitaireJS_startActivity_8083bd37e13edc479c848f1b4272bef0(getGameActivity(), intent);
    }
    public static final void setDeepLinkUrl(String url)
    {
        TortaNix.SetDeepLinkURL(url);
    }
    public static final String getDeepLinkUrl()
    {
       return  TortaNix.GetDeepLinkURL();
    }
    //返回 UP time
    public static final String getSystemUpTime()
    {
        // Milliseconds since boot, including time spent asleep, returned as a decimal string.
        long uptime=   SystemClock.elapsedRealtime();
        return Long.toString(uptime);
    }
    /**
     * Region of the default locale, such as "US", or an empty string when the locale has no
     * region.
     */
    public static String getCountryCode() {return Locale.getDefault().getCountry();}

    /**
     * Stores the launch notification payload for getLaunchNotification; it stays until it is
     * overwritten and starts as an empty string.
     */
    public static final void setLaunchNotification(String notifications_info)
    {
        notifications=notifications_info;
    }
    /*native 获取Notification 数据*/
    public static String getLaunchNotification(){
        return notifications;
    }


    public static String getAppPackageName(){
        return  TortaNix.getAppPackageName();
    }

    public static String getIP() {
        return TortaNix.getIp();
    }

    public static String GetDeviceModel() {
        return android.os.Build.MODEL;
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * Returns Build.MODEL, the same value as GetDeviceModel.
     */
    public static String getDeviceCode() {
        return android.os.Build.MODEL;
    }

    public static String GetOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static int getOsSDKIntVersion() {return android.os.Build.VERSION.SDK_INT;}

    public static String GetLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String GetExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String GetAndroidId() {
        return TortaNix.getAndroidId();
    }

    public static String getGaid()
    {
        return TortaNix.getGaid();
    }

    public static void setLockScreenEnabled(boolean enabled) {GameApplication.setLockScreenEnabled(enabled);}
    public static boolean isLockScreenConfigValid() { return GameApplication.isLockScreenConfigValid();}
    public static void showLockScreenSetting() { GameApplication.showLockScreenSetting();}

    public static void backgroundServiceInit(final String notifyKey, final String deviceInfo ) {
        BackgroundTask.init(getGameActivity().getContext(), null, notifyKey, deviceInfo);
    }

    public static void setClientSettingNotifyEnabled(boolean enabled)
    {
        BackgroundTask.setClientSettingNotifyEnabled(getGameActivity().getContext(), enabled);
    }

    /**
     * Uses areNotificationsEnabled, while isNotificationPermissionOpen compares the importance
     * level instead.
     */
    public static boolean isNotificationSettingOn() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(SolitaireJS.app);
        boolean bNoBlockEnabled = manager.areNotificationsEnabled();
        return bNoBlockEnabled;
    }

    public static String getAdjustAdid()
    {
        return TortaNix.getAdjustAdid();
    }

    static String  biContent=null;
    /**
     * Stored for endScheduleNotification, which passes it along with every alarm it schedules, so
     * call this before ending a batch.
     */
    public static final void  setBiContent(byte[] content)
    {
        biContent = convertCStringToJniSafeString(content);
    }

    /**
     * dict must be a JSON object whose top-level entries each become a custom key. Values are
     * turned into text with String.valueOf, so a nested object is stored as its JSON text. A null
     * or empty userId leaves the current user id unchanged.
     */
    public static void setCrashlyticInfo(String dict, String userId) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (userId != null && !userId.equals("")) {
            crashlytics.setUserId(userId);
        }

        Map<String, Object> objectMap = getMap(dict);
        if(objectMap != null)
            {
                for(String key:objectMap.keySet()) {
                crashlytics.setCustomKey(key, String.valueOf(objectMap.get(key)));
            }
        }
    }


    /**
     * Copies only the top-level entries; nested objects stay as JSONObject or JSONArray values. If
     * the text is not valid JSON the exception is printed and an empty map is returned, so callers
     * get an empty map rather than null.
     */
    public static Map<String, Object> getMap(String json) {
        Map<String, Object> map = new HashMap<String, Object>();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            Iterator<String> keyIter = jsonObject.keys();
            String key;
            Object value;
            while (keyIter.hasNext()) {
                key = keyIter.next();
                value = jsonObject.get(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Uses the raw offset, which leaves out daylight saving. For example, UTC+8 gives 28,800,000
     * ms, divided by 60,000 gives 480 minutes.
     */
    public static int getTimeZoneOffset()
    {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        int tzOffset = tz.getRawOffset();

        return tzOffset/(60*1000);
    }

    public static boolean hasGetDeviceInfo = false;
    public static String deviceInfoString = "";

    /**
     * Built once and then served from deviceInfoString. The result looks like
     * {"totalMemory":4096,"frequencyArrayList":[1804,2419],"systemVersion":"13","coreNumber":8};
     * the key order is not fixed because the map is a HashMap.
     */
    public static String getDeviceInfo()
    {

        if(!ZNativeUtil.hasGetDeviceInfo) {
            long totalMemory = getTotalMemory();
            ArrayList frequencyArrayList = getCPUFreqMHzs();
            String systemVersion = android.os.Build.VERSION.RELEASE;
            int coreNumber = getNumberOfCPUCores();

            Map<String, Object> objectMap = new HashMap<>();
            objectMap.put("totalMemory", totalMemory);
            objectMap.put("frequencyArrayList", frequencyArrayList);
            objectMap.put("systemVersion", systemVersion);
            objectMap.put("coreNumber", coreNumber);

            JSONObject jsonObject = new JSONObject(objectMap);
            ZNativeUtil.deviceInfoString = jsonObject.toString();
            ZNativeUtil.hasGetDeviceInfo  =true;
        }
        return ZNativeUtil.deviceInfoString;
    }
    public static final int DEVICEINFO_UNKNOWN = -1;
    /**
     * DEVICEINFO_UNKNOWN marks "not yet found", so a failed lookup leaves it at -1 and the next
     * call tries again.
     */
    public static int coreNumber = DEVICEINFO_UNKNOWN;
    public static int totalMemory = 0;

    /**
     * Cached after the first call, with 0 meaning not yet read. totalMem is in bytes and is
     * divided by 1,048,576, so 4,294,967,296 bytes gives 4096 MB.
     */
    public static int getTotalMemory() {
        if (totalMemory != 0)
            return totalMemory;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getGameActivity().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        int totalMegs = (int) (memoryInfo.totalMem / 1048576L);
        totalMemory = totalMegs;
        return totalMegs;
    }

    /**
     * Returns one maximum frequency per core in MHz, in core order. Cores whose file is missing,
     * unreadable or not a number are skipped. If no core gives a value, it falls back to a single
     * entry read from /proc/cpuinfo, which is -1 when no cpu MHz line is found. An IOException
     * ends the work and returns whatever was collected so far.
     */
    public static ArrayList<Integer> getCPUFreqMHzs()
    {
        ArrayList<Integer> freqs = new ArrayList<Integer>();

        try
        {
            int coreCounts = getNumberOfCPUCores();

            // If the core count is unknown it is -1, and the loop does not run, so only the
            // /proc/cpuinfo fallback applies.
            for (int coreIndex = 0; coreIndex < coreCounts; coreIndex++)
            {
                String filename = "/sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/cpuinfo_max_freq";

                File cpuFreqFile = new File(filename);

                if (cpuFreqFile.exists() && cpuFreqFile.canRead())
                {
                    byte[] buffer = new byte[128];

                    FileInputStream inputStream = new FileInputStream(cpuFreqFile);

                    try
                    {
                        inputStream.read(buffer);

                        // Keeps the leading run of digits and drops the trailing newline; for
                        // example "1804800\n" is read as 1804800 kHz, which becomes 1804 MHz.
                        int endIndex = 0;

                        while (Character.isDigit(buffer[endIndex]) && endIndex < 128)
                        {
                            endIndex++;
                        }

                        String clockSpeedText = new String(buffer, 0, endIndex);

                        int clockSpeedMhz = Integer.parseInt(clockSpeedText) / 1000;

                        freqs.add(Integer.valueOf(clockSpeedMhz));
                    }
                    catch (NumberFormatException e)
                    {

                    }
                    finally
                    {
                        inputStream.close();
                    }
                }
            }

            if (freqs.size() == 0)
            {
                FileInputStream inputStream = new FileInputStream("/proc/cpuinfo");

                try
                {
                    int mhz = parseFileForValue("cpu MHz", inputStream);

                    freqs.add(Integer.valueOf(mhz));
                }
                finally
                {
                    inputStream.close();
                }
            }
        }
        catch (IOException e)
        {

        }

        return freqs;
    }

    /**
     * First reads the range in /sys/devices/system/cpu/present. If that fails, it counts the cpuN
     * entries in the cpu directory. listFiles returns null when the directory cannot be listed;
     * the NullPointerException that follows is caught and gives DEVICEINFO_UNKNOWN.
     */
    public static int getNumberOfCPUCores()
    {
        if (coreNumber != DEVICEINFO_UNKNOWN)
        {
            return coreNumber;
        }

        int cores;

        try
        {
            cores = getCoresFromFileInfo("/sys/devices/system/cpu/present");
            if (cores == DEVICEINFO_UNKNOWN)
            {
                cores = new File("/sys/devices/system/cpu/").listFiles(CPU_FILTER).length;
            }
        }
        catch (SecurityException e)
        {
            cores = DEVICEINFO_UNKNOWN;
        }
        catch (NullPointerException e)
        {
            cores = DEVICEINFO_UNKNOWN;
        }

        coreNumber = cores;
        return coreNumber ;
    }

    /**
     * Reads only the first line and passes it to getCoresFromFileString. A file that cannot be
     * opened or read gives DEVICEINFO_UNKNOWN.
     */
    private static int getCoresFromFileInfo(String fileLocation)
    {
        InputStream is = null;
        try
        {
            is = new FileInputStream(fileLocation);
            BufferedReader buf = new BufferedReader(new InputStreamReader(is));
            String line = buf.readLine();
            buf.close();
            return getCoresFromFileString(line);
        }
        catch (IOException e)
        {
            return DEVICEINFO_UNKNOWN;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {

                }
            }
        }
    }

    /**
     * Accepts only a single range that starts at 0. For example "0-7" gives 7 + 1 = 8 cores. "0",
     * "0-3,6-7" and "1-3" do not match and give DEVICEINFO_UNKNOWN.
     */
    private static int getCoresFromFileString(String str)
    {
        if (str == null || !str.matches("0-[\\d]+$"))
        {
            return DEVICEINFO_UNKNOWN;
        }
        return Integer.valueOf(str.substring(2)) + 1;
    }

    /**
     * Looks at only the first 1024 bytes a single read returns. It searches for textToMatch at the
     * start of a line, meaning the first byte or right after a newline. On a match it parses the
     * number that follows; with no match, or on a read error, it returns -1.
     */
    private static int parseFileForValue(String textToMatch, FileInputStream inputStream)
    {
        byte[] buffer = new byte[1024];

        try
        {
            int length = inputStream.read(buffer);

            for (int i = 0; i < length; i++)
            {
                if (buffer[i] == '\n' || i == 0)
                {
                    if (buffer[i] == '\n')
                    {
                        i++;
                    }

                    // j walks the buffer while k walks the pattern; when k reaches the last
                    // pattern character, j points at that last matched byte.
                    for (int j = i, k = 0; j < length; j++, k++)
                    {
                        if (buffer[j] != textToMatch.charAt(k))
                        {
                            break;
                        }
                        if (k == textToMatch.length() - 1)
                        {
                            return extractValue(buffer, j);
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {

        }
        catch (NumberFormatException e)
        {

        }

        return -1;
    }

    /**
     * Scans the rest of the line for the first run of digits and parses only that run. For example
     * "cpu MHz\t: 1804.800" gives 1804, because the dot ends the run. A line with no digits gives
     * -1.
     */
    private static int extractValue(byte[] buffer, int index)
    {
        while (index < buffer.length && buffer[index] != '\n')
        {
            if (Character.isDigit(buffer[index]))
            {
                int start = index;

                index++;

                while (index < buffer.length && Character.isDigit(buffer[index]))
                {
                    index++;
                }

                String attemptedClock = new String(buffer, 0, start, index - start);

                return Integer.parseInt(attemptedClock);
            }

            index++;
        }

        return -1;
    }

    /**
     * Accepts directory entries named cpu followed only by digits, such as cpu0 or cpu12, and
     * rejects siblings such as cpufreq or cpuidle.
     */
    private static final FileFilter CPU_FILTER = new FileFilter()
    {
        @Override
        public boolean accept(File pathname)
        {
            String path = pathname.getName();

            if (path.startsWith("cpu"))
            {
                for (int i = 3; i < path.length(); i++)
                {
                    if (!Character.isDigit(path.charAt(i)))
                    {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }
    };

    private static void setRestartedVM()
    {
        _isRestartedVM=true;
    }
    private static boolean isRestartedVM()
    {
        return  _isRestartedVM;
    }


    /**
     * Treats notifications as allowed unless the app-wide importance is IMPORTANCE_NONE.
     */
    public static boolean isNotificationPermissionOpen(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        boolean isOpened = manager.getImportance() != NotificationManager.IMPORTANCE_NONE;
        return isOpened;
    }

    /**
     * "notification" is checked through notification importance rather than a runtime permission
     * check. Other names are first mapped by getManifestPermissionName.
     */
    public static boolean checkPermissionStatus(String permissionName) {
        if (permissionName.equals("notification")) {
            return ZNativeUtil.isNotificationPermissionOpen(getGameActivity());
        }
        String permissionRealName = getManifestPermissionName(permissionName);
        return  getGameActivity().getContext().checkCallingOrSelfPermission(permissionRealName) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowRequestPermissionRationale(String permissionName) {
        String permissionRealName = getManifestPermissionName(permissionName);
        try {
            return ActivityCompat.shouldShowRequestPermissionRationale(getGameActivity(), permissionRealName);
        } catch (Exception e) {
            return false;
        }
    }

    public static void requestAndroidPermission(String permissionName) {
        String permissionRealName = getManifestPermissionName(permissionName);
        // Request code 0 is the one onRequestPermissionsResult listens for, so the two values must
        // stay the same.
        ActivityCompat.requestPermissions(getGameActivity(), new String[]{permissionRealName}, 0);
    }

    /**
     * Short names map to manifest permission strings. Any other value is passed through unchanged,
     * so a full name such as android.permission.RECORD_AUDIO also works.
     */
    private static String getManifestPermissionName(String permissionName) {
        String permissionRealName;
        if (permissionName.equals("notification")) {
            permissionRealName = "android.permission.POST_NOTIFICATIONS";
        } else if (permissionName.equals("camera")) {
            permissionRealName = android.Manifest.permission.CAMERA;
        } else if (permissionName.equals("write_external_storage")) {
            permissionRealName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        } else if (permissionName.equals("read_external_storage")) {
            permissionRealName = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            permissionRealName = permissionName;
        }
        return permissionRealName;
    }

    /**
     * Returns which screen was opened: 1 for the app notification settings, 2 for the app details
     * screen used as a fallback, and 0 if neither could be started.
     */
    public static int openNotificationSetting() {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", getGameActivity().getPackageName());
            safedk_SolitaireJS_startActivity_8083bd37e13edc479c848f1b4272bef0(getGameActivity(), intent);
            return 1; //App Setting
        } catch (Exception e) {
            Log.e(ZNativeUtil.TAG, "open Notification setting exception.1: " + e.getMessage());

            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra("com.android.settings.ApplicationPkgName", getGameActivity().getPackageName());
                safedk_SolitaireJS_startActivity_8083bd37e13edc479c848f1b4272bef0(getGameActivity(), intent);
                return 2;//system setting
            } catch (Exception ex) {
                Log.e(ZNativeUtil.TAG, "open Notification setting exception.2: " + ex.getMessage());
                return 0; //Do nothing
            }
        }
    }

    /**
     * Only request code 0 is handled, which is the code requestAndroidPermission uses. The script
     * callback is run on the GL thread so the script engine is entered from its own thread.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            TortaNix.AsyncRunOnGLThread(() -> {
                try {
                    // Starts at -1, which equals PERMISSION_DENIED. If POST_NOTIFICATIONS is not
                    // among the results, script is told "false".
                    int result = -1;
                    for (int i = 0; i < permissions.length; i++) {
                        if ("android.permission.POST_NOTIFICATIONS".equals(permissions[i])) {
                            result = grantResults[i];
                            break;
                        }
                    }
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onAndroidNotificationAuthorization) onAndroidNotificationAuthorization(\"%s\");", "true"));
                    } else {
                        Cocos2dxJavascriptJavaBridge.evalString(String.format("if (onAndroidNotificationAuthorization) onAndroidNotificationAuthorization(\"%s\");", "false"));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onRequestPermissionsResult: +" + e.getMessage());
                }
            });

        }
    }

    /**
     * Reports "4.0" when IabHelper.IS_USE_V4_BILLING is set, and "9.0" otherwise.
     */
    public static String getGooglePayVersion() {
        if (IabHelper.IS_USE_V4_BILLING) {
            return "4.0";
        } else {
            return "9.0";
        }
    }

    public static boolean isProductDetailsSupported() {
        return IabHelper.IS_PRODUCT_DETAILS_SUPPORTED;
    }

    /**
     * Only API 35 and above are measured. Each edge takes the larger of the display cutout inset
     * and the system bars inset; for example a 90 px cutout top and a 110 px status bar give 110.
     * On older versions, or when there are no insets yet, both values settle at 0 and are not
     * measured again.
     */
    private static void getSafeArea() {
        if (safeAreaTop < 0 || safeAreaBottom < 0) {
            if (android.os.Build.VERSION.SDK_INT >= 35) {
                try {
                    WindowInsets rootWindowInsets = getGameActivity().getWindow().getDecorView().getRootWindowInsets();
                    if (rootWindowInsets != null) {
                        int top = 0, bottom = 0;
                        DisplayCutout cutout = rootWindowInsets.getDisplayCutout();
                        if (cutout != null) {
                            top = cutout.getSafeInsetTop();
                            bottom = cutout.getSafeInsetBottom();
                        }
                        Insets barsInsets = rootWindowInsets.getInsets(WindowInsets.Type.systemBars());
                        top = Math.max(top, barsInsets.top);
                        bottom = Math.max(bottom, barsInsets.bottom);
                        safeAreaTop = top;
                        safeAreaBottom = bottom;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (safeAreaTop < 0) safeAreaTop = 0;
            if (safeAreaBottom < 0) safeAreaBottom = 0;
        }
    }

    public static int getSafeAreaTop() {
        getSafeArea();
        return safeAreaTop >= 0 ? safeAreaTop : 0;
    }

    public static int getSafeAreaBottom() {
        getSafeArea();
        return safeAreaBottom >= 0 ? safeAreaBottom : 0;
    }

    private static Vibrator sVibrator = null;

    private static Vibrator getVibrator() {
        if (sVibrator == null) {
            sVibrator = (Vibrator) getGameActivity().getSystemService(Context.VIBRATOR_SERVICE);
        }
        return sVibrator;
    }

    public static boolean supportVibration() {
        return getVibrator() != null;
    }

    /**
     * 0 is light, 1 is medium and 2 is heavy; any other value falls back to light.
     */
    public static void hapticFeedback(int level) {
        switch (level) {
            case 0:
                lightHaptic();
                break;
            case 1:
                mediumHaptic();
                break;
            case 2:
                heavyHaptic();
                break;
            default:
                lightHaptic();
                break;
        }
    }

    /**
     * On API 30 and above this uses the view's haptic constant. Older versions use a 30 ms
     * vibration, and only when a vibrator is present.
     */
    private static void lightHaptic() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getGameActivity().getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        } else {
            Vibrator vibrator = getVibrator();
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(30);
            }
        }
    }

    private static void mediumHaptic() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getGameActivity().getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
        } else {
            Vibrator vibrator = getVibrator();
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(50);
            }
        }
    }

    /**
     * Unlike the light and medium levels, this always goes through the Vibrator: a predefined
     * heavy click on API 29 and above, otherwise 80 ms.
     */
    private static void heavyHaptic() {
        Vibrator vibrator = getVibrator();
        if (vibrator != null && vibrator.hasVibrator()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK));
            } else {
                vibrator.vibrate(80);
            }
        }
    }

    /**
     * For test crash
     */
    public static void createGameCrash() {
        // The exception is thrown inside a UI-thread runnable, so it crashes the app from the main
        // thread rather than from the caller's thread.
        TortaNix.AsyncRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("Test Game Crash");
            }
        });
    }

    public static String getStoreCountryCode() {
        return IabHelper.countryCode;
    }

    public static String getFirebaseInstanceId() {
        return getGameActivity().firebaseAppInstanceId;
    }

    public static void startOfferWall(String data) {
        ZenOfferWallWrapper.startOfferWall(data);
    }

    public static void showOfferWall(String data, String extendData) {
        ZenOfferWallWrapper.showOfferWall(data, extendData);
    }

    /**
     * The window flag is changed from a UI-thread runnable because the activity's window belongs
     * to that thread.
     */
    public static void setKeepScreenOn(final boolean keepScreenOn) {
        TortaNix.AsyncRunOnUiThread( new Runnable() {
            @Override
            public void run() {
                if (keepScreenOn) {
                    ZNativeUtil.getGameActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    ZNativeUtil.getGameActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        } );
    }

    public static void openWebView(String url, String title) {
        WebViewManager.getInstance().loadRequestWithUrl(url, title);
    }

    public static void initAD(){}

    public static void initBanner(String appId){}

    public static void addAdFloor(String adType, int floor){}

    public static void addBannerAdFloor(String adType, int floor){}

    public static void initBannerAdFloor(){}

    public static void showNativePrivacy(String productName, String titleContent, String title, String cancelBtnTitle, String confirmBtnTitle, String clickKeywords) {
    }

    /**
     * Only API 34 and above require the exact-alarm check; older versions return true. Any failure
     * while asking AlarmManager counts as no permission.
     */
    public static boolean hasAlarmPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            AlarmManager alarmManager = null;
            try {
                alarmManager = (AlarmManager) getGameActivity().getSystemService(Context.ALARM_SERVICE);
                boolean canScheduleExactAlarms = alarmManager.canScheduleExactAlarms();
                return canScheduleExactAlarms;
            } catch (Exception e) {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Does nothing below API 34. The package: URI opens the exact-alarm screen for this app.
     */
    public static void openAlarmSettingUI() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                Uri uri = Uri.parse("package:" + getGameActivity().getPackageName());
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                safedk_SolitaireJS_startActivity_8083bd37e13edc479c848f1b4272bef0(getGameActivity(), intent);
            }
        } catch (Exception e) {
            Log.e(TAG, "requestAlarmPermission exception: " + e.getMessage());
        }
    }

    /**
     * Every activity launch in this class goes through here. It logs the call, ignores a null
     * intent, and lets exceptions from startActivity reach the caller, which is what lets
     * openNotificationSetting try its fallback.
     */
    public static void safedk_SolitaireJS_startActivity_8083bd37e13edc479c848f1b4272bef0(SolitaireJS activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lnet/brilano/SolitaireJS;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
