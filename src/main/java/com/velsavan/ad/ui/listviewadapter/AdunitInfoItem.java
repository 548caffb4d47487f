package com.velsavan.ad.ui.listviewadapter;

import android.view.View;
import android.widget.TextView;

import com.velsavan.core.R;
import com.velsavan.core.ui.listview.BasicInfoItem;

/**
 * A BasicInfoItem in colours: the text in foregroundColor, the row on backgroundColor (either may
 * be null for the default).
 */
public class AdunitInfoItem extends BasicInfoItem {
    public Integer foregroundColor;
    public Integer backgroundColor;

    public AdunitInfoItem(String title, String value, BasicInfoStyle style, Integer foregroundColor, Integer backgroundColor) {
        super(title, value, style);
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void updateViewContent(View item) {
        super.updateViewContent(item);
        if (foregroundColor != null) {
            ((TextView) item.findViewById(R.id.title)).setTextColor(foregroundColor);
            ((TextView) item.findViewById(R.id.detail)).setTextColor(foregroundColor);
        }
        if (backgroundColor != null) {
            item.setBackgroundColor(backgroundColor);
        }
        // a coloured row is not handed on to another row of the list (ZenListViewAdapter reuses by this tag)
        item.setTag(null);
    }
}
