/*
 * Hands out CacheManager instances for a URI, class loader and properties, or for the defaults it
 * reports. The close overloads take the same scopes (everything, one class loader, or one URI
 * within a loader), and isSupported tests an OptionalFeature.
 */
package javax.cache.spi;

import java.io.Closeable;
import java.net.URI;
import java.util.Properties;

import javax.cache.CacheManager;
import javax.cache.configuration.OptionalFeature;

public interface CachingProvider extends Closeable
{
    CacheManager getCacheManager();

    CacheManager getCacheManager( URI uri, ClassLoader classLoader );

    CacheManager getCacheManager( URI uri, ClassLoader classLoader, Properties properties );

    ClassLoader getDefaultClassLoader();

    URI getDefaultURI( );

    Properties getDefaultProperties();

    void close();

    void close( ClassLoader classLoader );

    void close( URI uri, ClassLoader classLoader );

    boolean isSupported( OptionalFeature optionalFeature );
}
