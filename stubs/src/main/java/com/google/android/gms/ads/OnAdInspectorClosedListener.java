// Stand-in for the Google Mobile Ads SDK's ad inspector listener; a null error means it opened and closed.
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
    void onAdInspectorClosed(AdError error);
}
