/*
 * Section header for an AdInstanceGroup whose title is computed on each getTitle call. Native and
 * mrec groups show the prepared-cache count from their managers, and other groups use the group's
 * debug title.
 */
package com.velsavan.ad.ui.listviewadapter;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.bo.AdInstanceGroup;
import com.velsavan.core.ui.listview.SectionItem;

public class InstanceGroupSectionItem extends SectionItem {
    public AdInstanceGroup group;

    public InstanceGroupSectionItem(AdInstanceGroup group) {
        // The group name is also passed to the superclass, but the override below builds the title
        // itself.
        super(group.getName());
        this.group = group;
    }

    @Override
    public String getTitle() {
        if ("native".equals(group.getPlacement().getAdType())) {
            boolean enabled = AdManager.getInstance().getNativeManager().isAutoCacheEnabled();
            // The denominator is 1 when native auto-cache is on and 0 when it is off, giving for
            // example "1/1" or "0/0".
            return group.getName() + " - N - Prepared cached: " + AdManager.getInstance().getNativeManager().getPreparedCacheCount() + "/" + (enabled ? 1 : 0);
        } else if ("mrec".equals(group.getPlacement().getAdType())) {
            return group.getName() + " - MREC cached: " + AdManager.getInstance().getMrecManager().getPreparedCacheCount() + "/1";
        } else {
            return group.getDebugTitle();
        }
    }
}
