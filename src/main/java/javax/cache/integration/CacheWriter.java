/*
 * Takes cache entries to write and keys to delete, one at a time or as collections; every method
 * may fail with CacheWriterException.
 */
package javax.cache.integration;

import java.util.Collection;

import javax.cache.Cache;

public interface CacheWriter<K, V>
{
    void write(Cache.Entry<? extends K, ? extends V> entry) throws CacheWriterException;

    void writeAll( Collection<Cache.Entry<? extends K, ? extends V>> entries ) throws CacheWriterException;

    void delete(Object key) throws CacheWriterException;

    void deleteAll( Collection<?> keys ) throws CacheWriterException;
}
