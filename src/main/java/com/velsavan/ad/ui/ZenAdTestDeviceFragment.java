/*
 * Lists TestDeviceManager's debug test devices under an Add button. Add opens a dialog with a text
 * field and passes a trimmed, non-blank id to TestDeviceManager, then rebuilds the list. Each
 * device row comes from its own ZenListProperty. While the fragment is started, any
 * RefreshDebugViewMessage also rebuilds the list.
 */
package com.velsavan.ad.ui;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.velsavan.ad.TestDeviceManager;
import com.velsavan.ad.message.RefreshDebugViewMessage;
import com.velsavan.core.ui.ZenCommonListFragment;
import com.velsavan.core.ui.ZenListProperty;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The test devices the ad partners are told of: Add asks for a device id; each device's Remove
 * takes it off.
 */
public class ZenAdTestDeviceFragment extends ZenCommonListFragment {

    @Override
    protected List<ListItem> buildItems() {
        List<ListItem> items = new ArrayList<>();
        items.add(new ButtonItem("Test Devices", "Add", v -> {
            EditText input = new EditText(v.getContext());
            new AlertDialog.Builder(v.getContext())
                    .setTitle("Test device id")
                    .setView(input)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Add", (dialog, which) -> {
                        // Trimming drops spaces around a pasted id; a blank entry is ignored, and
                        // the dialog simply closes.
                        String id = input.getText().toString().trim();
                        if (!id.isEmpty()) {
                            TestDeviceManager.getInstance().addTestDevice(id);
                            // Rebuilds the rows so the new device shows at once.
                            refresh();
                        }
                    })
                    .show();
        }));
        for (ZenListProperty property : TestDeviceManager.getInstance().getDebugTestDeviceList()) {
            // Each property builds its own row, with the activity as its context.
            items.add(property.toListItem(getActivity()));
        }
        return items;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keep the pair balanced; EventBus
        // throws if the same subscriber registers twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshDebugView(RefreshDebugViewMessage message) {
        // Unlike the runtime page, which only rebinds its rows, this rebuilds them, because the
        // set of devices itself may have changed.
        refresh();
    }
}
