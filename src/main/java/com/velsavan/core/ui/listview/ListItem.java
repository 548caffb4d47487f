package com.velsavan.core.ui.listview;

import android.content.Context;
import android.view.View;

/**
 * A row of a debug list (ZenListViewAdapter): its layout, how it fills a view of that layout, and
 * what a tap on an enabled row does.
 */
public abstract class ListItem {
    private boolean enabled;

    public abstract int getLayout();

    public abstract void updateViewContent(View item);

    public void onItemClick(Context context, View item) {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
