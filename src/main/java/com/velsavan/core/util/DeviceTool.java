/*
 * Answers device and app questions from platform services. The country checks all go through
 * getCountryCode, which falls back from SIM to network to locale and upper-cases the result, so
 * isInEU and isInUS compare against upper-case codes. The manifest meta-data readers share
 * getMetaData, which yields null for a null context or an unknown package, so each reader falls
 * back to its default or to null. The variants without a context, and getMemorySizeInMB, use the
 * application held by ZenApp.INSTANCE.
 */
package com.velsavan.core.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.logger.FileLogger;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Device and app facts: country, manifest meta-data, memory, tablet, mail.
 */
public class DeviceTool {
    private static final String TAG = "tortanix";

    /** EU and EEA members, the UK and Switzerland: where GDPR consent is asked. */
    private static final Set<String> EU_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH"));

    /**
     * Upper-case ISO country of the SIM, else of the mobile network, else of the device locale.
     */
    public static String getCountryCode(Context context) {
        String country = null;
        try {
            // A null context skips the telephony lookup and goes straight to the locale fallback
            // below.
            TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getSimCountryIso();
                // An empty SIM country falls back to the country of the registered network.
                if (TextUtils.isEmpty(country)) {
                    country = tm.getNetworkCountryIso();
                }
            }
        } catch (Exception e) {
            // A failure here is only logged, and the locale fallback below still runs.
            LogTool.e(TAG, "getCountryCode: %s", e.getMessage());
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps upper-casing independent of the device language: "gb" from the SIM
        // becomes "GB", which isInEU finds in its set.
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    public static boolean isInEU(Context context) {
        // The set holds only upper-case codes, so an empty code (no country found) is never
        // counted as EU.
        return EU_COUNTRIES.contains(getCountryCode(context));
    }

    public static boolean isInUS(Context context) {
        return "US".equals(getCountryCode(context));
    }

    public static boolean checkIsTablet(Context context) {
        // Masks screenLayout down to its size bits, so large and xlarge screens count as tablets
        // and small or normal ones do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Total memory of the device in MB, 0 when unknown. */
    public static long getMemorySizeInMB() {
        Context context = ZenApp.INSTANCE.getApplication();
        // When ZenApp holds no application, the size is reported as 0 instead of throwing.
        if (context == null) {
            return 0;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Bytes are turned into MB by integer division, so partial megabytes are dropped:
        // 3,000,000,000 bytes gives 2861.
        return info.totalMem / (1024 * 1024);
    }

    /**
     * Shared by every meta-data reader; null covers a null context, a package name the manager
     * cannot find, and an app with no meta-data block.
     */
    private static Bundle getMetaData(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getManifestMetaDataString(Context context, String key) {
        Bundle metaData = getMetaData(context);
        Object value = metaData == null ? null : metaData.get(key);
        // Any value type comes back through toString, so a numeric meta-data value is returned as
        // its digits; a missing key or block gives null.
        return value == null ? null : value.toString();
    }

    public static boolean getManifestMetaDataBool(Context context, String key, boolean defaultValue) {
        Bundle metaData = getMetaData(context);
        // Bundle.getBoolean returns the default both for a missing key and for a value that is not
        // a boolean.
        return metaData == null ? defaultValue : metaData.getBoolean(key, defaultValue);
    }

    /** As above, for the app that ZenApp was started with. */
    public static boolean getManifestMetaDataBool(String key, boolean defaultValue) {
        return getManifestMetaDataBool(ZenApp.INSTANCE.getApplication(), key, defaultValue);
    }

    public static boolean hasManifestMetaDataObject(String key) {
        Bundle metaData = getMetaData(ZenApp.INSTANCE.getApplication());
        // True for a key of any value type, unlike the boolean reader, which only sees boolean
        // values.
        return metaData != null && metaData.containsKey(key);
    }

    /**
     * Starts a mail app (through the chooser) with the address, subject and body filled in and the
     * file, if any, attached.
     */
    public static void sendEmailWithAttachment(String address, String subject, String body, File attachment, Activity activity) {
        // Without a file, SENDTO with a bare mailto: uri narrows the chooser to mail apps; with a
        // file, SEND with the rfc822 type is needed to carry the stream.
        Intent intent = new Intent(attachment == null ? Intent.ACTION_SENDTO : Intent.ACTION_SEND);
        if (attachment == null) {
            intent.setData(android.net.Uri.parse("mailto:"));
        } else {
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, FileLogger.getShareUri(activity, attachment));
            // Lets the app picked in the chooser read the shared file uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body is optional; a null body adds no text extra.
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        try {
            // A failure to start any activity from the chooser is logged, not thrown to the
            // caller.
            activity.startActivity(Intent.createChooser(intent, subject));
        } catch (Exception e) {
            LogTool.e(TAG, "sendEmailWithAttachment failed: %s", e.getMessage());
        }
    }
}
