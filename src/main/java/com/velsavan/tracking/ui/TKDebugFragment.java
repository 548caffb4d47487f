/*
 * Builds the rows of the tracking Debug page again each time buildItems is called. Each switch
 * shows the state read at build time and writes a change straight to TKManager or the event-log
 * recorder. The recorder switch appears only after TKDebugManager.initManager has created the
 * recorder.
 */
package com.velsavan.tracking.ui;

import com.velsavan.core.ui.ZenCommonListFragment;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.CheckBoxItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.manager.debug.TKDebugEventLogRecorder;
import com.velsavan.tracking.manager.debug.TKDebugManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The Debug page: the tracking module's state, its switch and the event log's switch.
 */
public class TKDebugFragment extends ZenCommonListFragment {

    @Override
    protected List<ListItem> buildItems() {
        TKManager manager = TKManager.getInstance();
        TKDebugEventLogRecorder recorder = TKDebugManager.getInstance().getEventLogRecorder();
        List<ListItem> items = new ArrayList<>();
        items.add(new SectionItem("Tracking " + manager.getModuleVersion()));
        // Toggling calls setEnabled at once; the row itself keeps the value it had when the list
        // was built.
        items.add(new CheckBoxItem("Tracking Enabled", manager.isEnabled(), (v, checked) -> {
            manager.setEnabled(checked);
            return null;
        }));
        // The recorder is null before initManager, so the log switch is left out rather than
        // failing.
        if (recorder != null) {
            items.add(new CheckBoxItem("Record Event Log", recorder.isEnabled(), (v, checked) -> {
                recorder.setEnabled(checked);
                return null;
            }));
        }
        items.add(new BasicInfoItem("isProduction", String.valueOf(manager.isProduction())));
        // String.valueOf shows "null" when no advertising id is known yet.
        items.add(new BasicInfoItem("Advertising Id", String.valueOf(manager.getAdvertisingId())));
        items.add(new BasicInfoItem("Limit Ad Tracking", String.valueOf(manager.getIsLimitAdTrackingEnabled())));
        // Event names are joined with ", " into one subtitle row.
        items.add(new BasicInfoItem("Registered Events", String.join(", ", manager.getAllRegisteredEventNames()),
                BasicInfoItem.BasicInfoStyle.SubTitle));
        return items;
    }
}
