/*
 * Receives the result of the check for China mainland.
 */
package com.velsavan.core;

public interface ZenAppSecurityListener {
    void onCheckInChinaMainland(boolean isInChinaMainland);
}
