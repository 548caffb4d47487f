/*
 * A debug row with a title, an optional subtitle and a check box; it keeps the box's state and
 * passes each change to a ZenCallable.
 */
package com.velsavan.core.ui.listview;

import android.view.View;
import android.widget.CheckBox;

import com.velsavan.core.LogTool;
import com.velsavan.core.R;
import com.velsavan.core.ui.ZenCallable;

/** A title (and subtitle) with a check box; a change is handed to the callable. */
public class CheckBoxItem extends ListItem {
    public String title;
    public String subtitle;
    public boolean checked;
    private final ZenCallable<View, Boolean> callable;

    public CheckBoxItem(String title, boolean checked, ZenCallable<View, Boolean> callable) {
        this(title, null, checked, callable);
    }

    public CheckBoxItem(String title, String subtitle, boolean checked, ZenCallable<View, Boolean> callable) {
        this.title = title;
        this.subtitle = subtitle;
        this.checked = checked;
        this.callable = callable;
    }

    @Override
    public int getLayout() {
        return R.layout.listitem_checkbox;
    }

    @Override
    public void updateViewContent(View item) {
        showTitle(item, title, subtitle);
        CheckBox checkBox = item.findViewById(R.id.checkbox);
        // The listener is cleared before setChecked; otherwise setChecked would fire the listener
        // left on a recycled view by another row.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener((view, isChecked) -> {
            // Kept so the next fill of a recycled view shows the state the user chose.
            checked = isChecked;
            // An exception from the action is logged, and the box stays in its new state.
            try {
                callable.call(view, isChecked);
            } catch (Exception e) {
                LogTool.e("tortanix", "CheckBoxItem %s failed: %s", title, e.getMessage());
            }
        });
    }
}
