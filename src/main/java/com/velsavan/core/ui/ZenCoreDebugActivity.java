/*
 * Builds the core debug list: one button per registered module, in sorted order, each opening that
 * module's debug view. Then come the config manager's rows, the consent properties and whether the
 * build is production.
 */
package com.velsavan.core.ui;

import android.os.Bundle;

import com.velsavan.core.ZenApp;
import com.velsavan.core.modules.SDKModule;
import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.ListItem;
import com.velsavan.core.ui.listview.SectionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The core debug view: SDK modules (each opens its own debug view), SDK config and user consent.
 */
public class ZenCoreDebugActivity extends ZenCommonListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which reads the title extra from the intent.
        getIntent().putExtra("title", "TortaNix " + ZenApp.getSdkVersion());
        // The parent shows its own list first; showItems at the end replaces it with an adapter
        // over these rows.
        super.onCreate(savedInstanceState);
        List<ListItem> items = new ArrayList<>();
        items.add(new SectionItem("Modules"));
        for (SDKModule module : ZenApp.INSTANCE.getModuleManager().getSortedRegisteredModules()) {
            items.add(new ButtonItem(module.getModuleName(), module.dumpModuleStatus(), "Open",
                    v -> module.showDebugView(this)));
        }
        items.add(new SectionItem("SDK Config"));
        items.addAll(ZenApp.INSTANCE.getConfigManager().getDebugItems(this));
        items.add(new SectionItem("User Consent"));
        // Each consent property becomes a check box, button or plain row through toListItem.
        for (ZenListProperty property : ZenApp.INSTANCE.getUserConsent().getProperties()) {
            items.add(property.toListItem(this));
        }
        items.add(new BasicInfoItem("isProduction", String.valueOf(ZenApp.INSTANCE.isProduction())));
        showItems(items);
    }
}
