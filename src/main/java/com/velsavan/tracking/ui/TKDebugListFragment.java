package com.velsavan.tracking.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.velsavan.core.R;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.ListItem;

import java.util.List;

/**
 * A page of TKDebugActivity: a list of debug rows, built again each time the page shows and by
 * refresh().
 */
public abstract class TKDebugListFragment extends Fragment {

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
        ListView listView = requireView().findViewById(R.id.list_view);
        listView.setAdapter(new ZenListViewAdapter(buildItems(), requireContext()));
    }
}
