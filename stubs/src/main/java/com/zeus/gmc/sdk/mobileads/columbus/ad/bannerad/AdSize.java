// Stand-in for the Columbus SDK's banner size in dp.
package com.zeus.gmc.sdk.mobileads.columbus.ad.bannerad;

public class AdSize {
    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
