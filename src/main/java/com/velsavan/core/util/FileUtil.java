/*
 * Reads files bundled in the app's assets and keeps Java-serialized objects in the app-private
 * files folder. isFileExist answers by trying to open the asset, and loadJsonFile throws
 * IOException on a null path or a read failure. The object reader and writer catch every failure,
 * log it, and report it as null or false instead.
 */
package com.velsavan.core.util;

import android.content.Context;
import android.content.res.Resources;

import com.velsavan.core.LogTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reading bundled asset files and keeping serialized objects in the app's files folder.
 */
public class FileUtil {
    private static final String TAG = "tortanix";

    public static boolean isFileExist(String assetPath, Resources resources) {
        if (assetPath == null) {
            return false;
        }
        // Existence is tested by opening the asset; try-with-resources closes the stream at once.
        try (InputStream in = resources.getAssets().open(assetPath)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The text of an asset file (UTF-8). */
    public static String loadJsonFile(String assetPath, Context context) throws IOException {
        if (assetPath == null) {
            throw new IOException("no asset path");
        }
        try (InputStream in = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoding only after all bytes are collected avoids splitting a multi-byte UTF-8
            // character across two chunks.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The object stored in files/fileName, or null when there is none or it is not a T. */
    public static <T> T readObjectFromFile(Context context, String fileName, String objectName, Class<T> type) {
        try (InputStream in = context.openFileInput(fileName);
             ObjectInputStream ois = new ObjectInputStream(in)) {
            Object object = ois.readObject();
            // An object of another class gives null rather than a ClassCastException.
            return type.isInstance(object) ? type.cast(object) : null;
        } catch (Exception e) {
            // Any failure, a missing file included, is logged at debug level and returns null.
            LogTool.d(TAG, "read %s from %s failed: %s", objectName, fileName, e.getMessage());
            return null;
        }
    }

    public static boolean writeObjectToFile(Object object, Context context, String fileName, String objectName) {
        // MODE_PRIVATE replaces an earlier file of the same name, so each file holds only the last
        // object written.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(object);
            return true;
        } catch (Exception e) {
            LogTool.e(TAG, "write %s to %s failed: %s", objectName, fileName, e.getMessage());
            return false;
        }
    }
}
