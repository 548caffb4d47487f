/*
 * Lists every adunit that AdShowRateManager has registered, one row each, sorted by adunit id. The
 * title names the adunit's type, slot, group key and id; the detail shows its show count, load
 * count, rate and blocked flag. The row's button forces the opposite state through
 * AdShowRateManager and then rebuilds the whole list, so the label and counts always come from a
 * fresh read.
 */
package com.velsavan.ad.ui;

import com.velsavan.ad.manager.AdShowRateManager;
import com.velsavan.ad.model.bo.AdShowRateState;
import com.velsavan.core.ui.ZenCommonListFragment;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The show-rate breaker of each registered adunit: shows, loads, rate and whether it is blocked,
 * with Block / Recover to force it.
 */
public class ZenAdShowRateDebuggerFragment extends ZenCommonListFragment {

    @Override
    protected List<ListItem> buildItems() {
        List<ListItem> items = new ArrayList<>();
        items.add(new SectionItem("AdShowRate"));
        // The TreeMap copy orders the rows by adunit id, whatever order the manager's map keeps,
        // and the loop below walks this copy rather than the live map.
        Map<String, AdShowRateManager.AdunitGroupRef> refs = new TreeMap<>(AdShowRateManager.getAdunitGroupRefs());
        if (refs.isEmpty()) {
            items.add(new BasicInfoItem("(none)", "no adunit registered"));
        }
        for (Map.Entry<String, AdShowRateManager.AdunitGroupRef> entry : refs.entrySet()) {
            String adunitId = entry.getKey();
            AdShowRateManager.AdunitGroupRef ref = entry.getValue();
            AdShowRateState state = AdShowRateManager.getDebugState(adunitId);
            // The trailing " (off)" marks an adunit whose group has the show-rate check disabled;
            // such an adunit is still listed and can still be forced.
            String title = String.format(Locale.US, "%s / %s / %s  %s%s", ref.getAdType(), ref.getSlot(), ref.getGroupKey(), adunitId,
                    AdShowRateManager.isShowRateEnabled(ref.getAdunitGroup()) ? "" : " (off)");
            // The rate is the value getShowRate returns, printed to two places: a rate of 0.3333
            // prints as 0.33.
            String detail = String.format(Locale.US, "shows %d / loads %d = %.2f%s", state.getShowCount(), state.getLoadSuccessCount(),
                    state.getShowRate(), state.isBlocked() ? ", blocked" : "");
            // The click decides by the state read when the rows were built, not at the time of the
            // tap; the refresh() after it rebuilds the rows so that both stay in step.
            items.add(new ButtonItem(title, detail, state.isBlocked() ? "Recover" : "Block", v -> {
                if (state.isBlocked()) {
                    AdShowRateManager.forceRecover(adunitId);
                } else {
                    AdShowRateManager.forceBlock(adunitId);
                }
                refresh();
            }));
        }
        return items;
    }
}
