package com.velsavan.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velsavan.core.R;
import com.velsavan.core.ui.listview.ListItem;

import java.util.List;

/**
 * A page of a debug screen's navigation: a list of debug rows, built again each time the page
 * shows and by refresh(); a tap on an enabled row goes to the row.
 */
public abstract class ZenCommonListFragment extends Fragment {
    protected ZenListViewAdapter adapter;

    protected abstract List<ListItem> buildItems();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_common_listview, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    public void refresh() {
        if (getView() == null) {
            return;
        }
        ListView listView = getView().findViewById(R.id.list_view);
        adapter = new ZenListViewAdapter(buildItems(), requireContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                adapter.getItem(position).onItemClick(requireContext(), view));
    }
}
