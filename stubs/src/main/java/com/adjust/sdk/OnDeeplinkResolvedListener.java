// Stand-in for the Adjust SDK's deep link resolution callback.
package com.adjust.sdk;

public interface OnDeeplinkResolvedListener {
    void onDeeplinkResolved(String resolvedLink);
}
