/*
 * Row for a Placement that shows its slot routing, a cache status line and an enable switch.
 * Tapping it navigates to the placement config screen with adType and slot as arguments. Native
 * and mrec placements take their status text from their managers, while other types show the
 * cached, max and min counts from the placement.
 */
package com.velsavan.ad.ui.listviewadapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.core.ui.listview.ListItem;

public class PlacementListItem extends ListItem {
    public Placement placement;

    public PlacementListItem(Placement placement) {
        this.placement = placement;
        // Enabled so taps reach onItemClick.
        setEnabled(true);
    }

    @Override
    public int getLayout() {
        return R.layout.listitem_adplacement;
    }

    @Override
    public void onItemClick(Context context, View item) {
        final Bundle args = new Bundle();
        args.putString("adType",placement.getAdType());
        args.putString("slot",placement.getSlot());
        Navigation.findNavController(item).navigate(R.id.fragment_zen_ad_config_placement,args);
    }

    @Override
    public void updateViewContent(View item) {
        TextView titleView = item.findViewById(R.id.listitem_placement_title);
        String slot = placement.getSlot();
        // A non-default placement shows where it routes, e.g. "home -> feed"; if default is also
        // used as an alternate, " -> default" is added, giving "home -> feed -> default".
        if (!placement.isDefault()) {
            slot = slot + " -> " + placement.getAlternate();
        }
        if (placement.isUseDefaultAsAlternate()) {
            slot = slot + " -> default";
        }
        titleView.setText(slot);
        // detail
        TextView detailView = item.findViewById(R.id.listitem_placement_detail);
        String detail = "native".equals(placement.getAdType())
                ? AdManager.getInstance().getNativeManager().getDebugSlotStatus()
                : ("mrec".equals(placement.getAdType())
                ? AdManager.getInstance().getMrecManager().getAdInfo()
                : String.format("cached: %d/%d, (min: %d)", placement.getCachedCount(), placement.getMaxCacheCount(), placement.getMinCacheCount()));
        detailView.setText(detail);

        Switch isEnableSwitch = (Switch) item.findViewById(R.id.listitem_placement_isenable);
        // Cleared before setChecked so a listener from an earlier binding of this view does not
        // fire with this placement's state and change the earlier row's placement.
        isEnableSwitch.setOnCheckedChangeListener(null);
        isEnableSwitch.setChecked(placement.isEnabled());
        isEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                placement.setEnabled(isChecked);
            }
        });
        // The default placement's switch shows its state but cannot be toggled.
        if (placement.isDefault()) {
            isEnableSwitch.setEnabled(false);
        }
    }
}
