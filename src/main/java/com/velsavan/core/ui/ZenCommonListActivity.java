/*
 * Opens a list screen whose rows carry actions, so the rows cannot travel in an Intent.
 * startCommonListActivity parks the list in a static map under a fresh integer key and puts only
 * the key and title in the intent. onCreate takes the list back out and shows it through
 * ZenListViewAdapter.
 */
package com.velsavan.core.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavan.core.R;
import com.velsavan.core.ui.listview.ListItem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows a list of debug rows under a title. The rows hold actions, so they are handed over in
 * memory, keyed by the extra "listKey".
 */
public class ZenCommonListActivity extends AppCompatActivity {
    private static final Map<Integer, List<ListItem>> pendingLists = new ConcurrentHashMap<>();
    private static final AtomicInteger nextKey = new AtomicInteger();

    /** items: ListItem rows (Kotlin callers build them in a MutableList<Any>). */
    @SuppressWarnings("unchecked")
    public static void startCommonListActivity(List<?> items, String title, Context context) {
        // Keys start at 1, so the default 0 read in onCreate never matches a stored list.
        int key = nextKey.incrementAndGet();
        pendingLists.put(key, (List<ListItem>) items);
        Intent intent = new Intent(context, ZenCommonListActivity.class);
        intent.putExtra("listKey", key);
        intent.putExtra("title", title);
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_common_listview);
        setTitle(getIntent().getStringExtra("title"));
        // remove hands each list to one onCreate only. A second create from the same intent gets
        // null, which the adapter shows as an empty list.
        showItems(pendingLists.remove(getIntent().getIntExtra("listKey", 0)));
    }

    protected void showItems(List<ListItem> items) {
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(new ZenListViewAdapter(items, this));
        listView.setOnItemClickListener((parent, view, position, id) ->
                ((ListItem) parent.getItemAtPosition(position)).onItemClick(this, view));
    }
}
