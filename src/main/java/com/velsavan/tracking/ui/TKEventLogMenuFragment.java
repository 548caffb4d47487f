/*
 * Lists each provider the debug event-log recorder knows, with one button row per provider showing
 * its event count. Tapping View puts the provider name in a Bundle under "provider".
 * TKEventLogListFragment reads it back under that same key.
 */
package com.velsavan.tracking.ui;

import android.os.Bundle;

import androidx.navigation.Navigation;

import com.velsavan.core.ui.ZenCommonListFragment;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.tracking.R;
import com.velsavan.tracking.manager.debug.TKDebugEventLogRecorder;
import com.velsavan.tracking.manager.debug.TKDebugManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The Event Log page: each provider with the number of events logged for it; View opens its
 * events (tk_eventloglist_dest, argument "provider").
 */
public class TKEventLogMenuFragment extends ZenCommonListFragment {

    @Override
    protected List<ListItem> buildItems() {
        TKDebugEventLogRecorder recorder = TKDebugManager.getInstance().getEventLogRecorder();
        List<ListItem> items = new ArrayList<>();
        for (String provider : recorder.getProviders()) {
            // The count is read once, while the rows are built, so it stays the same until
            // buildItems runs again.
            items.add(new ButtonItem(provider, recorder.getCountByProvider(provider) + " events", "View", v -> {
                Bundle args = new Bundle();
                // This key has to match the one TKEventLogListFragment reads with
                // requireArguments().getString.
                args.putString("provider", provider);
                Navigation.findNavController(v).navigate(R.id.tk_eventloglist_dest, args);
            }));
        }
        return items;
    }
}
