/*
 * Records when offer-wall content was last loaded and judges from that time whether a cached load
 * is still fresh. The load time lives in private SharedPreferences, so it survives restarts and
 * every instance made with any Context of the app reads the same value. The expiry interval is
 * held per instance in memory and is not persisted. Callers record a load with markLoaded, clear
 * it with invalidateCache, and ask about freshness through isCacheValid, getRemainingCacheTime or
 * getCacheStatus, each of which reads the stored time again.
 */
package com.velsavan.offerwall.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsavan.core.LogTool;
import com.velsavan.offerwall.OfferWallConstants;

/**
 * 缓存管理器
 *
 * 管理OfferWall的本地缓存状态
 */
public class OfferWallCacheManager {

    private static final String TAG = "[ZenOfferWall]";
    private static final String PREFS_NAME = "zen_offerwall_cache";
    private static final String KEY_LAST_LOAD_TIME = "last_load_time";

    // 缓存有效期（毫秒）
    private long cacheExpirationInterval = OfferWallConstants.DEFAULT_CACHE_EXPIRATION_MS; // 默认30分钟

    private final SharedPreferences prefs;

    public OfferWallCacheManager(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取缓存有效期（毫秒）
     */
    public long getCacheExpirationInterval() {
        return cacheExpirationInterval;
    }

    /**
     * 设置缓存有效期（毫秒）
     */
    public void setCacheExpirationInterval(long cacheExpirationInterval) {
        this.cacheExpirationInterval = cacheExpirationInterval;
    }

    /**
     * 获取上次加载时间
     *
     * @return 上次加载时间戳，如果从未加载返回0
     */
    public long getLastLoadTime() {
        // A stored value of 0 and a missing key both read as 0, and every caller below treats that
        // as never loaded.
        return prefs.getLong(KEY_LAST_LOAD_TIME, 0);
    }

    /**
     * 检查缓存是否有效
     *
     * @return true表示缓存有效，false表示需要重新加载
     */
    public boolean isCacheValid() {
        long lastLoadTime = getLastLoadTime();

        if (lastLoadTime == 0) {
            // 从未加载过
            return false;
        }

        // A stored time later than the current clock gives a negative elapsed value, which counts
        // as valid here.
        long elapsed = System.currentTimeMillis() - lastLoadTime;
        return elapsed < cacheExpirationInterval;
    }

    /**
     * 获取缓存剩余有效时间（毫秒）
     *
     * @return 剩余有效时间，0表示已过期或从未加载
     */
    public long getRemainingCacheTime() {
        long lastLoadTime = getLastLoadTime();

        if (lastLoadTime == 0) {
            return 0;
        }

        long elapsed = System.currentTimeMillis() - lastLoadTime;
        long remaining = cacheExpirationInterval - elapsed;

        // Clamped so an expired cache reports 0 instead of a negative value; for example, an
        // interval of 60000 with 45500 ms elapsed leaves 14500.
        return Math.max(0, remaining);
    }

    /**
     * 标记为已加载
     * 调用时间戳会被保存
     */
    public void markLoaded() {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an isCacheValid call straight after this already sees the new time.
        prefs.edit()
            .putLong(KEY_LAST_LOAD_TIME, System.currentTimeMillis())
            .apply();

        LogTool.i(TAG, "Cache marked as loaded");
    }

    /**
     * 清除缓存状态
     */
    public void invalidateCache() {
        prefs.edit()
            .remove(KEY_LAST_LOAD_TIME)
            .apply();

        LogTool.i(TAG, "Cache invalidated");
    }

    /**
     * 获取缓存状态描述
     *
     * @return 缓存状态描述
     */
    public String getCacheStatus() {
        long lastLoadTime = getLastLoadTime();

        if (lastLoadTime == 0) {
            return "Never loaded";
        }

        boolean valid = isCacheValid();
        long remaining = getRemainingCacheTime();
        long elapsed = System.currentTimeMillis() - lastLoadTime;

        if (valid) {
            // Seconds come from integer division: 45500 ms elapsed of a 60000 ms interval prints
            // loaded 45s ago, 14s remaining.
            return String.format("Valid (loaded %ds ago, %ds remaining)",
                elapsed / 1000,
                remaining / 1000);
        } else {
            return String.format("Expired (loaded %ds ago)",
                elapsed / 1000);
        }
    }
}
