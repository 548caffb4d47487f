package com.velsavan.core.ui.listview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.velsavan.core.R;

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

    /** Fills a row's title and subtitle views; an empty subtitle is hidden. */
    protected static void showTitle(View item, String title, String subtitle) {
        ((TextView) item.findViewById(R.id.title)).setText(title);
        TextView subtitleView = item.findViewById(R.id.subtitle);
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
