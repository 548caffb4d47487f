/*
 * Defines what a per-ad-type manager must offer a debug screen: its ad type and placements, load
 * and show controls, enable switches, listener registration and status queries. Two default
 * methods turn the type and placements into list rows. createDebugUIItems puts the header from
 * createAdTypeUIItem first. It then adds one row per placement, and the loadingMode flag picks the
 * load row or the plain row.
 */
package com.velsavan.ad.manager;

import android.app.Activity;

import com.velsavan.ad.AdListener;
import com.velsavan.ad.AdLoadCallback;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.ad.ui.listviewadapter.AdTypeListItem;
import com.velsavan.ad.ui.listviewadapter.PlacementListItem;
import com.velsavan.ad.ui.listviewadapter.PlacementLoadListItem;
import com.velsavan.core.ui.listview.ListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides interface for ad debug manager
 */


public interface AdDebugProvider {
    default ListItem createAdTypeUIItem() {
        return new AdTypeListItem(getAdType());
    }

    String getAdType();

    List<Placement> getPlacementsArray();

    default List<ListItem> createDebugUIItems(boolean loadingMode) {
        List<ListItem> items = new java.util.ArrayList<>();
        items.add(createAdTypeUIItem());

        // Null entries in the placements list are skipped. For example, three placements with one
        // null give a header plus two rows.
        for (Placement placement : getPlacementsArray()) {
            if (placement == null)
                continue;
            if (loadingMode)
                items.add(new PlacementLoadListItem(placement));
            else
                items.add(new PlacementListItem(placement));
        }
        return items;
    }

    boolean hasAd(String placementTag);
    boolean isEmpty();

    boolean isInitialized();

    void loadManually(String placementTag, AdLoadCallback callback);


    void setAutoCacheEnabled(boolean isAutoInitialize);
    boolean isAutoCacheEnabled();

    void setEnabled(boolean isEnabled);
    boolean isEnabled();

    void setPlacementEnabled(String adType, boolean isEnabled);
    boolean isPlacementEnabled(String adType);

    void show(String adType, String tag, Activity activity);


    String getAdInfo();

    void notifyAdShowFailed(String adType, AdInstance ad, String placementTag, String error, Activity activity);

    void addAdListener(AdListener listener);

    void removeAdListener(AdListener listener);

    boolean isShowing();

    float getEcpm(String placementTag);

    boolean isAdLoading(String placementTag);
}
