/*
 * Holds the fixed list of standard event names.
 */
package com.velsavan.tracking.utils;

import java.util.Arrays;
import java.util.List;

public class TKUtils {
    /**
     * Arrays.asList makes a fixed-size list, so add or remove throws. getAllStandardEvents returns
     * this very list, shared by every caller.
     */
    private static final List<String> STANDARD_EVENTS = Arrays.asList(
            "purchase", "spend_virtual_currency", "level_achieved", "level_end", "ztk_ad_impression",
            "ztk_ad_click", "Ads-Play-Inter", "Ads-Play-RV", "tutorial_begin", "tutorial_complete",
            "unlock_achievement", "complete_registration");

    /**
     * The event names that TKEventDispatcher tracks through its standard trackers.
     */
    public static List<String> getAllStandardEvents() {
        return STANDARD_EVENTS;
    }
}
