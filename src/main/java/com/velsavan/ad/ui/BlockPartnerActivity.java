package com.velsavan.ad.ui;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.partner.PartnerInstance;

/**
 * Lists the ad partners (AdManager.showBlockPartner); tapping one blocks or unblocks it through the
 * partner debug switch, which takes effect at the next start.
 */
public class BlockPartnerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        PartnerListAdapter adapter = new PartnerListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            PartnerInstance partner = adapter.getItem(position);
            AdManager.getInstance().getPartnerManager().getPartnerDebugSwitch().flipPartnerSwitchState(partner.getPartnerName());
            adapter.notifyDataSetChanged();
        });
        setContentView(listView);
    }
}
