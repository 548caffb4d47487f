package com.velsavan.ad.ui.listviewadapter;

import android.view.View;

import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.core.ui.listview.BasicInfoItem;

import java.util.Locale;

/**
 * A cached instance of a placement: its partner and adunit, eCPM, load time and the network that
 * filled it, read when the row is shown.
 */
public class AdInstanceItem extends BasicInfoItem {
    public AdInstance adInstance;

    public AdInstanceItem(AdInstance adInstance) {
        super(null, null, BasicInfoStyle.SubTitle);
        this.adInstance = adInstance;
    }

    @Override
    public void updateViewContent(View item) {
        title = adInstance.adunit.partner + " - " + adInstance.adunit.id;
        value = String.format(Locale.US, "ecpm: %.2f, loaded in %.1fs%s", adInstance.getEcpm(), adInstance.getCacheDuration(),
                adInstance.getMediationInfo() != null ? ", network: " + adInstance.getMediationInfo().getNetworkName() : "");
        super.updateViewContent(item);
    }
}
