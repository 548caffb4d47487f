/*
 * Shows a single Adunit's fields in a read-only row: partner, id, eCPM, quality level, auto-reward
 * seconds and the bidding flag. No listeners are set, so the row only displays data.
 */
package com.velsavan.ad.ui.listviewadapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velsavan.ad.R;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.core.ui.listview.ListItem;

public class AdunitListItem extends ListItem {
    public Adunit adunit;

    public AdunitListItem(Adunit adunit) {
        this.adunit = adunit;
    }

    @Override
    public int getLayout() {
        return R.layout.listitem_adunit;
    }

    @Override
    public void updateViewContent(View item) {
        TextView partnerView = (TextView) item.findViewById(R.id.adunit_partner);
        TextView adunitIdView = (TextView) item.findViewById(R.id.adunit_id);
        TextView ecpmView = (TextView) item.findViewById(R.id.ecpm);
        TextView qualityLevelView = (TextView) item.findViewById(R.id.qualityLevel);
        CheckBox isBiddingView = (CheckBox) item.findViewById(R.id.isbidding);
        TextView autoRewardAfterSecondsView = (TextView) item.findViewById(R.id.autoRewardAfterSeconds);

        partnerView.setText(adunit.partner);
        String adunitId = adunit.id;
        // A non-empty secondary id is appended after "@", e.g. id "a1" with secondary id "b2"
        // shows "a1@b2"; a null or empty secondary id leaves the id alone.
        if (adunit.secondaryId != null && !adunit.secondaryId.isEmpty()) {
            adunitId += "@" + adunit.secondaryId;
        }
        adunitIdView.setText(adunitId);
        ecpmView.setText(String.valueOf(adunit.ecpm));
        qualityLevelView.setText(String.valueOf(adunit.qualityLevel));
        autoRewardAfterSecondsView.setText(String.valueOf(adunit.autoRewardAfterSeconds));
        isBiddingView.setChecked(adunit.isBidding);
        // Disabled so the checkbox reflects isBidding without letting the user toggle it.
        isBiddingView.setEnabled(false);
    }
}
