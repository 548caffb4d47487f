/*
 * Coordinates smart, player and idle caching through a single bit-mask state, two URL-keyed
 * download registries and a network listener. Downloaders and playback report CacheEvents to
 * handleEvent, which is synchronized: a smart or player start pauses idle downloads, and every
 * completion re-runs checkAndUpdateState. When the state is exactly inactive and idle records
 * remain, each recorded URL is restarted on the idle pool through IdleCacheDownloader, which puts
 * a fresh downloader into its entry. Pausing cancels an idle downloader but keeps its entry, so it
 * is the URL that gets resumed.
 */
package com.zeus.gmc.sdk.mobileads.columbus.internal.smartcache;

import android.content.Context;
import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.columbus.androidx.media3.exoplayer.offline.ProgressiveDownloader;
import com.zeus.gmc.sdk.mobileads.columbus.media3.smart.CacheEvent;
import com.zeus.gmc.sdk.mobileads.columbus.util.MLog;
import com.zeus.gmc.sdk.mobileads.columbus.util.network.manager.NetworkManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartCacheManager implements NetworkManager.NetworkListener {
    private static final String TAG = "SmartCacheManager";
    private static volatile SmartCacheManager instance;
    /**
     * Bits are SMART 1, PLAYER 2 and IDLE 4, so smart plus player is 3. The field is volatile so
     * the unsynchronized getters see the latest value.
     */
    private volatile int state = STATE_INACTIVE;
    /**
     * Smart downloads by URL. Here only its emptiness is read, to decide when the smart bit can be
     * cleared.
     */
    final Map<String, ProgressiveDownloader> smartDownloads = new ConcurrentHashMap<>();
    /**
     * Idle downloads by URL. An entry whose downloader is null was paused and is waiting to be
     * resumed.
     */
    final Map<String, DownloadEntry> idleDownloads = new ConcurrentHashMap<>();
    /**
     * URLs in playback, added and removed by the PLAYER_CACHE events. The idle downloader reads it
     * to skip or stop those URLs.
     */
    final Set<String> playingUrls = new HashSet<>();
    /**
     * Fixed pools cap concurrent work at three smart tasks and five idle tasks.
     */
    private final ExecutorService smartExecutor = Executors.newFixedThreadPool(3);
    private final ExecutorService idleExecutor = Executors.newFixedThreadPool(5);
    private final Context context;
    private static final int STATE_INACTIVE = 0;
    private static final int STATE_SMART = 1;
    private static final int STATE_PLAYER = 2;
    private static final int STATE_IDLE = 4;
    private static final int STATE_SMART_AND_PLAYER = STATE_SMART | STATE_PLAYER;

    public boolean isSmartActive() {
        return (state & STATE_SMART) != 0;
    }

    public boolean isPlayerActive() {
        return (state & STATE_PLAYER) != 0;
    }

    public boolean isIdleActive() {
        return (state & STATE_IDLE) != 0;
    }

    public boolean isInactive() {
        return state == STATE_INACTIVE;
    }

    public boolean isSmartAndPlayerActive() {
        return (state & STATE_SMART_AND_PLAYER) == STATE_SMART_AND_PLAYER;
    }

    public ExecutorService getSmartExecutor() {
        return smartExecutor;
    }

    public ExecutorService getIdleExecutor() {
        return idleExecutor;
    }

    public void putSmartDownload(String url, ProgressiveDownloader downloader) {
        smartDownloads.put(url, downloader);
    }

    public void putIdleDownload(String url, ProgressiveDownloader downloader) {
        idleDownloads.put(url, new DownloadEntry(downloader));
    }


    public int getState() {
        return state;
    }

    @Override
    public void onNetworkChanged() {
        // Clears every bit, including smart and player, so the check that follows can resume idle
        // downloads that still have entries.
        state = STATE_INACTIVE;
        checkAndUpdateState();
    }

    private SmartCacheManager(Context context) {
        this.context = context;
        // Registers at construction, so network changes reach the singleton from its first use.
        NetworkManager.getInstance().addListener(this);
    }

    private void removeIdleDownload(String url) {
        if (TextUtils.isEmpty(url) || !idleDownloads.containsKey(url)) {
            return;
        }
        // When this is called from PLAYER_CACHE_STARTED, the pause just before it has already
        // nulled the downloader. The entry is then simply dropped, and the URL will not be
        // resumed.
        DownloadEntry downloadEntry = idleDownloads.remove(url);
        if (downloadEntry != null && downloadEntry.downloader != null) {
            downloadEntry.downloader.cancel();
        }
        MLog.d(TAG, "removeIdelDownload: ", url);

    }

    private void pauseIdleDownloads() {
        try {
            for (Map.Entry<String, DownloadEntry> entry : idleDownloads.entrySet()) {
                DownloadEntry downloadEntry = entry.getValue();
                if (downloadEntry != null && downloadEntry.downloader != null) {
                    downloadEntry.downloader.cancel();
                    // Nulling the downloader keeps the URL for a later resume, while making
                    // removeIdleDownloadIfMatch ignore the cancelled job.
                    downloadEntry.downloader = null;
                }
                MLog.d(TAG, "pauseIdleDownloads: ", entry.getKey());
            }
        } catch (Exception e) {
            MLog.d(TAG, "pauseIdelDownloads: ", e);
        }
    }

    private void restartIdleDownload(String url) {
        MLog.d(TAG, "restartIdelDownload: ", url);
        IdleCacheDownloader.getInstance(context).startIdleDownload(url);
    }

    private void resumeIdleDownloadsIfNeeded() {
        if (MLog.isDebugOn()) {
            MLog.d(TAG, "resumeIdelCacheDownloadsIfNeeded: "
                    + (state == STATE_INACTIVE && !idleDownloads.isEmpty())
                    + " idelDownloads.size():" + idleDownloads.size()
                    + " currentState:" + state);
        }
        // Runs only from a fully inactive state, so any smart or player bit blocks the resume.
        // Setting IDLE first makes a repeated check skip this while the restarts are still queued.
        if (state == STATE_INACTIVE && !idleDownloads.isEmpty()) {
            state = STATE_IDLE;
            MLog.d(TAG, "Restarting Idel cache. ");
            for (Map.Entry<String, DownloadEntry> entry : idleDownloads.entrySet()) {
                final String url = entry.getKey();
                //启动下载
                idleExecutor.execute(() -> {
                    restartIdleDownload(url);
                });
            }
        }
    }

    private void checkAndUpdateState() {

        if (MLog.isDebugOn()) {
            MLog.d(TAG, "checkAndUpdateState: smartDownloads.isEmpty() && iisSmartActive() = " + (
                    smartDownloads.isEmpty() && isSmartActive()));
        }
        // The smart bit is cleared once no smart records remain; for example, state 3 becomes 2,
        // and the player bit still blocks resuming.
        if (smartDownloads.isEmpty() && isSmartActive()) {
            state &= ~STATE_SMART;
            resumeIdleDownloadsIfNeeded();
        }
        if (MLog.isDebugOn()) {
            MLog.d(TAG, "checkAndUpdateState: idelDownloads.isEmpty() && isIdelActive() = " + (
                    idleDownloads.isEmpty()
                            && isIdleActive()));
        }
        // The IDLE bit is set but nothing is left to download, so the state returns to inactive.
        if (idleDownloads.isEmpty()
                && isIdleActive()
        ) {
            state = STATE_INACTIVE;
            return;
        }

        // Otherwise a resume is attempted, which does nothing unless the state is exactly
        // inactive.
        if (!idleDownloads.isEmpty()) {
            resumeIdleDownloadsIfNeeded();
            if (MLog.isDebugOn()) {
                MLog.d(TAG, "checkAndUpdateState: currentState = " + state);
            }
        }
    }

    public void removeSmartDownload(String url) {
        smartDownloads.remove(url);
    }


    /**
     * True only when neither the smart nor the player bit is set; the IDLE bit does not block a
     * start.
     */
    public boolean canStartIdleDownload() {
        return !isSmartActive()
                && !isPlayerActive();
    }

    public void removeIdleDownloadIfMatch(String url, ProgressiveDownloader progressiveDownloader) {
        DownloadEntry downloadEntry = idleDownloads.get(url);
        if (downloadEntry != null && downloadEntry.downloader == progressiveDownloader) {
            // The two-argument remove deletes only while the mapping is still this entry, so an
            // entry replaced in between survives.
            idleDownloads.remove(url, downloadEntry);
        }
    }

    public static SmartCacheManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SmartCacheManager.class) {
                if (instance == null) {
                    instance = new SmartCacheManager(context);
                }
            }
        }
        return instance;
    }

    public synchronized void handleEvent(CacheEvent event, String url) {
        if (MLog.isDebugOn()) {
            MLog.d(TAG, "handleEvent: ", event.name(), " url: ", url);
        }
        switch (event) {
            case SMART_CACHE_STARTED:
                pauseIdleDownloads();
                // The idle bit is swapped for the smart bit; other bits, such as PLAYER, are kept.
                state = (state & ~STATE_IDLE) | STATE_SMART;
                break;
            case SMART_CACHE_COMPLETED:
                checkAndUpdateState();
                break;
            case PLAYER_CACHE_STARTED:
                state |= STATE_PLAYER;
                // Playback pauses every idle download, then drops the playing URL's own entry so
                // that URL is not resumed.
                playingUrls.add(url);
                pauseIdleDownloads();
                removeIdleDownload(url);
                break;
            case PLAYER_CACHE_COMPLETED:
                playingUrls.remove(url);
                // The player bit clears only when the last playing URL ends.
                if (playingUrls.isEmpty()) {
                    state &= ~STATE_PLAYER;
                }
                checkAndUpdateState();
                break;
            case IDEL_CACHE_STARTED:
                // The idle bit is set only from the inactive state; a resume has already set it
                // before its restarts arrive here.
                if (state == STATE_INACTIVE) {
                    state = STATE_IDLE;
                }
                break;
            case IDEL_CACHE_COMPLETED:
                checkAndUpdateState();
                break;
            default:
                break;
        }
    }

}
