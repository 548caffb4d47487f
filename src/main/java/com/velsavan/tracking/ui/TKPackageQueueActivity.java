/*
 * Shows one HTTP provider's queued packages. The first list comes from the launching intent's
 * packageList extra. Later lists come from TKPackageQueueChangedEvent posts, delivered on the main
 * thread while the activity is started. Both paths go through showPackages, which rebuilds the
 * whole list each time: a URL row, a count header, then one row per package.
 */
package com.velsavan.tracking.ui;

import android.os.Bundle;

import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;
import com.velsavan.tracking.serializable.TKPackage;
import com.velsavan.tracking.serializable.TKPackageQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug screen of an HTTP provider's package queue (extras providerName, url, packageList): the
 * packages waiting to be posted, oldest first, shown again whenever the queue changes.
 */
public class TKPackageQueueActivity extends ZenCommonListActivity {
    /**
     * Set in onCreate and compared against each queue-change event, so only this provider's
     * updates are shown.
     */
    private String providerName;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        providerName = getIntent().getStringExtra("providerName");
        // The title goes into the intent before super.onCreate runs, so it is already there when
        // the base class's onCreate executes.
        getIntent().putExtra("title", "Package Queue: " + providerName);
        super.onCreate(savedInstanceState);
        // The extra may be missing; showPackages treats null as an empty queue and shows
        // "Packages: 0".
        showPackages((List<TKPackage>) getIntent().getSerializableExtra("packageList"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop. Changes posted while the activity
        // is stopped are missed, and the list keeps its old contents until the next event arrives.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPackageQueueChanged(TKPackageQueue.TKPackageQueueChangedEvent event) {
        // Changes to other providers' queues are ignored.
        if (event.getProviderName().equals(providerName)) {
            showPackages(event.getPackageList());
        }
    }

    private void showPackages(List<TKPackage> packages) {
        List<ListItem> items = new ArrayList<>();
        items.add(new BasicInfoItem("URL", getIntent().getStringExtra("url"), BasicInfoItem.BasicInfoStyle.SubTitle));
        items.add(new SectionItem("Packages: " + (packages == null ? 0 : packages.size())));
        if (packages != null) {
            for (TKPackage pack : packages) {
                items.add(new BasicInfoItem(pack.getUrl(), pack.getContent(), BasicInfoItem.BasicInfoStyle.SubTitle));
            }
        }
        showItems(items);
    }
}
