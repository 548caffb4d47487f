// Stand-in for the Adjust SDK's deferred deep link listener: true asks the SDK to open the link.
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeferredDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
