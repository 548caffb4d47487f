/*
 * Renders one ad type as a list row with its name, an optional detail line and two switches bound
 * to AdManager. One switch controls whether the type is enabled and the other controls
 * auto-caching. Each bind reads the current state from AdManager, and each toggle writes straight
 * back to it. For banner, native and mrec the auto-cache switch is disabled and the detail line is
 * replaced by a fixed explanation.
 */
package com.velsavan.ad.ui.listviewadapter;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.core.ui.listview.ListItem;

public class AdTypeListItem extends ListItem {
    public String adType;
    public String detail;

    public AdTypeListItem(String adType) {
        this.adType = adType;
        // The one-argument form stores an empty detail, which updateViewContent treats like null
        // and hides the detail line.
        this.detail = "";
    }

    public AdTypeListItem(String adType, String detail) {
        this.adType = adType;
        this.detail = detail;
    }

    @Override
    public int getLayout() {
        return R.layout.listitem_adtype;
    }

    @Override
    public void updateViewContent(View item) {
        TextView adTypeView = item.findViewById(R.id.listitem_title);
        adTypeView.setText(adType);
        TextView detailView = item.findViewById(R.id.listitem_adtype_detail);
        if (detail == null || detail.isEmpty()) {
            detailView.setVisibility(View.GONE);
        } else {
            detailView.setText(detail);
        }

        Switch showSwitch = (Switch) item.findViewById(R.id.listitem_adtype_enabled);
        // The listener is cleared before setChecked so that restoring saved state on a reused row
        // does not fire the previous row's listener and write that value back to AdManager.
        showSwitch.setOnCheckedChangeListener(null);
        showSwitch.setChecked(AdManager.getInstance().isAdTypeEnabled(adType));
        showSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AdManager.getInstance().setAdTypeEnabled(adType, isChecked);
            }
        });

        Switch autoCacheSwitch = (Switch) item.findViewById(R.id.listitem_adtype_autocache);
        autoCacheSwitch.setOnCheckedChangeListener(null);
        boolean isNative = "native".equals(adType);
        boolean isMrec = "mrec".equals(adType);
        autoCacheSwitch.setChecked(AdManager.getInstance().isAutoCacheEnabled(adType));
        // These three types show their fixed note even when a detail was passed, because the text
        // set here overwrites the one set above; every other type keeps the switch usable.
        if ("banner".equals(adType)) {
            autoCacheSwitch.setEnabled(false);
            detailView.setVisibility(View.VISIBLE);
            detailView.setText("Banner ads always auto-cache");
        } else if (isNative) {
            autoCacheSwitch.setEnabled(false);
            detailView.setVisibility(View.VISIBLE);
            detailView.setText("Native preload is controlled by nativeCacheCount");
        } else if (isMrec) {
            autoCacheSwitch.setEnabled(false);
            detailView.setVisibility(View.VISIBLE);
            detailView.setText("MREC uses one preloaded view and MAX auto-refresh");
        } else {
            autoCacheSwitch.setEnabled(true);
        }
        // Attached only after setChecked so the programmatic state change above is not reported as
        // a user toggle.
        autoCacheSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AdManager.getInstance().setAutoCache(adType, isChecked);
            }
        });
    }
}
