/*
 * Downloads a video URL in the background ("idle" caching) into the shared media cache, but only
 * while SmartCacheManager reports that neither smart preloading nor playback is active.
 * startIdleDownload records a new downloader with the manager, fires IDEL_CACHE_STARTED and runs
 * the download on the manager's idle pool. The progress callback stops the job if the URL starts
 * playing, and reports completion once the download passes 99.9 percent. Finishing, failing and
 * yielding to playback all end in removeDownload. It drops the manager's record only if that
 * record still holds this downloader, then fires IDEL_CACHE_COMPLETED so the manager can
 * re-evaluate its state.
 */
package com.zeus.gmc.sdk.mobileads.columbus.internal.smartcache;

import android.content.Context;
import android.net.Uri;

import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.common.MediaItem;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.cache.CacheDataSource;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.offline.Downloader;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.offline.ProgressiveDownloader;
import com.zeus.gmc.sdk.mobileads.columbus.internal.cache.CacheUtil;
import com.zeus.gmc.sdk.mobileads.columbus.internal.thread.ThreadPool;
import com.zeus.gmc.sdk.mobileads.columbus.media3.smart.CacheEvent;
import com.zeus.gmc.sdk.mobileads.columbus.util.MLog;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class IdleCacheDownloader {
    /**
     * Singleton that holds the idle download records, the set of playing URLs, the idle thread
     * pool and the cache state machine that this class reads and updates.
     */
    final SmartCacheManager cacheManager;
    private final Context context;
    private static final String TAG = "IdleCacheDownloader";
    private static volatile IdleCacheDownloader instance;
    /**
     * Builds data sources from CacheUtil's cache, so every downloader created here writes into
     * that cache.
     */
    private final CacheDataSource.Factory cacheDataSourceFactory;


    private IdleCacheDownloader(Context context) {
        // Keeps the application context, so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.cacheManager = SmartCacheManager.getInstance(this.context);
        this.cacheDataSourceFactory = CacheUtil.getCacheDataSourceFactory(this.context);
    }

    private void cancelDownloader(ProgressiveDownloader downloader) {
        if (downloader == null) {
            return;
        }
        // Cancellation is posted to the shared ThreadPool, so the caller (here, the progress
        // callback on the download thread) returns without waiting for it.
        ThreadPool.executor.execute(() -> {
            try {
                downloader.cancel();
                MLog.i(TAG, "preloadVideo cancel() done");
            } catch (Exception e) {
                MLog.e(TAG, "cancel downloader error", e);
            }
        });
    }

    //移除待机下载记录，并通知待机缓存结束
    final void removeDownload(String url, ProgressiveDownloader progressiveDownloader) {
        // The identity check leaves two kinds of entry in place: a newer entry for the same URL
        // (for example, one created by a restart), and an entry whose downloader was cleared by a
        // pause.
        cacheManager.removeIdleDownloadIfMatch(url, progressiveDownloader);
        cacheManager.handleEvent(CacheEvent.IDEL_CACHE_COMPLETED, url);
    }

    /**
     * Double-checked locking on the volatile field creates a single instance; it keeps the context
     * from the first call.
     */
    public static IdleCacheDownloader getInstance(Context context) {
        if (instance == null) {
            synchronized (IdleCacheDownloader.class) {
                if (instance == null) {
                    instance = new IdleCacheDownloader(context);
                }
            }
        }
        return instance;
    }


    /**
     * 开始待机缓存下载
     *
     * @param url 视频资源 URL
     */
    public void startIdleDownload(String url) {
        if (MLog.isDebugOn()) {
            MLog.d(TAG, "Current status: " + cacheManager.getState() + " url: " + url);
        }
        // Refused while the smart or player bit is set. In that case the URL is not recorded here,
        // so a later resume only picks it up if an entry already existed.
        if (!cacheManager.canStartIdleDownload()) {
            MLog.d(TAG, "Idel cache is temporarily inactive.");
            return;
        }

        //正在播放中，则不继续下载
        if (cacheManager.playingUrls.contains(url)) {
            MLog.d(TAG, "URL is playing, skipping Idel download: ", url);
            return;
        }


        cacheManager.handleEvent(CacheEvent.IDEL_CACHE_STARTED, url);
        MLog.d(TAG, "IDLE CACHE STARTED: ", url);

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        final ProgressiveDownloader downloader = new ProgressiveDownloader(mediaItem,
                cacheDataSourceFactory);


        // Replaces any earlier entry for the URL, which lets a resumed download take over a record
        // that was paused.
        cacheManager.putIdleDownload(url, downloader);
        //异步子线程下载资源
        cacheManager.getIdleExecutor().execute(() -> {
            try {
                // A flag for this run only, so completion is reported once even if several
                // callbacks report 99.9 percent or more.
                AtomicBoolean flag = new AtomicBoolean(false);
                downloader.download(new Downloader.ProgressListener() {
                    @Override
                    public void onProgress(long contentLength, long bytesDownloaded,
                                           float percentDownloaded) {
                        // Playback of this URL started after the job began, so the download is
                        // cancelled and its record dropped.
                        if (cacheManager.playingUrls.contains(url)) {
                            MLog.d(TAG, "URL is playing, skipping Idel download: ", url);
                            cancelDownloader(downloader);
                            removeDownload(url, downloader);
                            MLog.d(TAG, "remove url: ", url);
                            return;
                        }
                        //如果ExoPlayer 认为视频加载完成，通过：percentDownloaded >= 99.9 程序加载完成
                        if (percentDownloaded >= 99.9f && flag.compareAndSet(false, true)) {
                            MLog.d(TAG, "IDLE CACHE COMPLETED: ", url);
                            removeDownload(url, downloader);
                            MLog.d(TAG, "remove url: ", url);
                        }
                    }
                });
            } catch (CancellationException cce) {
                MLog.d(TAG, "Download canceled: " + url, cce);
            } catch (Exception e) {
                // Any other failure gives up on the URL and still reports the idle job as
                // completed.
                removeDownload(url, downloader);
                MLog.d(TAG, "Download failed: " + url, e);
            }
        });
    }

}
