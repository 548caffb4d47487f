package com.velsavan.tracking.ui;

import com.velsavan.core.ui.ZenCommonListFragment;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.model.bo.TKProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The Runtime page: the registered providers; one with a debug view opens it (the HTTP providers'
 * package queue, Adjust's and Axon's lists).
 */
public class TKRuntimeFragment extends ZenCommonListFragment {

    @Override
    protected List<ListItem> buildItems() {
        List<ListItem> items = new ArrayList<>();
        for (TKProvider provider : TKManager.getInstance().getRegisteredProviders()) {
            String detail = "SDK " + provider.getSDKVersion();
            if (provider.hasDebugView()) {
                items.add(new ButtonItem(provider.getProviderName(), detail, "View",
                        v -> provider.showDebugView(v.getContext())));
            } else {
                items.add(new BasicInfoItem(provider.getProviderName(), detail));
            }
        }
        return items;
    }
}
