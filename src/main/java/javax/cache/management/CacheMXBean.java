/*
 * JMX MXBean exposing a cache's key and value type names and its boolean configuration flags.
 */
package javax.cache.management;

import javax.management.MXBean;

@MXBean
public interface CacheMXBean {
    String getKeyType();

    String getValueType();

    boolean isReadThrough();

    boolean isWriteThrough();

    boolean isStoreByValue();

    boolean isManagementEnabled();

    boolean isStatisticsEnabled();
}
