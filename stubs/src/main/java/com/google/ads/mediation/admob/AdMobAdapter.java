// Stand-in for the AdMob network adapter class, which callers name only as the key of their extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
