package com.velsavan.core.logger;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.velsavan.core.LogTool;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the SDK log to files/zensdk/zensdk.log. When the file passes 2 MB it is moved to
 * zensdk.log.1 (one old file is kept). {@link #export()} copies both into cache/zensdk/ for
 * attaching to a mail or a share intent.
 */
public class FileLogger implements LogTool.Logger {
    private static final long MAX_SIZE = 2L * 1024 * 1024;
    private static final String LEVELS = "??VDIWEA";

    private final File dir;
    private final File logFile;
    private final File exportDir;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private Writer writer;

    public FileLogger(Context context) {
        dir = new File(context.getFilesDir(), "zensdk");
        logFile = new File(dir, "zensdk.log");
        exportDir = new File(context.getCacheDir(), "zensdk");
    }

    @Override
    public synchronized void log(int priority, String tag, String message) {
        try {
            if (writer == null) {
                dir.mkdirs();
                writer = new FileWriter(logFile, true);
            }
            char level = priority >= 0 && priority < LEVELS.length() ? LEVELS.charAt(priority) : '?';
            writer.write(timeFormat.format(new Date()) + " " + level + "/" + tag + ": " + message + "\n");
            writer.flush();
            if (logFile.length() > MAX_SIZE) {
                writer.close();
                writer = null;
                Files.move(logFile.toPath(), new File(dir, "zensdk.log.1").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            Log.e("tortanix", "FileLogger failed to write: " + e.getMessage());
        }
    }

    /**
     * The older file (if any) followed by the current one, in one file under the cache folder.
     */
    public synchronized File export() {
        try {
            exportDir.mkdirs();
            File out = new File(exportDir, "zensdk_log.txt");
            File old = new File(dir, "zensdk.log.1");
            try (java.io.OutputStream os = Files.newOutputStream(out.toPath())) {
                if (old.exists()) Files.copy(old.toPath(), os);
                if (logFile.exists()) Files.copy(logFile.toPath(), os);
            }
            return out;
        } catch (IOException e) {
            Log.e("tortanix", "FileLogger failed to export: " + e.getMessage());
            return null;
        }
    }

    /**
     * content:// address of an exported log file, through the SDK's file provider.
     */
    public static Uri getShareUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".zensdk.fileprovider", file);
    }
}
