/*
 * Declares the Duration an entry gets on creation, on update and on access.
 */
package javax.cache.expiry;

public interface ExpiryPolicy
{
    Duration getExpiryForCreation();

    Duration getExpiryForUpdate();

    Duration getExpiryForAccess();
}
