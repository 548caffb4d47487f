/*
 * Shows the main ad configuration debug screen as a list of rows: buttons that navigate to other
 * debug screens, a checkbox and a switch that change partner settings, and info rows.
 * onViewCreated builds the title and the list. onStart and onStop register and unregister with the
 * default event bus. A RefreshDebugViewMessage, or any start after the first, rebuilds every row
 * through buildItems. Some rows appear only when the ad manager is not in production.
 */
package com.velsavan.ad.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.gson.JsonObject;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.R;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.AdConfigListLoader;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.manager.AdPartnerManager;
import com.velsavan.ad.manager.AdQualityManager;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.ad.ui.listviewadapter.BadDeviceMgrListItem;
import com.velsavan.ad.ui.listviewadapter.SwitchListItem;
import com.velsavan.core.ZenApp;
import com.velsavan.core.ui.ZenCallable;
import com.velsavan.core.ui.ZenCoreDebugActivity;
import com.velsavan.core.ui.ZenListViewAdapter;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.CheckBoxItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.tracking.manager.TKManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <p>
 * This fragment contains zenadcoreConfig debug view
 */
public class ZenAdConfigFragment extends Fragment {


    /**
     * Both this and adapter are set in onViewCreated, and refreshItems uses both, so it must not
     * run before the view exists.
     */
    public ListView listView;
    public ZenListViewAdapter adapter;
    // Vars for debug UI
    public List<ListItem> items;
    /**
     * Starts true so the first onStart skips a rebuild, because onViewCreated has just built the
     * list; later starts, such as returning from a sub-screen, rebuild it.
     */
    public boolean firstStart = true;

    // Required empty public constructor
    public ZenAdConfigFragment() {
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup viewGroup = null;
        if(container != null) {
             // A matching group, if found, only gives the layout its params; the layout's root is
             // returned unattached either way.
             viewGroup = container.findViewById(R.id.ad_config_fragment);}

        View view = inflater.inflate(R.layout.fragment_zen_ad_config,
                viewGroup, false);
        // Pads the root by the system bar and display cutout insets so content is not drawn under
        // them. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                view.setPadding(i.left, i.top, i.right, i.bottom);
                return insets;
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus bus = null;
        // Registration errors are swallowed so that a failure, such as an already registered
        // subscriber, cannot break onStart. While registered, refreshDebugView receives messages.
        try {
            bus = EventBus.getDefault();
            bus.register(this);
        } catch (Exception ignore) {
        }

        if (firstStart) {
            firstStart = false;
        } else {
            refreshItems();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus bus = null;
        // Mirrors onStart; an error here, such as the fragment not being registered, is ignored.
        try {
            bus = EventBus.getDefault();
            bus.unregister(this);
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View topView = getView();
        if (topView == null) {
            return;
        }

        TextView titleTextView = topView.findViewById(R.id.ad_config_title);

        // The title combines the SDK version, build mode and channel, e.g. "Debug Config View: 1.0
        // (Debug) - Channel: x".
        String title = "Debug Config View: ";
        title += ZenApp.getSdkVersion();
        title += " (" + (AdManager.isProduction() ? "Production" : "Debug");

        title += ") - Channel: " + AdManager.getInstance().getChannel();

        titleTextView.setText(title);

        listView = topView.findViewById(R.id.config_items);
        adapter = new ZenListViewAdapter(buildItems(), getContext());
        listView.setAdapter(adapter);
        // The position indexes the items field, which buildItems set to the same list the adapter
        // draws, so each click reaches the row shown at that position.
        listView.setOnItemClickListener((AdapterView<?> parent, View v, int pos, long id) -> {
            items.get(pos).onItemClick(getContext(), v);
        });
    }

    /**
     * Delivered on the main thread, so the list can be rebuilt directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshDebugView(RefreshDebugViewMessage message) {
        refreshItems();
    }

    public final void refreshItems() {
        // The adapter is given a newly built list, told to redraw, and then set on the list view
        // again.
        adapter.updateItems(buildItems());
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
    }


    public List<ListItem> buildItems() {
        // Rows are added in a fixed order that sets their positions on screen; outside production
        // two extra rows come before the config description and slot rows.
        items = new ArrayList<>();
        View.OnClickListener onPartnersBtnListener = (v) -> {
            Navigation.findNavController(v).navigate(R.id.fragment_zen_ad_partnerlist);
        };
        items.add(new ButtonItem("Partners", "Open", onPartnersBtnListener));

        // Build items for partner
        AdPartnerManager partnerManager = AdManager.getInstance().getPartnerManager();
        // The checkbox starts from the partner manager's current verbose flag; toggling it writes
        // the new state back through the ad manager's partner manager.
        boolean verbose = partnerManager.getVerboseLoggingEnabled();
        ZenCallable<View, Boolean> verboseListener = new ZenCallable<View, Boolean>() {
            @Override
            public Object call(View view, Boolean isChecked) throws Exception {
                AdManager.getInstance().getPartnerManager().setVerboseLoggingEnabled(isChecked);

                return null;
            }
        };
        items.add(new CheckBoxItem("Verbose Logging", verbose, verboseListener));

        String mediationProvider = partnerManager.getMediationProvider();
        items.add(new BasicInfoItem("Mediation Provider", mediationProvider));

        // Build items for quality manager
        {
            // The quality level is read once per build, so the label shows the value as of the
            // last rebuild.
            int qualityLevel = AdQualityManager.getInstance().getQualityLevel();
            items.add(new ButtonItem("Ad Quality (qualityLevel " + qualityLevel + ")",
                    "Open", (v) -> {
                        Navigation.findNavController(v).navigate(R.id.fragment_zen_ad_quality_debugger);
                    }
            ));
        }

        {
            items.add(new BadDeviceMgrListItem());
        }
        // Only switching on calls setDebugPartnerEnabled; switching off leaves the partner manager
        // unchanged, and the next rebuild shows whatever state it reports.
        boolean enabledDebugPartner = partnerManager.isDebugPartnerEnabled();
        CompoundButton.OnCheckedChangeListener checkChangedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    partnerManager.setDebugPartnerEnabled();
                }
            }
        };
        items.add(new SwitchListItem("Debug Instance Enabled", enabledDebugPartner, checkChangedListener));
        items.add(new ButtonItem("AdFloors Debugger", "Open",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigation.findNavController(v).navigate(R.id.fragment_zen_ad_floors_debugger);
                    }
                }));
        items.add(new ButtonItem("AdShowRate Debugger", "Open",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigation.findNavController(v).navigate(R.id.fragment_zen_ad_showrate_debugger);
                    }
                }));
        items.add(new ButtonItem("eCPM Floor Debugger", "Open",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigation.findNavController(v).navigate(R.id.fragment_zen_ad_ecpm_floor_debugger);
                    }
                }));
        {
            items.add(new ButtonItem("Test Devices", "Open",  (v) -> {
                Navigation.findNavController(v).navigate(R.id.fragment_zen_ad_test_device);
            }));
        }
        {
            // The activity is looked up at click time rather than taken from the callback's
            // argument; if the fragment is detached by then, the click does nothing.
            ZenCallable<View, Activity> onOpenCoreMenu = (view, activity) -> {
                Activity act = this.getActivity();
                if(act == null)
                    return null;

                Intent intent = new Intent(act, ZenCoreDebugActivity.class);
                act.startActivity(intent);
                return null;
            };
            // The activity found at build time is handed to the button along with the callback.
            Activity act = this.getActivity();
            items.add(new ButtonItem("Core Menu", "Core Debug View", "Open", onOpenCoreMenu, act));
        }

        {
            View.OnClickListener onCheckTrackerInfo = (v) -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle("Ad Bi Trackers:");
                ArrayAdapter<String> infoAdapter = new ArrayAdapter<String>(v.getContext(), android.R.layout.simple_selectable_list_item);
                // Each tracking provider named by the ad config is listed as registered when the
                // tracking manager has a provider under that name, and as unregistered otherwise.
                for (String name : AdConfigManager.getInstance().getTrackingProviders()) {
                    if (TKManager.getInstance().getProvider(name) != null) {
                        infoAdapter.add(name + " :  registered");
                    } else {
                        infoAdapter.add(name + " :  unregistered");
                    }
                }

                // The ok button and a tap on any listed row both just close the dialog.
                builder.setNegativeButton("ok", (dlg, which) -> {
                    dlg.dismiss();
                });
                builder.setAdapter(infoAdapter, (dialog, which) -> {
                    dialog.dismiss();
                });
                builder.show();
            };

            items.add(new ButtonItem("Ad Bi Trackers", "Open", onCheckTrackerInfo));
        }
        // The two config tools below are offered only outside production.
        if (!AdManager.isProduction())
        {
            {
                View.OnClickListener onRequestConfigByDevice = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The result goes only to the log. A failure is logged as an error with
                        // its reason; a success is logged as info with the config's JSON text, or
                        // empty text when the config is null.
                        AdConfigManager.getInstance().getAdConfigByDeviceInfo(
                                (boolean isSuccess, JsonObject adConfig, String failReason) -> {
                                    if (!isSuccess) {
                                        LogTool.e("tortanix", "Load Config Failed: \n" + failReason);
                                    } else {
                                        com.velsavan.core.LogTool.i("tortanix", "Load Config Result: \n" + (adConfig != null ? adConfig.toString() : ""));
                                    }
                                });
                    }
                };
                items.add(new ButtonItem("Request current ad_config & show in log", onRequestConfigByDevice));
            }

            {
                // Loads the admin config list on the ad manager's executor and hands the result to
                // a callback holding this fragment and the activity supplied with the click.
                ZenCallable<View, Activity> onLoadAdConfigList = (v, activity) -> {
                    AdConfigListLoader loader = new AdConfigListLoader(AdManager.getInstance().getExecutorService());
                    loader.loadAdminConfigList(new AdminConfigListCallback(this, activity));

                    return null;
                };
                {
                    Activity act = this.getActivity();
                    items.add(new ButtonItem("Config Selector", "Load and change config manually", "Load", onLoadAdConfigList, act));
                }
            }
        }
        AdConfigManager configManager = AdConfigManager.getInstance();
        // Locale.US keeps the group id in ASCII digits whatever the device locale, e.g.
        // "GroupName: a GroupId: 3".
        String data = String.format(Locale.US, "GroupName: %s GroupId: %d", configManager.getAdgroupName(), configManager.getAdgroupId());
        items.add(new BasicInfoItem("AdConfig Desc", data));
        // Slot rows come last, built with showCleanText false.
        List<ListItem> slotInfo = AdDebugUIUtils.buildAdSlotMenuList(false);
        items.addAll(slotInfo);
        return items;
    }

}
