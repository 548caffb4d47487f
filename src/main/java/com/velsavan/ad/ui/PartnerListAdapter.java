/*
 * Supplies the rows of the ad partner list, one per partner, from a list fetched from the partner
 * manager once, in the constructor. Each row shows the partner name, its SDK version and a status
 * coloured by state, plus a check image that reflects the partner's debug switch. Rows are
 * recycled through a view holder kept in each view's tag.
 */
package com.velsavan.ad.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.ad.manager.AdPartnerManager;
import com.velsavan.ad.partner.PartnerInstance;

import java.util.List;

public class PartnerListAdapter extends BaseAdapter {


    public LayoutInflater inflater;
    public AdPartnerManager partnerManager;
    public List<PartnerInstance> partners;

    public PartnerListAdapter(Context context) {
        partnerManager = AdManager.getInstance().getPartnerManager();

        inflater = LayoutInflater.from(context);
        partners = partnerManager.getAllPartners();
    }

    @Override
    public int getCount() {
        // A null partner list counts as empty; getItem then returns null, which getView renders as
        // a blank, unchecked row.
        return partners != null ? partners.size() : 0 ;
    }

    @Override
    public PartnerInstance getItem(int i) {
        return partners != null ? partners.get(i) : null ;
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id.
        return i;
    }

    @Override
    public View getView(int i, View oldView, ViewGroup viewGroup) {
        PartnerViewHolder holder;
        View view = oldView;
        // A view is inflated and given a holder only when there is no recycled view; a recycled
        // view reuses the holder stored in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_partner, viewGroup, false);
            holder = new PartnerViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (PartnerViewHolder) view.getTag();
        }

        PartnerInstance item = getItem(i);
        if(item != null) {

            String sdkVersion = item.getSDKVersion();

            String partnerInfo = item.getPartnerName() + " - " + sdkVersion;
            // reset color because of view reuse
            holder.nameText.setTextColor(holder.nameText.getTextColors().getDefaultColor());
            // Banned takes precedence over ready. A banned partner shows red with the device name
            // appended, e.g. "Name - 1.0 - banned (device)". A ready one shows green. Anything
            // else reads "not initialized" in the default colour.
            if(item.getIsBanned()) {
                partnerInfo += String.format(" - banned (%s)", Build.DEVICE);
                holder.nameText.setTextColor(Color.RED);
            }
            else if(item.getIsReadyToUse()) {
                partnerInfo += " - ready to use";
                holder.nameText.setTextColor(Color.GREEN);
            } else {
                partnerInfo += " - not initialized";
            }
            holder.nameText.setText(partnerInfo);
            // The check image mirrors this partner name's enabled state in the debug switch, not
            // its readiness.
            boolean enabled = partnerManager.getPartnerDebugSwitch().isPartnerEnabled(item.getPartnerName());
            if(enabled) {
                holder.checkImage.setImageResource(R.drawable.ic_partner_check_box_on);
            } else {
                holder.checkImage.setImageResource(R.drawable.ic_partner_check_box_normal);
            }
        } else {
            holder.nameText.setText("");
            holder.checkImage.setImageResource(R.drawable.ic_partner_check_box_normal);
        }
        return view;
    }

    /**
     * Holds the two child views, found once per inflated row, so rebinding needs no further
     * lookups.
     */
    public class PartnerViewHolder {
        public TextView nameText;
        public ImageView checkImage;

        public PartnerViewHolder(View view) {
            nameText = view.findViewById(R.id.name);
            checkImage = view.findViewById(R.id.enabled_image_view);
        }
    }
}
