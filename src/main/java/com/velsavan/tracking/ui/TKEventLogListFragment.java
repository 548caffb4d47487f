/*
 * Builds one provider's event-log rows from the shared debug recorder. It first copies the
 * provider's list while holding the recorder's lock. It then walks that copy from the end, so the
 * last-recorded entry becomes the top row. Each row shows the event name and its time, with the
 * parameters underneath.
 */
package com.velsavan.tracking.ui;

import com.velsavan.core.ui.ZenCommonListFragment;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.tracking.manager.debug.TKDebugEventLog;
import com.velsavan.tracking.manager.debug.TKDebugEventLogRecorder;
import com.velsavan.tracking.manager.debug.TKDebugManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The events logged for one provider (argument "provider"), newest first, with their parameters.
 */
public class TKEventLogListFragment extends ZenCommonListFragment {

    @Override
    protected List<ListItem> buildItems() {
        String provider = requireArguments().getString("provider");
        TKDebugEventLogRecorder recorder = TKDebugManager.getInstance().getEventLogRecorder();
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);
        List<ListItem> items = new ArrayList<>();
        List<TKDebugEventLog> logs;
        // The loop below walks the copy made here, not the list the recorder returned.
        synchronized (recorder) {
            logs = new ArrayList<>(recorder.getEventLogByProvider(provider));
        }
        // Walking backwards over three logs at indexes 0, 1 and 2 gives rows in the order 2, 1, 0.
        for (int i = logs.size() - 1; i >= 0; i--) {
            TKDebugEventLog log = logs.get(i);
            // When standardParams is null, only params is shown; otherwise the two are joined with
            // one space.
            String params = log.standardParams != null ? log.standardParams + " " + log.params : log.params;
            items.add(new BasicInfoItem(log.eventName + "  " + format.format(new Date(log.timestamp)),
                    params, BasicInfoItem.BasicInfoStyle.SubTitle));
        }
        return items;
    }
}
