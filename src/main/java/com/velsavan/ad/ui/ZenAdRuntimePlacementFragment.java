/*
 * Shows a debug screen for one ad placement, chosen by the "adType" and "adSlot" fragment
 * arguments. onViewCreated registers with AdManager for that type, resolves the Placement from the
 * matching manager, builds the item list and an adapter over that same list, and then subscribes
 * to placement changes. rebuildItems refills the shared list in place: a show/hide switch for
 * banner, native and mrec, or a Show button and an optional debug-load button for other types,
 * followed by a status section. Placement callbacks and RefreshDebugViewMessage events, received
 * between onStart and onStop, rebuild the list and reassign the adapter. onDestroyView removes
 * both listeners.
 */
package com.velsavan.ad.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.velsavan.ad.AdListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.Placement;
import com.velsavan.ad.ui.listviewadapter.AdInstanceItem;
import com.velsavan.ad.ui.listviewadapter.SwitchListItem;
import com.velsavan.core.LogTool;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZenAdRuntimePlacementFragment extends Fragment implements AdListener, Placement.Listener {
    /**
     * Used only for the error logged when no placement is found.
     */
    public final String logTag = "tortanix RuntimePlacementActivity";
    public Placement placement;
    public ZenListViewAdapter adapter;
    /**
     * The adapter wraps this same list instance; rebuildItems clears and refills it, so it must
     * not be replaced once the adapter exists.
     */
    public List<ListItem> items;
    public ListView listView;
    public String adType;
    public String adSlot;

    /**
     * 120 dp converted to pixels, e.g. 240 px at density 2.0; falls back to 300 px when there is
     * no activity or resources.
     */
    public final int getPopupHeight() {
        if (getActivity() != null && getActivity().getResources() != null) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getActivity().getResources().getDisplayMetrics());
        }
        return 300;
    }

    /**
     * The whole body is wrapped so that a failure, such as a null placement, is printed instead of
     * thrown; a failure partway through leaves the list partly filled.
     */
    public void rebuildItems() {
        try {
            // The list is cleared instead of replaced because the adapter holds a reference to it.
            items.clear();
            if (placement.getAdType().equals("banner")) {
                // The switch starts from AdManager's current shown state, not from any state saved
                // in this fragment.
                items.add(new SwitchListItem(AdManager.getInstance().isBannerShown(), (buttonView, isChecked) -> {
                    if (isChecked)
                        AdManager.getInstance().showBanner(0, getActivity());
                    else
                        AdManager.getInstance().hideBanner();
                }));
            } else if (placement.getAdType().equals("native")) {
                items.add(new SwitchListItem(AdManager.getInstance().isNativeShown(), (buttonView, isChecked) -> {
                    if (isChecked) {
                        AdManager.getInstance().showNativeTopPopup(getPopupHeight(), getActivity());
                    } else {
                        AdManager.getInstance().hideNative();
                    }
                }));
            } else if (placement.getAdType().equals("mrec")) {
                items.add(new SwitchListItem(AdManager.getInstance().isMrecShown(), (buttonView, isChecked) -> {
                    if (isChecked) {
                        AdManager.getInstance().showMrecTopPopup(getPopupHeight(), getActivity());
                    } else {
                        AdManager.getInstance().hideMrec();
                    }
                }));
            } else {
                // The switch has no default case, so for any other ad type tapping Show does
                // nothing.
                items.add(new ButtonItem("Show", (view) -> {
                    switch (placement.getAdType()) {
                        case "rewardedVideo":
                            AdManager.getInstance().showRewardedVideo(placement.getSlot(), null, getActivity());
                            break;
                        case "interstitial":
                            AdManager.getInstance().showInterstitial(placement.getSlot(), null, getActivity());
                            break;
                        case "appOpen":
                            AdManager.getInstance().showAppOpen(placement.getSlot(), null, getActivity());
                            break;
                    }
                }));

                // Offered only outside production and only when the "zendebug" partner reports
                // ready to use.
                if (!AdManager.isProduction() && !"native".equals(placement.getAdType()) && !"mrec".equals(placement.getAdType()) &&
                        AdManager.getInstance().getPartnerManager().isPartnerIsReadyToUse("zendebug")) {
                    items.add(new ButtonItem("Prepare Debug Ad", "Load Ad", (v) -> {
                        placement.pushDebugInstance();
                    }));
                }
            }

            if ("native".equals(placement.getAdType())) {
                items.add(new SectionItem("native slots:"));
                items.add(new BasicInfoItem("Native Slots", AdManager.getInstance().getNativeManager().getDebugSlotStatus()));
            } else if ("mrec".equals(placement.getAdType())) {
                items.add(new SectionItem("mrec:"));
                items.add(new BasicInfoItem("MREC", AdManager.getInstance().getMrecManager().getAdInfo()));
            } else {
                items.add(new SectionItem("cached instances:"));

                // One row per cached instance, in the placement's array order.
                for (AdInstance ai : placement.getAdInstanceArray()) {
                    items.add(new AdInstanceItem(ai));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdOpened(String slot, String customParams) {

    }

    @Override
    public void onAdOpenFailed(String slot, String customParams) {

    }

    @Override
    public void onAdClosed(String slot, String customParams, boolean isRewarded) {
        // The ad callback may arrive off the main thread, so the toast is posted to the UI thread;
        // it is skipped when AdManager holds no activity.
        getActivity().runOnUiThread(() -> {
            if (AdManager.getInstance().getActivity() == null) {
                LogTool.i("tortanix", "no activity exist, skip showing the message");
                return;
            }
            Toast.makeText(getActivity(), String.format("AdClosed, Rewarded: %s, Slot: %s, Param: %s", isRewarded ? "Yes" : "No", slot, customParams), Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onAdInstanceAdded(Placement placement, AdInstance instance) {
        // Setting the same adapter again makes the ListView redraw from the list that rebuildItems
        // refilled.
        getActivity().runOnUiThread(()-> {
            rebuildItems();
            listView.setAdapter(adapter);
        });
    }

    @Override
    public void onAdInstanceRemoved(Placement placement) {
        // Same refresh as for an added instance, so the cached-instances section drops the removed
        // entry.
        getActivity().runOnUiThread(()-> {
            rebuildItems();
            listView.setAdapter(adapter);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = null;
        if (container != null)
            root = container.findViewById(R.id.ad_runtime_placement);
        View view = inflater.inflate(R.layout.fragment_zen_ad_runtime_placement, root, false);

        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Pads the root by the system bars and the display cutout, the same handling as
                // the quality debugger screen.
                int systemBarTypes = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
                Insets barInsets = insets.getInsets(systemBarTypes);
                v.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
                return insets;
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the placement listener and clearing the field stop later placement callbacks
        // from rebuilding into a destroyed view.
        if (placement != null) {
            placement.removeListener(this);
            placement = null;
        }
        // Uses the same adType key that addAdListener received in onViewCreated.
        AdManager.getInstance().removeAdListener(adType, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered check prevents a double registration, which EventBus rejects with an
        // exception.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init variables
        adType = getArguments().getString("adType");
        adSlot = getArguments().getString("adSlot");

        // get placement
        try {
            // The ad listener is added before the lookup, so it stays registered even when no
            // placement is found; onDestroyView removes it in every case.
            AdManager.getInstance().addAdListener(adType, this);
            // A null adType makes the String switch throw a NullPointerException, which is caught;
            // that case and any unknown type leave placement null.
            switch (adType) {
                case "appOpen": {
                    placement = AdManager.getInstance().getAppOpenManager().getPlacement(adSlot);
                    break;
                }
                case "interstitial": {
                    placement = AdManager.getInstance().getInterstitialManager().getPlacement(adSlot);
                    break;
                }
                case "rewardedVideo": {
                    placement = AdManager.getInstance().getRewardedVideoManager().getPlacement(adSlot);
                    break;
                }
                case "banner": {
                    // Banner and native each expose a single placement, so adSlot is not used for
                    // them.
                    placement = AdManager.getInstance().getBannerManager().getPlacement();
                    break;
                }
                case "native": {
                    placement = AdManager.getInstance().getNativeManager().getPlacement();
                    break;
                }
                case "mrec": {
                    List<Placement> mrecPlacements = AdManager.getInstance().getMrecManager().getPlacementsArray();
                    // mrec takes the first placement from the manager's array; an empty array
                    // gives null and the early return below.
                    placement = mrecPlacements.isEmpty() ? null : mrecPlacements.get(0);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The early return leaves items, adapter and listView null, which makes refreshDebugView
        // skip its rebuild.
        if (placement == null) {
            com.velsavan.ad.common.LogTool.e(logTag, "no valid placement is found by type:" + adType + " slot:" + adSlot);
            return;
        }

        items = new ArrayList<>();
        rebuildItems();
        listView = (ListView) view.findViewById(R.id.placement_content_list);
        adapter = new ZenListViewAdapter(items, getContext());
        listView.setAdapter(adapter);

        // The listener is added last because its callbacks use listView and adapter, which are
        // only set up by this point.
        placement.addListener(this);
    }

    /**
     * MAIN thread mode delivers the event on the UI thread, so no runOnUiThread is needed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshDebugView(RefreshDebugViewMessage msg) {
        if (items != null && adapter != null && listView != null) {
            rebuildItems();
            listView.setAdapter(adapter);
        }
    }
}
