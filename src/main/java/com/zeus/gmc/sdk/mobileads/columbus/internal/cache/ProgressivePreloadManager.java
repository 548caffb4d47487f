/*
 * Downloads part of each progressive video into the shared cache in the background and keeps one
 * PreloadMessage per URL in downloadMessages, so repeated requests for a URL add callbacks to the
 * same entry. addPreload runs a ProgressiveDownloader until a target share of the content is
 * reached, completes the message and then usually cancels the download. addPlaybackPreload
 * downloads nothing here and passes the message to SmartCacheDownloader instead. A separate set,
 * preloadedKeys, holds URLs that callers mark and query, and no download path touches it.
 */
package com.zeus.gmc.sdk.mobileads.columbus.internal.cache;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.common.MediaItem;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.cache.CacheDataSource;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.offline.ProgressiveDownloader;
import com.zeus.gmc.sdk.mobileads.columbus.internal.smartcache.SmartCacheDownloader;
import com.zeus.gmc.sdk.mobileads.columbus.internal.executor.ThreadPools;
import com.zeus.gmc.sdk.mobileads.columbus.internal.task.NamedTask;
import com.zeus.gmc.sdk.mobileads.columbus.util.MLog;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

public class ProgressivePreloadManager {
    private static final String TAG = "ProgressiveDownloader";
    /**
     * Set once by getInstance using double-checked locking; volatile makes the fully built object
     * visible to threads that skip the lock.
     */
    private static volatile ProgressivePreloadManager instance;
    private Context appContext;
    private CacheDataSource.Factory cacheDataSourceFactory = null;


    private Set<String> preloadedKeys = ConcurrentHashMap.newKeySet();


    private ProgressivePreloadManager(Context context) {
        // Both fields use the application context, so the singleton does not keep the context of
        // whoever created it first.
        cacheDataSourceFactory = CacheProvider.getCacheDataSourceFactory(context.getApplicationContext());
        appContext = context.getApplicationContext();
        downloadMessages = new ConcurrentHashMap<>();
    }

    /**
     * Only the map entry is removed; a download task that is already running still holds the
     * message and can still complete it.
     */
    public synchronized void removePreload(String key) {
        downloadMessages.remove(key);
        MLog.d(TAG, "removePreload: " + key);
    }


    public boolean isPreloadKey(String url) {
        if (preloadedKeys != null) {
            return preloadedKeys.contains(url);
        } else {
            return false;
        }
    }

    public void addPreloadedKey(String url) {
        if ((preloadedKeys == null) || (TextUtils.isEmpty(url))) {
            return;
        }
        preloadedKeys.add(url);
    }

    private final Map<String, PreloadMessage> downloadMessages;

    /**
     * The cancel call runs on the background executor instead of inline, and any failure there is
     * logged instead of reaching the caller.
     */
    private void cancelDownloader(ProgressiveDownloader downloader) {
        if (downloader == null) {
            return;
        }
        ThreadPools.BACKGROUND_EXECUTOR.execute(() -> {
            try {
                downloader.cancel();
                MLog.i(TAG, "preloadVideo cancel() done");
            } catch (Exception e) {
                MLog.e(TAG, "cancel downloader error", e);
            }
        });
    }


    /**
     * A message already marked successful is completed again and nothing is downloaded. Any other
     * message, new or reused, is stored under the URL and gets a fresh download task, so a pending
     * URL can have more than one task.
     */
    public void addPreload(String url, final int duration, final float durationTotal, boolean isLive, PreloadCallback callback) {
        final PreloadMessage message = downloadMessages.get(url);

        if (message != null) {
            message.addCallback(callback);
            if (MLog.isDebugOn()) {
                MLog.d(TAG, "addPreload: " + url + " already preloaded " + " message = " + message + " message.isPreloadSuccess = " + message.isPreloadSuccess);
            }
            if (message.isPreloadSuccess) {
                message.complete();
                return;
            }
        }

        PreloadMessage downloadMessage = message != null ? message : new PreloadMessage(url, duration, callback);
        downloadMessages.put(url, downloadMessage);

        // Target share of the content to download, capped just below complete
        float targetPercent = duration / durationTotal * 100;
        // Example: duration 5 with durationTotal 20 gives 25, and duration 30 with durationTotal
        // 20 gives 150, which is capped to 99. A durationTotal of 0 with a positive duration gives
        // infinity, which is also capped.
        if (targetPercent >= 100) {
            targetPercent = 99;
        }
        float finalTargetPercentDownloaded = targetPercent;
        boolean finalTargetPercentDownloaded2 = (targetPercent == 99);
        // At the 99 cap the download is handled like a live one: it is not cancelled after the
        // target is reached and runs to its end.
        boolean finalIsLive = finalTargetPercentDownloaded2 ? true : isLive;
        ThreadPools.BACKGROUND_EXECUTOR.execute(new NamedTask(TAG, "preloadVideo") {
            @Override
            protected void doWork() throws Exception {
                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
                // Each task builds its own downloader that writes through the shared
                // cacheDataSourceFactory.
                final ProgressiveDownloader downloader = new ProgressiveDownloader(mediaItem, cacheDataSourceFactory);
                try {
                    downloader.download((contentLength, bytesDownloaded, percentDownloaded) -> {
                        if (MLog.isDebugOn()) {
                            MLog.d(TAG, "preloadVideo: contentLength " + contentLength +
                                    " percentDownloaded " + percentDownloaded + "  finalTargetPercentDownloaded: " + finalTargetPercentDownloaded + " url = " + url);
                        }
                        // Runs on every progress report at or above the target. Messages already
                        // marked successful are skipped; otherwise the message is completed and a
                        // non-live download is cancelled so it stops fetching past the target.
                        if (percentDownloaded >= finalTargetPercentDownloaded) {
                            if (downloadMessage != null && !downloadMessage.isPreloadSuccess) {
                                downloadMessage.complete();
                                if (!finalIsLive) {
                                    cancelDownloader(downloader);
                                }
                            }
                        }

                    });
                } catch (CancellationException e) {
                    // A cancellation is only logged and leaves the message unchanged, including
                    // the one requested after the target was reached.
                    if (MLog.isDebugOn()) {
                        MLog.i(TAG, "preloadVideo error: " + url, e);
                    }
                } catch (Exception e) {
                    // Other failures are recorded only on a message that is not yet successful:
                    // the exception is stored before complete() is called, and the downloader is
                    // then cancelled.
                    if (downloadMessage != null && !downloadMessage.isPreloadSuccess) {
                        downloadMessage.exception = e;
                        downloadMessage.complete();
                        cancelDownloader(downloader);
                        MLog.e(TAG, "preloadVideo error: ", e);
                    }

                }

            }
        });
    }

    /**
     * Detaches one callback and keeps the entry, so other callbacks and any running download are
     * unaffected.
     */
    public synchronized void removePreload(String key, PreloadCallback callback) {
        final PreloadMessage message = downloadMessages.get(key);
        if (message != null) {
            message.removeCallback(callback);
        }
        MLog.d(TAG, "removePreload: " + key);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static ProgressivePreloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ProgressivePreloadManager.class) {
                if (instance == null) {
                    instance = new ProgressivePreloadManager(context);
                }
            }
        }
        return instance;
    }


    public void addPlaybackPreload(String url, final int playTime, final int smoothPlayTime, final float durationTotal, PreloadCallback callback) {
        if (MLog.isDebugOn()) {
            MLog.e(TAG, "url " + url + " playTime = " + playTime + " smoothPlayTime = " + smoothPlayTime + " durationTotal = " + durationTotal);
        }

        PreloadMessage message = downloadMessages.get(url);
        if (message != null) {
            message.addCallback(callback);
            if (MLog.isDebugOn()) {
                MLog.d(TAG, "addPreload: " + url + " already preloaded " + " message = " + message + " message.isPreloadSuccess = " + message.isPreloadSuccess);
            }

            if (message.isPreloadSuccess == true) {
                message.complete();
                SmartCacheDownloader.getInstance(appContext).addKey(url);
                return;
            }
        }

        // An existing message that has not succeeded is reused as it is, so it keeps its original
        // playTime, smoothPlayTime and durationTotal and only gains the new callback.
        if (message == null) {
            message = new PreloadMessage(url, playTime, smoothPlayTime, durationTotal, callback);
        }
        downloadMessages.put(url, message);
        SmartCacheDownloader.getInstance(appContext).addMessage(message);
    }


}
