/*
 * Shows one ad placement's instance groups and their ad units, chosen by the "slot" and "adType"
 * fragment arguments. Once the view exists, the list is built and then rebuilt about every second
 * by a handler that reposts itself, until onDestroyView clears that handler's queue. As a
 * Placement.Listener it redraws the list when an ad instance is added and ignores removals.
 */
package com.velsavan.ad.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.ui.listviewadapter.AdunitListItem;
import com.velsavan.ad.ui.listviewadapter.InstanceGroupSectionItem;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;

import java.util.ArrayList;
import java.util.List;

public class ZenAdConfigPlacementFragment extends Fragment implements Placement.Listener {
    public final String logTag = "tortanixZenAdPlacementActivity ->";
    /**
     * Set once in onViewCreated. It stays null when the arguments name no known placement, and
     * then no list is set up.
     */
    public Placement placement;
    // Vars for debug UI
    public List<ListItem> items;
    public ListView listView;
    public ZenListViewAdapter adapter;
    /**
     * Created on the first setupList and reused afterwards, so a single handler holds every
     * pending refresh and onDestroyView can remove them all at once.
     */
    private Handler refreshHandler;
    public ZenAdConfigPlacementFragment() {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup parent,
                             final Bundle savedInstanceState) {

        ViewGroup viewGroup = null;
        if(parent != null) {
            viewGroup = parent.findViewById(R.id.ad_config_placement);
        }

        View view = inflater.inflate(R.layout.fragment_zen_ad_config_placement,
                viewGroup, false);
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                view.setPadding(i.left, i.top, i.right, i.bottom);
                return insets;
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        String slot = getArguments().getString("slot");
        String adType = getArguments().getString("adType");

        // Banner and native take their manager's single placement and ignore the slot. Mrec takes
        // the first of its placements, or null if there are none. An adType outside these six
        // leaves placement null.
        if (adType.equals("appOpen")) {
            placement = AdManager.getInstance().getAppOpenManager().getPlacement(slot);
        } else if (adType.equals("rewardedVideo")) {
            placement = AdManager.getInstance().getRewardedVideoManager().getPlacement(slot);
        } else if (adType.equals("interstitial")) {
            placement = AdManager.getInstance().getInterstitialManager().getPlacement(slot);
        } else if (adType.equals("banner")) {
            placement = AdManager.getInstance().getBannerManager().getPlacement();
        } else if (adType.equals("native")) {
            placement = AdManager.getInstance().getNativeManager().getPlacement();
        } else if (adType.equals("mrec")) {
            List<Placement> placements = AdManager.getInstance().getMrecManager().getPlacementsArray();
            placement = placements.isEmpty() ? null : placements.get(0);

        }


        // Without a placement the screen stays empty and the refresh loop never starts.
        if (placement == null) {
            LogTool.e(logTag, "onCreate failed, could not get valid placement instance from intent.");
            return;
        }

        setupList(view);
    }

    @Override
    public void onAdInstanceAdded(Placement readyPlacement, AdInstance adInstance) {
        // The adapter is created in setupList, so this redraw expects the list to have been set up
        // already.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAdInstanceRemoved(Placement expiredPlacement) {
    }

    @Override
    public void onDestroyView() {
        // Removing every callback stops the once-a-second rebuild from touching a view that is
        // being destroyed.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    public void setupList(final View view) {
        items = buildItems();
        // A slot with no instance groups gets a single placeholder row that names the slot.
        if (items.isEmpty()) {
            items.add(new BasicInfoItem(placement.getSlot(), "Slot is empty."));
        }
        listView = view.findViewById(R.id.placement_content_list);
        // Each pass replaces the adapter entirely with one built over the fresh items.
        adapter = new ZenListViewAdapter(items, getContext());
        listView.setAdapter(adapter);

        if (refreshHandler == null) {
            refreshHandler = new Handler();
        }
        // Each run posts the next one 1000 ms later, so one chain keeps rebuilding the list from
        // the current placement state.
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupList(view);
            }
        }, 1000);
    }

    public List<ListItem> buildItems() {
        List<ListItem> items = new ArrayList<>();
        // Each group yields a section header followed by one row per ad unit; for example, a group
        // with two units gives three rows.
        List<AdInstanceGroup> instanceGroups = placement.getAdInstanceGroups();

        for (AdInstanceGroup instanceGroup : instanceGroups) {
            items.add(new InstanceGroupSectionItem(instanceGroup));

            // List all adunits of the instance group's AdunitGroup
            AdunitGroup adunitGroup = instanceGroup.adunitGroup;
            // A group with no ad unit group or no unit list still keeps its header row.
            if (adunitGroup == null || adunitGroup.adunits == null) continue;

            for (Adunit adunit : adunitGroup.adunits) {
                items.add(new AdunitListItem(adunit));
            }
        }
        return items;
    }

}
