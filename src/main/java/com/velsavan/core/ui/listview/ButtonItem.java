/*
 * A debug row with a title, an optional subtitle and one button. A click runs either a
 * View.OnClickListener or a ZenCallable that gets the button and an activity.
 */
package com.velsavan.core.ui.listview;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.velsavan.core.LogTool;
import com.velsavan.core.R;
import com.velsavan.core.ui.ZenCallable;

/** A title (and subtitle) with a button that runs an action. */
public class ButtonItem extends ListItem {
    public String title;
    public String subtitle;
    public String buttonText;
    private final View.OnClickListener listener;
    private final ZenCallable<View, Activity> callable;
    private final Activity activity;

    /**
     * The shortest form labels the button Open and has no subtitle.
     */
    public ButtonItem(String title, View.OnClickListener listener) {
        this(title, null, "Open", listener);
    }

    public ButtonItem(String title, String buttonText, View.OnClickListener listener) {
        this(title, null, buttonText, listener);
    }

    public ButtonItem(String title, String subtitle, String buttonText, View.OnClickListener listener) {
        this(title, subtitle, buttonText, listener, null, null);
    }

    /** The callable gets the button and the activity (the button's own when activity is null). */
    public ButtonItem(String title, String subtitle, String buttonText, ZenCallable<View, Activity> callable, Activity activity) {
        this(title, subtitle, buttonText, null, callable, activity);
    }

    /**
     * The public constructors set either listener or callable, never both; the other stays null.
     */
    private ButtonItem(String title, String subtitle, String buttonText, View.OnClickListener listener,
                       ZenCallable<View, Activity> callable, Activity activity) {
        this.title = title;
        this.subtitle = subtitle;
        this.buttonText = buttonText;
        this.listener = listener;
        this.callable = callable;
        this.activity = activity;
    }

    @Override
    public int getLayout() {
        return R.layout.listitem_button;
    }

    @Override
    public void updateViewContent(View item) {
        // showTitle hides the subtitle view when the subtitle is null or empty.
        showTitle(item, title, subtitle);
        Button button = item.findViewById(R.id.button);
        button.setText(buttonText);
        button.setOnClickListener(v -> {
            // A listener takes precedence, and the callable is not consulted.
            if (listener != null) {
                listener.onClick(v);
                return;
            }
            try {
                // With no activity given, the button's context is cast to Activity. A failed cast,
                // like any exception from the action, is caught below and logged, so the callable
                // path never throws out of the click.
                callable.call(v, activity != null ? activity : (Activity) v.getContext());
            } catch (Exception e) {
                LogTool.e("tortanix", "ButtonItem %s failed: %s", title, e.getMessage());
            }
        });
    }
}
