/*
 * Preloads part of a video ("smart" caching) using the PreloadMessage's progress, duration and
 * smooth-play time. It downloads only as many bytes as those values call for, then completes the
 * message, stops the download and hands the URL to idle caching for the rest. The manager is told
 * SMART_CACHE_STARTED before the work is queued on its smart pool, holds the downloader record
 * while the work runs, and receives SMART_CACHE_COMPLETED after the record is removed. This code
 * never completes or reports a message that is already cancelled. A download that reaches 99
 * percent finishes without a hand-off.
 */
package com.zeus.gmc.sdk.mobileads.columbus.internal.smartcache;

import android.content.Context;
import android.net.Uri;

import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.common.MediaItem;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.cache.CacheDataSource;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.offline.Downloader;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.offline.ProgressiveDownloader;
import com.zeus.gmc.sdk.mobileads.columbus.internal.cache.CacheUtil;
import com.zeus.gmc.sdk.mobileads.columbus.internal.cache.PreloadMessage;
import com.zeus.gmc.sdk.mobileads.columbus.internal.thread.ThreadPool;
import com.zeus.gmc.sdk.mobileads.columbus.media3.smart.CacheEvent;
import com.zeus.gmc.sdk.mobileads.columbus.util.MLog;

import java.util.concurrent.CancellationException;

public class SmartCacheDownloader {
    final SmartCacheManager cacheManager;
    final Context context;
    private static final String TAG = "SmartCacheDownloader";
    private static volatile SmartCacheDownloader instance;
    private final CacheDataSource.Factory cacheDataSourceFactory;


    private SmartCacheDownloader(Context context) {
        this.context = context.getApplicationContext();
        this.cacheManager = SmartCacheManager.getInstance(this.context);
        this.cacheDataSourceFactory = CacheUtil.getCacheDataSourceFactory(this.context);
    }

    private void cancelDownloader(ProgressiveDownloader downloader) {
        if (downloader == null) {
            return;
        }
        ThreadPool.executor.execute(() -> {
            try {
                downloader.cancel();
                MLog.i(TAG, "preloadVideo cancel() done");
            } catch (Exception e) {
                MLog.e(TAG, "cancel downloader error", e);
            }
        });
    }

    /**
     * 开始智能预加载
     *
     * @param message 加载视屏结果
     */
    public void startSmartDownload(final PreloadMessage message) {
        if (message == null) {
            MLog.e(TAG, "startSmartDownload: message is null");
            return;
        }
        final String url = message.url;
        // The ratio of message.progress to durationTotal as a percentage: a progress of 3000 out
        // of a durationTotal of 10000 gives 30.
        float percentDownloaded = (100.0f * message.progress) / message.durationTotal;
        // Capped at 99 so the byte threshold derived from it stays below the 99 percent completion
        // branch in the callback.
        final float targetPercentDownloaded = percentDownloaded >= 100 ? 99 : percentDownloaded;

        //通知智能缓存任务已开始
        cacheManager.handleEvent(CacheEvent.SMART_CACHE_STARTED, url);


        // The smart pool has three threads, so at most three smart preloads run together; the rest
        // wait in its queue.
        cacheManager.getSmartExecutor().execute(() -> {
            try {
                MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
                final ProgressiveDownloader downloader = new ProgressiveDownloader(mediaItem,
                        cacheDataSourceFactory);
                //保存下载状态
                cacheManager.putSmartDownload(url, downloader);

                downloader.download(new Downloader.ProgressListener() {
                    private static final float COMPLETE_PERCENT = 99.0f;
                    // minSize and videoBitrate are computed on the first callback that has a known
                    // length, then reused for the rest of this download.
                    private long minSize = -1;//最小缓存长度
                    private long videoBitrate = -1;//视频码率：Byte/S
                    private final float durationTotal = message.durationTotal;//视频总时长
                    private final Integer smoothPlayTime = message.smoothPlayTime;//流畅播放时长

                    @Override
                    public void onProgress(long contentLength, long bytesDownloaded, float percentDownloaded) {
                        if (MLog.isDebugOn()) {
                            MLog.d(TAG, "preloadVideo: contentLength " + contentLength +
                                    " percentDownloaded " + percentDownloaded + "  finalTargetPercentDownloaded: " + targetPercentDownloaded +
                                    " url = " + url
                            );
                        }

                        // A negative length means the size is not known yet, and no byte threshold
                        // can be derived until it is.
                        if (contentLength < 0) {
                            return;
                        }

                        //下载已基本完成，直接结束智能缓存
                        if (percentDownloaded >= COMPLETE_PERCENT) {
                            if (message != null && !message.cancelled) {
                                message.currentBandwidth = BandwidthMeter.getInstance(context).getBandwidth();
                                message.complete();

                                //通知结束智能缓存
                                cacheManager.removeSmartDownload(url);


                                cacheManager.handleEvent(CacheEvent.SMART_CACHE_COMPLETED, url);
                                if (MLog.isDebugOn()) {
                                    MLog.d(TAG, "remove url: ", url);
                                    MLog.d(TAG,
                                            "percentDownloaded: " + percentDownloaded
                                    );
                                }
                            }
                            return;
                        }


                        if (minSize == -1) {
                            // The byte share matching the target percentage: 30 percent of a
                            // 2,000,000-byte file gives 600,000.
                            minSize = (long) (targetPercentDownloaded * contentLength / 100.0f);
                        }

                        if (videoBitrate == -1 && durationTotal > 0) {
                            // Bytes per unit of duration, times 1000. If durationTotal is in
                            // milliseconds, 2,000,000 bytes over 10000 gives 200,000 bytes per
                            // second. It stays -1 when the duration is not positive.
                            videoBitrate = (long) ((contentLength / durationTotal) * 1000);
                        }
                        //当前带宽
                        long currentBandwidth = BandwidthMeter.getInstance(context).getBandwidth();
                        long size;
                        if (smoothPlayTime != null && smoothPlayTime > 0) {
                            // Bytes needed to cover the gap between bitrate and bandwidth over
                            // smoothPlayTime / 1000: (200,000 - 150,000) * 2.0 = 100,000 for a
                            // smoothPlayTime of 2000. Bandwidth above the bitrate makes this
                            // negative, which leaves minSize to decide.
                            size = (long) ((videoBitrate - currentBandwidth) * (smoothPlayTime / 1000.0));
                        } else {
                            size = 0;
                        }

                        if (MLog.isDebugOn()) {
                            MLog.d(TAG, "preloadVideo: size = " + size +
                                    " minSize = " + minSize + " bytesDownloaded = " + bytesDownloaded
                                    + " contentLength = " + contentLength + " durationTotal = " + durationTotal + " smoothPlayTime = "
                                    + smoothPlayTime + " videoBitrate = " + videoBitrate + " currentBandwidth = " + currentBandwidth);
                        }

                        // The larger threshold must be reached; with the numbers above that is
                        // max(100,000, 600,000) = 600,000 bytes.
                        if (bytesDownloaded < Math.max(size, minSize)) {
                            return;
                        }

                        if (message == null || message.cancelled) {
                            return;
                        }
                        // The message carries the bandwidth that was used in this callback's
                        // threshold.
                        message.currentBandwidth = currentBandwidth;
                        message.complete();
                        MLog.d(TAG, "load success url: ", url);

                        //取消下载
                        cancelDownloader(downloader);

                        //移除下载记录
                        cacheManager.removeSmartDownload(url);
                        //通知结束下载
                        cacheManager.handleEvent(CacheEvent.SMART_CACHE_COMPLETED, url);

                        if (MLog.isDebugOn()) {
                            MLog.d(TAG, "remove url: ", url);
                            MLog.d(TAG, "percentDownloaded: " + percentDownloaded);
                        }
                        //过度至待机缓存
                        if (!(percentDownloaded >= COMPLETE_PERCENT)) {
                            transferToIdleCache(url);
                        }
                    }
                });


            } catch (CancellationException cce) {
                if (MLog.isDebugOn()) {
                    MLog.d(TAG, "Download canceled: " + url, cce);
                }
            } catch (Exception e) {
                // Any other failure completes the message with the error, reports completion and
                // still moves the URL to idle caching.
                if (message != null && !message.cancelled) {
                    message.error = e;
                    message.currentBandwidth = BandwidthMeter.getInstance(context).getBandwidth();
                    message.complete();
                    cacheManager.removeSmartDownload(url);//移除下载记录
                    cacheManager.handleEvent(CacheEvent.SMART_CACHE_COMPLETED, url);//通知结束下载

                    if (MLog.isDebugOn()) {
                        MLog.d(TAG, "load success url: ", url);
                        MLog.d(TAG, "remove url: ", url);
                    }
                    transferToIdleCache(url);//过度至待机缓存
                }
                MLog.d(TAG, "Download canceled: " + url, e);
            }
        });

    }

    /**
     * Called after a smart preload stops early or fails. Whether anything runs is decided by
     * IdleCacheDownloader's own checks.
     */
    public void transferToIdleCache(String url) {
        MLog.d(TAG, "transferToIdleCache: ", url);
        IdleCacheDownloader.getInstance(context).startIdleDownload(url);
    }

    /**
     * Double-checked locking on the volatile field creates a single instance from the first
     * context passed.
     */
    public static SmartCacheDownloader getInstance(Context context) {
        if (instance == null) {
            synchronized (SmartCacheDownloader.class) {
                if (instance == null) {
                    instance = new SmartCacheDownloader(context);
                }
            }
        }
        return instance;
    }

}
