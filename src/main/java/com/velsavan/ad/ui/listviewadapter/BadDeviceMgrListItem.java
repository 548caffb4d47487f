/*
 * Shows this device's Build.DEVICE and Build.MODEL and a checkbox bound to BadDeviceManager's
 * enabled flag, reading the flag on each bind and writing user changes back.
 */
package com.velsavan.ad.ui.listviewadapter;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velsavan.ad.R;
import com.velsavan.ad.manager.BadDeviceManager;
import com.velsavan.core.ui.listview.ListItem;

public class BadDeviceMgrListItem extends ListItem {
    public BadDeviceMgrListItem() {

    }

    @Override
    public int getLayout() {
        return R.layout.listitem_baddevicemgr;
    }

    @Override
    public void updateViewContent(View item) {
        TextView deviceView = item.findViewById(R.id.device_id);
        // Produces "device(model)": the device code name followed by the model in parentheses.
        @SuppressLint("DefaultLocale") String deviceInfo = String.format("%s(%s)", Build.DEVICE, Build.MODEL);
        deviceView.setText(deviceInfo);

        CheckBox isEnabledView = item.findViewById(R.id.baddevicemgr_isenabled);
        isEnabledView.setChecked(BadDeviceManager.getInstance().isEnabled());
        isEnabledView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Comparing first skips setEnabled when the event only repeats the stored value,
                // as happens when setChecked above fires a listener left on a reused view.
                if (BadDeviceManager.getInstance().isEnabled() != isChecked) {
                    BadDeviceManager.getInstance().setEnabled(isChecked);
                }
            }
        });
    }
}
