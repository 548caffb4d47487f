/*
 * Builds the rows of the ad debug menu as one flat list. Outside production it first adds a button
 * that opens the dynamic floor debugger. Then, for six ad types in a fixed order, it appends
 * whatever rows that type's placement manager produces, skipping any type that has no manager.
 */
package com.velsavan.ad.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.manager.AdDebugProvider;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdDebugUIUtils {

    public static List<ListItem> buildAdSlotMenuList(boolean showCleanText) {
        List<ListItem> items = new ArrayList<>();

        if(! AdManager.isProduction()) {

            items.add(new ButtonItem("Dynamic Floor Debugger", "Open", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context vContext = v.getContext();
                    // The floor debugger needs an Activity, so a click from a view whose context
                    // is not an Activity does nothing.
                    if(vContext instanceof Activity) {
                        Activity activity = (Activity) vContext;
                        AdManager.getInstance().showDynamicFloorDebugView(activity);
                    }
                }
            }));
        }

        for(String adType : Arrays.asList("appOpen", "interstitial",
                "rewardedVideo", "banner", "native", "mrec")
        ) {
            AdDebugProvider adDebugPlacementManager = AdManager.getInstance().getPlacementManagerByType(adType);
            if(adDebugPlacementManager != null) {
                // showCleanText is passed through unchanged, so every manager's rows use the same
                // text style.
                items.addAll(adDebugPlacementManager.createDebugUIItems(showCleanText));
            }
        }
        return items;
    }

}
