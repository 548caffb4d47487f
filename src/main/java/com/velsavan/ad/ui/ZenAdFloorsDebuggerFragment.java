/*
 * Builds the floors debug list: for each of six ad types that has a placement manager, one section
 * per placement and one row per instance across its groups, showing the instance's floor from
 * AdFloorsManager and its current eCPM. The rows are rebuilt from live state on every buildItems
 * call.
 */
package com.velsavan.ad.ui;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.manager.AdDebugProvider;
import com.velsavan.ad.manager.AdFloorsManager;
import com.velsavan.ad.manager.loader.floors.AdFloorUnit;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.core.ui.ZenCommonListFragment;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The floors of the ad config's floor table (AdFloorsManager), per placement and instance, with
 * the eCPM each instance reports.
 */
public class ZenAdFloorsDebuggerFragment extends ZenCommonListFragment {

    @Override
    protected List<ListItem> buildItems() {
        AdFloorsManager floors = AdManager.getInstance().getPartnerManager().getFloorsManager();
        List<ListItem> items = new ArrayList<>();
        for (String adType : Arrays.asList("appOpen", "interstitial", "rewardedVideo", "banner", "native", "mrec")) {
            AdDebugProvider manager = AdManager.getInstance().getPlacementManagerByType(adType);
            // A type without a placement manager is skipped, so it gets no section at all.
            if (manager == null) {
                continue;
            }
            for (Placement placement : manager.getPlacementsArray()) {
                items.add(new SectionItem(adType + " / " + placement.getSlot()));
                for (AdInstanceGroup group : placement.getAdInstanceGroups()) {
                    for (AdInstance instance : group.getAdInstanceList()) {
                        // When getFloorUnit returns null the row shows "none" instead of a number,
                        // e.g. "floor: none, ecpm: 1.25".
                        AdFloorUnit unit = floors.getFloorUnit(instance);
                        // Locale.US keeps a dot as the decimal mark on any device; a floor of 0.5
                        // and eCPM of 1.234 read "floor: 0.50, ecpm: 1.23".
                        items.add(new BasicInfoItem(instance.adunit.partner + " - " + instance.adunit.id,
                                String.format(Locale.US, "floor: %s, ecpm: %.2f", unit == null ? "none" : String.format(Locale.US, "%.2f", unit.ecpm),
                                        instance.getEcpm())));
                    }
                }
            }
        }
        return items;
    }
}
