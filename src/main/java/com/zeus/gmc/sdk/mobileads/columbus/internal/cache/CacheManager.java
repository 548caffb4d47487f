/*
 * Builds one shared video cache and the data source factory that reads through it, so media is
 * served from disk when present and fetched upstream otherwise. createMediaSource asks
 * getCacheDataSourceFactory, which builds the factory once; building it calls getCache, which
 * creates a SimpleCache on external storage, falls back to internal storage, or returns a
 * NoOpCache. Network reads pass a listener that stores each URL's Content-Length in a shared
 * concurrent map, which getContentLength reads back. Cache keys are normalized URIs, so URLs
 * differing only in dot segments share entries.
 */
package com.zeus.gmc.sdk.mobileads.columbus.internal.cache;

import android.content.Context;
import android.net.Uri;

import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.common.MediaItem;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.database.DefaultDatabaseProvider;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.database.StandaloneDatabaseProvider;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.DataSource;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.DataSpec;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.DefaultDataSource;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.DefaultHttpDataSource;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.TransferListener;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.cache.Cache;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.cache.CacheDataSink;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.cache.CacheDataSource;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.cache.CacheKeyFactory;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.cache.SimpleCache;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.source.MediaSource;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.source.ProgressiveMediaSource;
import com.zeus.gmc.sdk.mobileads.columbus.internal.network.TransferListenerSampling;
import com.zeus.gmc.sdk.mobileads.columbus.util.MLog;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private static final String TAG = "CacheManager";
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes (100 MiB), which still fits in int arithmetic; it is
     * the eviction limit passed to the LRU evictor.
     */
    private static final long CACHE_SIZE_BYTES = 100 * 1024 * 1024;
    /**
     * Set by getCache and then reused by the factory, because SimpleCache allows only one instance
     * per directory in a process.
     */
    private static Cache cache;
    private static CacheDataSource.Factory cacheDataSourceFactory;
    /**
     * Maps a URL string to its reported Content-Length; only positive values are stored, and a
     * concurrent map lets listener callbacks write while other threads read.
     */
    private static Map<String, Long> contentLengths = new ConcurrentHashMap<>();
    /**
     * Attached to the DefaultDataSource layer; apart from recording lengths in onBytesTransferred,
     * its callbacks only log.
     */
    private static final TransferListener transferListener = new TransferListener() {
        @Override
        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            if (isNetwork) {
                log("onTransferInitializing");
            }
        }

        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            log("onTransferStart");
        }

        @Override
        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
            try {
                // Only network transfers with response headers and a URI can yield a length; cache
                // reads report isNetwork false and are skipped.
                if (isNetwork
                        && source != null && source.getResponseHeaders() != null
                        && dataSpec != null && dataSpec.uri != null) {
                    String url = dataSpec.uri.toString();
                    // getContentLength returns -1 when nothing is stored, so the header is parsed
                    // only until the first positive value is recorded for this URL.
                    if (url != null && getContentLength(url) <= 0) {
                        Map<String, List<String>> headers = source.getResponseHeaders();
                        if (headers.containsKey("Content-Length")) {
                            List<String> contentLengthList = headers.get("Content-Length");
                            // Takes the first header value, e.g. "2048" becomes 2048; for a ranged
                            // request this is the range's length. A malformed value throws
                            // NumberFormatException, which the catch below absorbs.
                            long fetchedContentLength = Long.parseLong(contentLengthList.get(0));

                            if (fetchedContentLength > 0) {
                                contentLengths.put(url, fetchedContentLength);
                                log("onBytesTransferred Content-Length: " + fetchedContentLength);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure here is only logged, so recording a length can never interrupt the
                // transfer itself.
                MLog.e(TAG, "onBytesTransferred error:", e);
            }
        }

        @Override
        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
            if (isNetwork) {
                log("onTransferEnd");
            }
        }
    };

    private CacheManager() {
    }

    public static CacheDataSource.Factory getCacheDataSourceFactory(Context context) {
        // Checked again inside the lock so two threads racing here build only one factory; the
        // application context avoids keeping an Activity in a static field.
        if (cacheDataSourceFactory == null) {
            synchronized (CacheManager.class) {
                if (cacheDataSourceFactory == null) {
                    cacheDataSourceFactory = createCacheDataSourceFactory(context.getApplicationContext());
                }
            }
        }
        return cacheDataSourceFactory;
    }

    /**
     * Layers from outside in: CacheDataSource over DefaultDataSource over DefaultHttpDataSource,
     * with the sampling listener on HTTP and the local listener on the middle layer.
     * FLAG_IGNORE_CACHE_ON_ERROR makes a cache error fall back to reading upstream. Writes use a
     * 20 KiB buffer and 5 MiB fragments, so a 12 MiB video is stored as spans of 5, 5 and 2 MiB.
     */
    private static CacheDataSource.Factory createCacheDataSourceFactory(Context context) {
        // Uses the same instance as getCache, so the data source and the write sink both go to one
        // cache.
        Cache cache = getCache(context);

        // Set up an http data source factory to fetch data from the network
        DefaultHttpDataSource.Factory httpDataSourceFactory =
                new DefaultHttpDataSource.Factory().setTransferListener(TransferListenerSampling.getInstance(context).getTransferListener());

        // Wrap the http factory in a default data source that records content lengths
        DefaultDataSource.Factory defaultDataSourceFactory = new DefaultDataSource.Factory(context, httpDataSourceFactory)
                .setTransferListener(transferListener);

        // Set up a cache data source factory for caching downloaded data
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(defaultDataSourceFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .setCacheWriteDataSinkFactory(new CacheDataSink.Factory()
                        .setCache(cache)
                        .setBufferSize(20 * 1024)
                        .setFragmentSize(5 * 1024 * 1024)
                )
                .setCacheKeyFactory(new NormalizingCacheKeyFactory());
    }

    static void log(String message) {
        logDebug(message);
    }

    private static void logDebug(String message) {
        MLog.d(TAG, message);
    }

    /**
     * generate MediaSource
     */
    public static MediaSource createMediaSource(Context context, String url) {
        try {
            // Progressive playback reads the whole URL through the caching factory; any exception,
            // such as a bad URL, yields null, which callers must handle.
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(getCacheDataSourceFactory(context.getApplicationContext()))
                    .createMediaSource(MediaItem.fromUri(Uri.parse(url)));
            return mediaSource;
        } catch (Exception e) {
            MLog.e(TAG, "error:", e);
            return null;
        }
    }


    public static long getContentLength(String url) {
        // Example: a stored 2048 returns 2048; an unknown URL returns -1.
        Long contentLength = contentLengths.get(url);
        if (contentLength != null && contentLength > 0) {
            return contentLength;
        }
        return -1L;
    }

    public static Cache getCache(Context context) {
        // Same once-only locking as the factory; the first caller's context decides where the
        // cache lives.
        if (cache == null) {
            synchronized (CacheManager.class) {
                if (cache == null) {
                    cache = createCache(context.getApplicationContext());
                }
            }
        }

        return cache;
    }

    /**
     * create the video cache
     */
    private static Cache createCache(Context context) {
        // Tries the external cache directory first, then the internal one if creating it fails; if
        // both fail, or any step throws, a NoOpCache is returned instead of a SimpleCache.
        try {
            File cacheDirectory;

            // Attempt to use the external cache directory first
            File externalCacheDir = context.getExternalCacheDir();
            cacheDirectory = new File(externalCacheDir, "columbus_video_cache");

            // An existing directory is used as is; the internal fallback is tried only when mkdirs
            // fails.
            if (!cacheDirectory.exists()) {
                if (!cacheDirectory.mkdirs()) {
                    logDebug("Failed to create cache directory in external cache directory: " + cacheDirectory.getAbsolutePath());

                    // Attempt to fall back to the internal cache directory
                    File internalCacheDir = context.getCacheDir();
                    if (internalCacheDir != null) {
                        cacheDirectory = new File(internalCacheDir, "columbus_video_cache");

                        if (!cacheDirectory.exists()) {
                            if (!cacheDirectory.mkdirs()) {
                                // Fallback to internal cache failed as well
                                logDebug("Failed to create cache directory in internal cache directory:: " + cacheDirectory.getAbsolutePath());
                                // Both locations failed, so a NoOpCache is returned rather than a
                                // SimpleCache.
                                return new NoOpCache();
                            }
                        }
                    } else {
                        MLog.e(TAG, "Internal cache directory is unavailable, returning NoOpCach");
                        return new NoOpCache();
                    }
                    // Successfully created in internal cache directory
                }
            }

            // Once total cached bytes exceed 100 MiB, the least recently used spans are removed
            // first.
            LeastRecentlyUsedCacheEvictor cacheEvictor = new LeastRecentlyUsedCacheEvictor(CACHE_SIZE_BYTES);
            // The database provider keeps the cache index; StandaloneDatabaseProvider opens its
            // own SQLite database for this context.
            StandaloneDatabaseProvider standaloneDatabaseProvider = new StandaloneDatabaseProvider(context);
            DefaultDatabaseProvider databaseProvider = new DefaultDatabaseProvider(standaloneDatabaseProvider);
            return new SimpleCache(cacheDirectory, cacheEvictor, databaseProvider);
        } catch (Exception e) {
            MLog.e(TAG, "Cache initialization exception", e);
            return new NoOpCache();
        }
    }

    /**
     * KeyFactory for url normalized
     */
    private static class NormalizingCacheKeyFactory implements CacheKeyFactory {
        @Override
        public String buildCacheKey(DataSpec dataSpec) {
            if (dataSpec != null && dataSpec.uri != null) {
                try {
                    String uriString = dataSpec.uri.toString();
                    URI uri = new URI(uriString);
                    // return normalized URL as key
                    return uri.normalize().toString();
                } catch (Exception e) {
                    MLog.e(TAG, "Error normalizing URI: " + dataSpec.uri, e);
                    // A string that java.net.URI rejects, such as one with spaces, falls back to
                    // the raw URI text as the key.
                    return dataSpec.uri.toString();
                }
            }
            // With no URI there is nothing to key on, so null is returned.
            return null;
        }
    }

}
