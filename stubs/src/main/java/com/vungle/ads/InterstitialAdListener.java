// Stand-in for the Vungle SDK's interstitial listener.
package com.vungle.ads;

public interface InterstitialAdListener extends BaseAdListener {
}
