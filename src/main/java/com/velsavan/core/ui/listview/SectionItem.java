/*
 * A list row for a section header: getLayout names the header layout, and updateViewContent finds
 * that layout's title text view in the given row and sets the stored title on it.
 */
package com.velsavan.core.ui.listview;

import android.view.View;
import android.widget.TextView;

import com.velsavan.core.R;

/** A section header. */
public class SectionItem extends ListItem {
    private final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getLayout() {
        return R.layout.listitem_section;
    }

    @Override
    public void updateViewContent(View item) {
        ((TextView) item.findViewById(R.id.section_title)).setText(getTitle());
    }
}
