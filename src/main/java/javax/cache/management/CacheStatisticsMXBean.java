/*
 * JMX MXBean exposing a cache's hit, miss, get, put, removal and eviction counts, hit and miss
 * percentages and average times, plus a clear operation.
 */
package javax.cache.management;

import javax.management.MXBean;

@MXBean
public interface CacheStatisticsMXBean {
    void clear();

    long getCacheHits();

    float getCacheHitPercentage();

    long getCacheMisses();

    float getCacheMissPercentage();

    long getCacheGets();

    long getCachePuts();

    long getCacheRemovals();

    long getCacheEvictions();

    float getAverageGetTime();

    float getAveragePutTime();

    float getAverageRemoveTime();
}
