/*
 * Gets one video frame from media already stored in a media3 Cache. The public overloads move the
 * work to the background executor, which takes the file of the first cached span for the URL and
 * asks MediaMetadataRetriever for the frame closest to a requested time. The callback then
 * receives the Bitmap, or null if any step failed.
 */
package com.zeus.gmc.sdk.mobileads.columbus.internal.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.cache.Cache;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.cache.CacheSpan;
import com.zeus.gmc.sdk.mobileads.columbus.internal.executor.ThreadPools;
import com.zeus.gmc.sdk.mobileads.columbus.util.MLog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Set;

public class VideoFrameExtractor {

    private static final String TAG = "VideoMetadataUtil";


    /**
     * durationMs already holds microseconds here, the unit getFrameAtTime expects. Example:
     * 3,000,000 becomes 2,500,000, and anything up to 500,000 is clamped to 0, the first frame.
     * The retriever is released on every path, and a null or recycled frame gives null.
     */
    private static Bitmap retrieveFrame(File file, long durationMs) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            // Take the frame half a second before the requested time
            long duration = durationMs - 500000;
            mediaMetadataRetriever.setDataSource(openFileDescriptor(file.getAbsolutePath()));
            bitmap = mediaMetadataRetriever.getFrameAtTime(duration <= 0 ? 0 : duration, MediaMetadataRetriever.OPTION_CLOSEST);
            if (bitmap == null || bitmap.isRecycled()) {
                return null;
            }

        } catch (Exception e) {
            MLog.e(TAG, "Error retrieving metadata from file: " + e.getMessage());
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                MLog.e(TAG, "Error releasing MediaMetadataRetriever: " + e.getMessage());
            }
        }

        return bitmap;
    }


    private static Bitmap extractFirstCachedFrame(Context context, String url, Cache cache, int durationMs) {
        Bitmap bitmap = null;
        try {
            // Only the first span returned by the set's iterator is read, so the frame comes from
            // that one cache file. An empty set throws, which is caught and gives null.
            Set<CacheSpan> cachedSpans = cache.getCachedSpans(Uri.parse(url).toString());
            File file = cachedSpans.iterator().next().file;
            // Converts milliseconds to microseconds: 3000 ms becomes 3,000,000.
            int frameDuration = durationMs * 1000;
            bitmap = retrieveFrame(file, frameDuration);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Asks for time 0, which the half-second offset clamps to the first frame.
     */
    public static void extractFirstCachedFrame(Context context, String url, Cache cache, FrameCallback callback) {
        extractFirstCachedFrame(context, url, cache, 0, callback);
    }

    /**
     * The callback runs on the background executor thread, not on the caller's thread, and
     * receives null when no frame could be read.
     */
    public static void extractFirstCachedFrame(final Context context, final String url, final Cache cache, final int durationMs, final FrameCallback callback) {
        ThreadPools.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = extractFirstCachedFrame(context, url, cache, durationMs);
                callback.onFrameExtracted(bitmap);
            }
        });
    }


    public interface FrameCallback {
        void onFrameExtracted(Bitmap bitmap);
    }


    private static FileDescriptor openFileDescriptor(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new IOException("File not found: " + filePath);
        }
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        return randomAccessFile.getFD();
    }
}
