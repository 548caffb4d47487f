package com.velsavan.ad.ui;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.core.ui.ZenCommonListFragment;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime page of the ad debug screen: the state of the ad module and each placement with
 * its cache and a load button (a tap on the placement opens it); the rows show again when a
 * placement changes.
 */
public class ZenAdRuntimeFragment extends ZenCommonListFragment {

    @Override
    protected List<ListItem> buildItems() {
        AdManager manager = AdManager.getInstance();
        List<ListItem> items = new ArrayList<>();
        items.add(new BasicInfoItem("Ready", String.valueOf(manager.isReady())));
        items.add(new BasicInfoItem("Banner Shown", String.valueOf(manager.isBannerShown())));
        items.add(new BasicInfoItem("Native Shown", String.valueOf(manager.isNativeShown())));
        items.add(new BasicInfoItem("MREC Shown", String.valueOf(manager.isMrecShown())));
        // true: the placement rows with their load button
        items.addAll(AdDebugUIUtils.buildAdSlotMenuList(true));
        return items;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /** Binds the same rows again, so a row's load status stays where its load callback writes it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshDebugView(RefreshDebugViewMessage message) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
