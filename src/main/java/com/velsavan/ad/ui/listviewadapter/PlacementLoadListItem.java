/*
 * Extends the placement row with a manual load button. A tap looks up the ad type's
 * AdDebugProvider and shows a toast if no provider is found or the slot is already loading.
 * Otherwise it disables the button, shows "Loading..." and asks the provider to load the slot with
 * a LoadCallback. Tapping the row itself opens the runtime placement screen instead of the config
 * screen.
 */
package com.velsavan.ad.ui.listviewadapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.Navigation;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.ad.manager.AdDebugProvider;
import com.velsavan.ad.model.bo.Placement;

public class PlacementLoadListItem extends PlacementListItem {
    public PlacementLoadListItem(Placement placement) {
        super(placement);
        setEnabled(true);
    }

    @Override
    public void onItemClick(Context context, View item) {
        final Bundle args = new Bundle();
        args.putString("adType", placement.getAdType());
        // The slot is passed under the key "adSlot" here, while the config screen opened by
        // PlacementListItem receives it as "slot".
        args.putString("adSlot", placement.getSlot());
        Navigation.findNavController(item).navigate(R.id.fragment_zen_ad_runtime_placement, args);
    }

    @Override
    public void updateViewContent(View item) {
        super.updateViewContent(item);

        Button loadButton = item.findViewById(R.id.listitem_placement_load_button);
        TextView statusText = item.findViewById(R.id.listitem_placement_load_status);

        // The button and status view are looked up in the inherited layout; if either is absent,
        // the row binds like a plain placement row with no load action.
        if (loadButton != null && statusText != null) {
            Context context = item.getContext();

            loadButton.setOnClickListener(v -> {
                AdDebugProvider mgr = AdManager.getInstance().getPlacementManagerByType(placement.getAdType());
                if (mgr == null) {
                    Toast.makeText(context, "Manager not found for " + placement.getAdType(), Toast.LENGTH_SHORT).show();
                    return;
                }

                String slot = placement.getSlot();
                if (mgr.isAdLoading(slot)) {
                    Toast.makeText(context, "Ad is already loading for " + slot, Toast.LENGTH_SHORT).show();
                    return;
                }

                // UI Loading State
                loadButton.setEnabled(false);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("Loading...");

                // Trigger Load
                mgr.loadManually(slot, new LoadCallback(this, context, loadButton, statusText, slot));
            });
        }
    }
}
