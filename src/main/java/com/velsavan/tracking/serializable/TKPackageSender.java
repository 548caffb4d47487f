package com.velsavan.tracking.serializable;

/**
 * Sends the head package of a TKPackageQueue; false keeps it in the queue for a retry.
 */
public interface TKPackageSender {
    boolean sendPackage(TKPackage tkPackage);
}
