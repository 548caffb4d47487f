package com.brilano.crosspromotion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the game's C++ side of the cross-promotion view: records each native call as
 * "name|arg"; no game counts as promoted before.
 */
@Implements(ZenCrossPromotionMainGameView.class)
public class ShadowZenCrossPromotionMainGameView {
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void informCrossPromotionMainGameDownloaded(int id) { calls.add("informCrossPromotionMainGameDownloaded|" + id); }
    @Implementation
    protected static void informCrossPromotionMainGameClosed(int id) { calls.add("informCrossPromotionMainGameClosed|" + id); }
    @Implementation
    protected static boolean hasAMainGameBeenCrossPromoted(int id) { return false; }
    @Implementation
    protected static void showCrossPromotionMoreGamesDialog(boolean isFullscreenCrossPromotion) { calls.add("showCrossPromotionMoreGamesDialog|" + isFullscreenCrossPromotion); }
}
