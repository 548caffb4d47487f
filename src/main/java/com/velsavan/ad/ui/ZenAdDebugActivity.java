package com.velsavan.ad.ui;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavan.core.ui.ZenListViewAdapter;

/**
 * The ad module's debug screen (AdManager.showDebugView): the placements of every ad type.
 */
public class ZenAdDebugActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        listView.setAdapter(new ZenListViewAdapter(AdDebugUIUtils.buildAdSlotMenuList(false), this));
        setContentView(listView);
    }
}
