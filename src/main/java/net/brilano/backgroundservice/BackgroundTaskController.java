/*
 * Supplies the notification config JSON, from a two-hour local cache or from a POST to the
 * configured server. `getServerStrJson` first checks the `lsConfig` and `lsLastTime` entries in
 * the default shared preferences. If the cache is absent or stale, it calls `loadServerConfig`.
 * That method sends the package name and user id, extracts the response's `content` string, and
 * stores it with the current time. Both methods return null when nothing usable is obtained, which
 * callers treat as "do nothing".
 */
package net.brilano.backgroundservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.velsavan.core.config.ServerInfo;

import org.json.JSONObject;

public class BackgroundTaskController {
    Context context = null;
    /**
     * Applied separately to connect and to read, so one request can take up to about 60 seconds.
     */
    int timeOut = 30*1000;

    public static final String LS_CONFIG = "lsConfig";
    public static final String LS_LAST_TIME = "lsLastTime";

    public BackgroundTaskController(Context context) {
        this.context = context;
    }

    public static String timeZoneGMT() {
        Calendar defaultTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"),Locale.getDefault());
        // The formatter uses the default time zone, not the calendar's GMT zone; the calendar only
        // supplies the instant. The result is therefore the device's offset, e.g. "+0800" in
        // UTC+8.
        SimpleDateFormat sdf = new SimpleDateFormat("Z");
        String timezone = sdf.format(defaultTime.getTime());
        return timezone;
    }

    public String getServerStrJson() {
        String strJson = null;
        Log.v(BackgroundService.TAG,"Server = " + PreferencesUtil.getInstance(context).getServer());
        SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
        strJson = sf.getString(LS_CONFIG, null);
        if (strJson != null) {
            Log.v(BackgroundService.TAG,"local config = " + strJson);
            long lastTime = sf.getLong(LS_LAST_TIME, 0);
            // A stored time of 0 means no successful fetch was ever recorded, so the cache is not
            // trusted.
            if (lastTime != 0) {
                double hours = (new Date().getTime() - lastTime)/(1.0*3600000);
                // Milliseconds are converted to fractional hours. A fetch 90 minutes ago gives
                // 1.5, so the cache is returned; at 120 minutes or more the server is queried.
                if ( hours < 2 ) {
                    Log.v(BackgroundService.TAG,"hours is " + hours + ", use local storage config");
                    return strJson;
                }
            }
        }

        // Reached when the cache is missing or stale. On failure this returns null even if an
        // older cached value exists.
        strJson = loadServerConfig();
        return strJson;
    }

    public String loadServerConfig() {
        HttpURLConnection conn = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            // Passing a null `KeyStore` makes the factory use the platform's default trust store.
            trustManagerFactory.init((KeyStore) null);
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
            // This replaces the default socket factory for every `HttpsURLConnection` in the
            // process, not just this request.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			Log.v("Debug", "Debug >> BackgroundTaskController.HttpsURLConnection.setDefaultHostnameVerifier");

            String gServer = PreferencesUtil.getInstance(context).getServer();
            // getServer returns "" rather than null by default. new URL("") throws and is caught
            // below.
            if (gServer == null) {
                return null;
            }
            URL url = new URL(ServerInfo.redirect(gServer));
            conn = (HttpURLConnection)url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeOut);
            conn.setReadTimeout(timeOut);
            conn.connect();

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSONObject root = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("packageName", packageInfo.packageName);
            data.put("userId", PreferencesUtil.getInstance(context).getUserId());
            root.put("data",data);
            String body = root.toString();
            // The body is form-style text: "content=" followed by raw JSON such as
            // {"data":{"packageName":...,"userId":...}}. It is encoded with the platform default
            // charset and is not URL-encoded.
            byte[] contentBytes = new StringBuffer("content=").append(body).toString().getBytes();
            OutputStream os = conn.getOutputStream();
            os.write(contentBytes);
            int status = conn.getResponseCode();
            // Any status other than 200 falls through to return null without touching the cache.
            if (status == 200) {
                InputStream is = conn.getInputStream();
                String response = HttpTool.readData(is, "utf-8");
                JSONObject returnData = new JSONObject(response);
                String strJson = returnData.getString("content");
                SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sf.edit();
                editor.putString(LS_CONFIG, strJson);
                Log.v(BackgroundService.TAG,"server config = " + strJson);
                // Config and timestamp are committed together and synchronously. The next
                // `getServerStrJson` within two hours then returns this value.
                editor.putLong(LS_LAST_TIME, (new Date()).getTime());
                editor.commit();
                return strJson;
            }
        } catch (Exception e) {
            Log.e(BackgroundService.TAG, "http request error "+e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Reached on non-200 responses and after any exception, including bad URL, network
        // failure, or a response lacking `content`.
        return null;
    }

}
