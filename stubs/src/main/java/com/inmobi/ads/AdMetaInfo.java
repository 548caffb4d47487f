// Stand-in for the InMobi SDK's info on a loaded ad (handed to the listeners).
package com.inmobi.ads;

public class AdMetaInfo {
}
