/*
 * Preloads progressive videos through media3's DefaultPreloadManager and reports each result
 * through one PreloadMessage per URL. addPreload stores the message and adds a MediaItem whose
 * ranking data is an Integer duration. statusControl turns that value into a target preload
 * status. The listener added in the constructor finds the message by URL and either completes it
 * and removes the item, or fails it on error. Media sources read through the shared cache data
 * source, so preloaded bytes go into the cache. preloadedKeys is a separate URL set that only
 * callers mark and query.
 */
package com.zeus.gmc.sdk.mobileads.columbus.internal.cache;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.common.C;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.common.MediaItem;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.DataSource;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.datasource.cache.CacheDataSource;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.source.MediaSource;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.source.ProgressiveMediaSource;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.source.preload.DefaultPreloadManager;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.source.preload.PreloadException;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.source.preload.PreloadManagerListener;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.source.preload.TargetPreloadStatusControl;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import com.zeus.gmc.sdk.mobileads.columbus.util.MLog;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VideoPreloadManager {
    private static final String TAG = "VideoPreloadManager";
    private static volatile VideoPreloadManager instance;
    private final DefaultPreloadManager preloadManager;
    private final Context appContext;
    /**
     * Sentinel ranking value that statusControl maps to a fixed long value instead of passing the
     * duration through.
     */
    public final static Integer DURATION_UNSET = -2;

    private Set<String> preloadedKeys = ConcurrentHashMap.newKeySet();


    /**
     * Items are built the same way every time, so removePreload can rebuild an equal item from the
     * URL to remove the one addPreload added.
     */
    private MediaItem createMediaItem(String url) {
        return new MediaItem.Builder().setUri(url).build();
    }

    /**
     * Builds a ProgressiveMediaSource over the given data source for every item. The DRM and
     * error-policy setters ignore their arguments and return this factory unchanged.
     */
    private class CachingMediaSourceFactory implements MediaSource.Factory {
        private final DataSource.Factory dataSourceFactory;

        public CachingMediaSourceFactory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }


        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            MLog.d(TAG, "createMediaSource: " + mediaItem);
            return mediaSource;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[]{C.CONTENT_TYPE_OTHER};
        }


        @Override
        public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            return this;
        }


        @Override
        public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            return this;
        }
    }


    private VideoPreloadManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        appContext = context.getApplicationContext();
        CacheDataSource.Factory cacheDataSourceFactory = CacheProvider.getCacheDataSourceFactory(appContext);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(appContext).build();
        // statusControl is a field initializer, so it is already set when the constructor body
        // passes it to the builder, even though it is declared further down.
        preloadManager = new DefaultPreloadManager.Builder(appContext, statusControl).setMediaSourceFactory(new CachingMediaSourceFactory(cacheDataSourceFactory))
                .setBandwidthMeter(bandwidthMeter).build();

        preloadManager.addListener(new PreloadManagerListener() {


            @Override
            public void onCompleted(MediaItem mediaItem) {
                // Items with no local configuration have no URI and are only logged.
                Uri uri = mediaItem.localConfiguration != null ? mediaItem.localConfiguration.uri : null;
                if (uri != null) {
                    String url = uri.toString();

                    String key = toKey(url);
                    MLog.d(TAG, "key: " + key);
                    PreloadMessage message = preloadMessages.get(key);
                    if (message != null) {
                        MLog.d(TAG, "onCompleted: " + message);
                        // After success the message stays in preloadMessages, but the item leaves
                        // the preload manager; invalidate makes the manager re-evaluate the items
                        // that remain.
                        message.complete();
                        preloadManager.remove(mediaItem);
                        preloadManager.invalidate();
                        MLog.d(TAG, "End URL: " + url + " message = " + message + " message.isPreloadSuccess = " + message.isPreloadSuccess);
                    }
                }
                MLog.d(TAG, "onCompleted: " + mediaItem + " url: " + uri);
            }

            @Override
            public void onError(PreloadException error) {
                Uri uri = error.mediaItem.localConfiguration != null ? error.mediaItem.localConfiguration.uri : null;
                if (uri != null) {
                    String url = uri.toString();

                    String key = toKey(url);
                    MLog.d(TAG, "key: " + key);
                    PreloadMessage message = preloadMessages.get(key);
                    if (message != null) {
                        // An error fails the message but leaves both the map entry and the item in
                        // the preload manager.
                        message.fail(error);
                    }
                }
                MLog.e(TAG, "onError: " + error.toString());
            }
        });
        // Assigned after the listener is added; the listener reads this field only when it is
        // invoked.
        preloadMessages = new ConcurrentHashMap<>();
    }

    /**
     * Drops the message together with all its callbacks and removes the matching item from the
     * preload manager.
     */
    public synchronized void removePreload(String key) {
        preloadMessages.remove(key);
        MediaItem mediaItem = createMediaItem(key);
        preloadManager.remove(mediaItem);
        preloadManager.invalidate();
        MLog.d(TAG, "removePreload: " + key);
    }


    private final TargetPreloadStatusControl<Integer> statusControl = new TargetPreloadStatusControl<Integer>() {
        @Override
        public TargetPreloadStatusControl.PreloadStatus getTargetPreloadStatus(Integer duration) {
            // Every branch asks for the same stage and only the value differs. The unset marker
            // gets a fixed large value, a positive duration such as 3000 is passed through as
            // 3000, and null, zero or any other negative gets 0.
            if (duration == DURATION_UNSET) {
                MLog.d(TAG, "getTargetPreloadStatus: duration == -1 || duration == -2");
                return new DefaultPreloadManager.Status(2, 1000000L);
            } else if (duration != null && duration > 0) {
                MLog.d(TAG, "getTargetPreloadStatus: duration = " + duration);
                return new DefaultPreloadManager.Status(2, (long) duration);
            } else {
                MLog.d(TAG, "getTargetPreloadStatus: duration is null or <= 0");
                return new DefaultPreloadManager.Status(2, 0);
            }
        }
    };

    public boolean isPreloadKey(String url) {
        if (preloadedKeys != null) {
            return preloadedKeys.contains(url);
        } else {
            return false;
        }
    }

    /**
     * Calling invalidate after add makes the manager recompute priorities and preload with the new
     * item included.
     */
    private void addMediaItemToPreloadManager(MediaItem mediaItem, int duration) {
        preloadManager.add(mediaItem, duration);
        preloadManager.invalidate();
        MLog.d(TAG, "addMediaItemToPreloadManager: " + mediaItem + " duration = " + duration);
    }

    private final Map<String, PreloadMessage> preloadMessages;

    /**
     * Synchronized with both removePreload overloads. A successful message is completed again and
     * no new preload starts. Otherwise the message is stored, keeping its original duration if it
     * is reused, and the item is added again with this call's duration.
     */
    public synchronized void addPreload(String url, int duration, PreloadCallback callback) {
        MediaItem mediaItem = createMediaItem(url);
        String key = toKey(url);
        PreloadMessage message = preloadMessages.get(key);

        if (message != null) {
            message.addCallback(callback);
            if (MLog.isDebugOn()) {
                MLog.d(TAG, "addPreload: " + url + " already preloaded " + " message = " + message + " message.isPreloadSuccess = " + message.isPreloadSuccess);
            }
            if (message.isPreloadSuccess == true) {
                message.complete();
                return;
            }
        } else {
            message = new PreloadMessage(url, duration, callback);
        }

        preloadMessages.put(key, message);
        addMediaItemToPreloadManager(mediaItem, duration);
        if (MLog.isDebugOn()) {
            MLog.d(TAG, "addPreload: " + url + " duration = " + duration);
        }

    }

    public void addPreloadedKey(String url) {
        if ((preloadedKeys == null) || (TextUtils.isEmpty(url))) {
            return;
        }
        preloadedKeys.add(url);
    }


    /**
     * Clears every message, dropping its callbacks, and releases the underlying preload manager.
     */
    public void release() {
        if (preloadMessages != null) {
            preloadMessages.clear();
        }
        if (preloadManager != null) {
            preloadManager.release();
        }
    }

    /**
     * Detaches one callback; the message and its preload carry on for any other callbacks.
     */
    public synchronized void removePreload(String key, PreloadCallback callback) {
        PreloadMessage message = preloadMessages.get(key);
        if (message != null) {
            message.removeCallback(callback);
        }
        MLog.d(TAG, "removePreload: " + key);
    }

    /**
     * Keys are the URL strings unchanged, both when addPreload stores a message and when the
     * listener looks one up with uri.toString().
     */
    private String toKey(String url) {
        return url;
    }


    /**
     * A null context on the first call throws IllegalArgumentException; once the instance exists,
     * the context argument is ignored.
     */
    public static VideoPreloadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VideoPreloadManager.class) {
                if (instance == null) {
                    instance = new VideoPreloadManager(context);
                }
            }
        }
        return instance;
    }
}
