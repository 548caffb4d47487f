/*
 * Shows ListItem rows in a ListView, taking each row's layout, content and enabled state from its
 * item.
 */
package com.velsavan.core.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velsavan.core.ui.listview.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows ListItems in a ListView: each row inflates the item's layout and lets the item fill it.
 */
public class ZenListViewAdapter extends BaseAdapter {
    private final Context context;
    private List<ListItem> items;

    public ZenListViewAdapter(List<ListItem> items, Context context) {
        // A null list becomes an empty one, so getCount reads 0 instead of failing.
        this.items = items == null ? new ArrayList<>() : items;
        this.context = context;
    }

    /**
     * Only the list is swapped; the ListView redraws when the caller calls notifyDataSetChanged.
     */
    public void updateItems(List<ListItem> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // ListItem starts disabled, so a row receives taps only after setEnabled(true).
        return items.get(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = items.get(position);
        View view = convertView;
        // Each inflated view is tagged with its layout id. A recycled view from another layout is
        // inflated anew instead of being reused.
        if (view == null || !Integer.valueOf(item.getLayout()).equals(view.getTag())) {
            view = LayoutInflater.from(context).inflate(item.getLayout(), parent, false);
            view.setTag(item.getLayout());
        }
        item.updateViewContent(view);
        return view;
    }
}
