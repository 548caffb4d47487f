/*
 * Holds one debug property and turns it into a list row. toListItem picks a CheckBoxItem when a
 * change callback is set, else a ButtonItem when a click callback is set, else a BasicInfoItem.
 * Each public constructor sets at most one of the two callbacks.
 */
package com.velsavan.core.ui;

import android.app.Activity;
import android.view.View;

import com.velsavan.core.ui.listview.BasicInfoItem;
import com.velsavan.core.ui.listview.ButtonItem;
import com.velsavan.core.ui.listview.CheckBoxItem;
import com.velsavan.core.ui.listview.ListItem;

/**
 * One row of a debug property list: a key and its value, with an optional button action or an
 * optional switch.
 */
public class ZenListProperty {
    public final String key;
    public final String value;
    public final String buttonText;
    /**
     * Boxed, so a row without a switch holds null. It is set only by the switch constructor, from
     * a primitive, so it is non-null whenever onCheckedChanged is.
     */
    public final Boolean checked;
    public final ZenCallable<View, Activity> onButtonClick;
    public final ZenCallable<View, Boolean> onCheckedChanged;

    public ZenListProperty(String key, String value) {
        this(key, value, null, null, null, null);
    }

    public ZenListProperty(String key, String buttonText, ZenCallable<View, Activity> onButtonClick) {
        this(key, null, buttonText, null, onButtonClick, null);
    }

    public ZenListProperty(String key, String value, String buttonText, ZenCallable<View, Activity> onButtonClick) {
        this(key, value, buttonText, null, onButtonClick, null);
    }

    public ZenListProperty(String key, String value, boolean checked, ZenCallable<View, Boolean> onCheckedChanged) {
        this(key, value, null, checked, null, onCheckedChanged);
    }

    private ZenListProperty(String key, String value, String buttonText, Boolean checked,
                            ZenCallable<View, Activity> onButtonClick, ZenCallable<View, Boolean> onCheckedChanged) {
        this.key = key;
        this.value = value;
        this.buttonText = buttonText;
        this.checked = checked;
        this.onButtonClick = onButtonClick;
        this.onCheckedChanged = onCheckedChanged;
    }

    /** The list row that shows this property. */
    public ListItem toListItem(Activity activity) {
        if (onCheckedChanged != null) {
            return new CheckBoxItem(key, value, checked, onCheckedChanged);
        }
        if (onButtonClick != null) {
            // The activity given here is passed to the button's action when it is clicked.
            return new ButtonItem(key, value, buttonText, onButtonClick, activity);
        }
        // A plain row shows an empty value rather than null, for example a button-only property
        // whose click callback is null.
        return new BasicInfoItem(key, value == null ? "" : value);
    }
}
