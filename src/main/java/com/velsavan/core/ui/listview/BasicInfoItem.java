/*
 * A debug row showing a title and a value in the title and detail views of one of two layouts.
 */
package com.velsavan.core.ui.listview;

import android.view.View;
import android.widget.TextView;

import com.velsavan.core.R;

/** A title with its value: beside it (ListColumn, the default) or under it (SubTitle). */
public class BasicInfoItem extends ListItem {
    public enum BasicInfoStyle {
        ListColumn,
        SubTitle
    }

    public String title;
    public String value;
    public BasicInfoStyle style;

    public BasicInfoItem(String title, String value) {
        this(title, value, BasicInfoStyle.ListColumn);
    }

    public BasicInfoItem(String title, String value, BasicInfoStyle style) {
        this.title = title;
        this.value = value;
        this.style = style;
    }

    @Override
    public int getLayout() {
        // Only SubTitle picks the second layout; ListColumn and a null style both pick the first.
        return style == BasicInfoStyle.SubTitle ? R.layout.listitem_basicinfo_2 : R.layout.listitem_basicinfo;
    }

    /**
     * Both layouts are filled the same way, through the title and detail views.
     */
    @Override
    public void updateViewContent(View item) {
        ((TextView) item.findViewById(R.id.title)).setText(title);
        ((TextView) item.findViewById(R.id.detail)).setText(value);
    }
}
