package com.velsavan.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.velsavan.core.logger.FileLogger;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's one logger. Messages go to every installed {@link Logger}: logcat by default, plus the
 * {@link FileLogger} that ZenApp adds (test mode) or puts in place of logcat (production).
 * A message with arguments is formatted with String.format; without arguments it is written as is.
 */
public class LogTool {
    private static final String DEFAULT_TAG = "tortanix";

    public interface Logger {
        void log(int priority, String tag, String message);
    }

    private static final Logger LOGCAT = Log::println;

    private static final List<Logger> loggers = new CopyOnWriteArrayList<>(new Logger[]{LOGCAT});

    protected LogTool() {
    }

    public static void setLogger(Logger logger) {
        loggers.clear();
        loggers.add(logger);
    }

    public static void addLogger(Logger logger) {
        loggers.add(logger);
    }

    public static void v(String message) { log(Log.VERBOSE, DEFAULT_TAG, message); }

    public static void d(String message) { log(Log.DEBUG, DEFAULT_TAG, message); }

    public static void i(String message) { log(Log.INFO, DEFAULT_TAG, message); }

    public static void w(String message) { log(Log.WARN, DEFAULT_TAG, message); }

    public static void e(String message) { log(Log.ERROR, DEFAULT_TAG, message); }

    public static void v(String tag, String format, Object... args) { log(Log.VERBOSE, tag, format(format, args)); }

    public static void d(String tag, String format, Object... args) { log(Log.DEBUG, tag, format(format, args)); }

    public static void i(String tag, String format, Object... args) { log(Log.INFO, tag, format(format, args)); }

    public static void w(String tag, String format, Object... args) { log(Log.WARN, tag, format(format, args)); }

    public static void e(String tag, String format, Object... args) { log(Log.ERROR, tag, format(format, args)); }

    private static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return String.valueOf(format);
        }
        try {
            return String.format(format, args);
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder(format);
            for (Object arg : args) {
                sb.append(' ').append(arg);
            }
            return sb.toString();
        }
    }

    private static void log(int priority, String tag, String message) {
        String t = tag == null ? DEFAULT_TAG : tag;
        String m = message == null ? "null" : message;
        for (Logger logger : loggers) {
            try {
                logger.log(priority, t, m);
            } catch (Exception ignored) {
                // a failing logger must not break the caller
            }
        }
    }

    private static FileLogger getFileLogger() {
        for (Logger logger : loggers) {
            if (logger instanceof FileLogger) {
                return (FileLogger) logger;
            }
        }
        return null;
    }

    /**
     * Copies the current log file to a shareable file and returns it; null when no file logger is
     * installed or the copy fails.
     */
    public static File exportLogFile() {
        FileLogger fileLogger = getFileLogger();
        return fileLogger == null ? null : fileLogger.export();
    }

    /**
     * Hands the exported log to the uploader. Returns whether the upload reported success.
     */
    public static boolean uploadLog(LogUploader uploader, String userId) {
        File file = exportLogFile();
        if (uploader == null || file == null) {
            w(DEFAULT_TAG, "uploadLog skipped, uploader: %s, log file: %s", uploader, file);
            return false;
        }
        try {
            return uploader.uploadLog(file, userId);
        } catch (Exception e) {
            e(DEFAULT_TAG, "uploadLog failed: %s", e.getMessage());
            return false;
        }
    }

    /**
     * Opens the system share sheet with the exported log file attached.
     */
    public static void shareLog(Activity activity) {
        File file = exportLogFile();
        if (activity == null || file == null) {
            e(DEFAULT_TAG, "shareLog failed, activity: %s, log file: %s", activity, file);
            return;
        }
        Uri uri = FileLogger.getShareUri(activity, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.runOnUiThread(() -> activity.startActivity(Intent.createChooser(intent, "Share log")));
    }
}
