/*
 * Generic row with one titled switch whose checked state and listener are supplied by the caller.
 * Binding applies the stored title and state to the view, then attaches the caller's listener.
 */
package com.velsavan.ad.ui.listviewadapter;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.velsavan.ad.R;
import com.velsavan.core.ui.listview.ListItem;

public class SwitchListItem extends ListItem {
    public String title;
    public boolean checked;
    public CompoundButton.OnCheckedChangeListener listener;

    public SwitchListItem(boolean checked,CompoundButton.OnCheckedChangeListener listener) {
        // Uses "Show" as the default title.
        this("Show",checked,listener);
    }

    public SwitchListItem(String title , boolean checked,CompoundButton.OnCheckedChangeListener listener) {
        setEnabled(true);
        this.title = title;
        this.listener = listener;
        this.checked = checked;
    }

    @Override
    public int getLayout() {
        return R.layout.listitem_switchbutton;
    }

    @Override
    public void updateViewContent(View item) {
        Switch showSwitch = (Switch) item.findViewById(R.id.listitem_switchbutton_show);
        showSwitch.setText(title);
        // Cleared first so setChecked below neither calls a listener left on a reused view nor
        // reports a change made by binding to the caller's listener.
        showSwitch.setOnCheckedChangeListener(null);
        // setChecked is called only when the view's state differs from the stored value.
        if(showSwitch.isChecked() != checked) {
            showSwitch.setChecked(checked);
        }
        showSwitch.setOnCheckedChangeListener(listener);
    }
}
