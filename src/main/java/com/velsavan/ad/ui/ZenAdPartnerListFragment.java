package com.velsavan.ad.ui;

import com.velsavan.ad.AdManager;
import com.velsavan.core.ui.ZenCommonListFragment;
import com.velsavan.core.ui.ZenListProperty;
import com.velsavan.core.ui.listview.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The partners of the ad debug screen: each with its state and its switch, and the partners'
 * own debug views.
 */
public class ZenAdPartnerListFragment extends ZenCommonListFragment {

    @Override
    protected List<ListItem> buildItems() {
        List<ListItem> items = new ArrayList<>();
        for (ZenListProperty property : AdManager.getInstance().getPartnerManager().getDebugPartnerList()) {
            items.add(property.toListItem(getActivity()));
        }
        return items;
    }
}
