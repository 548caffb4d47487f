/*
 * Holds the button and status text of one placement row, captured when that row's load began. Each
 * result, success or failure, is posted to the main looper, so the views are only touched on the
 * UI thread, whatever thread calls back.
 */
package com.velsavan.ad.ui.listviewadapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velsavan.ad.AdLoadCallback;

/**
 * Shows the result of a placement row's manual load in its status text and enables its load
 * button again.
 */
public class LoadCallback implements AdLoadCallback {
    public final PlacementLoadListItem item;
    public final Context context;
    public final Button loadButton;
    public final TextView statusText;
    public final String slot;

    public LoadCallback(PlacementLoadListItem item, Context context, Button loadButton, TextView statusText, String slot) {
        this.item = item;
        this.context = context;
        this.loadButton = loadButton;
        this.statusText = statusText;
        this.slot = slot;
    }

    @Override
    public void onLoadSuccess() {
        // The message names the slot, e.g. a slot "banner" shows "Loaded banner".
        showResult("Loaded " + slot);
    }

    @Override
    public void onLoadFailed(int errorCode, String errorMessage) {
        // An error code of 3 with the message "no fill" shows as "Failed (3): no fill".
        showResult("Failed (" + errorCode + "): " + errorMessage);
    }

    private void showResult(String text) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The button is enabled again after either result so that another load can be tried.
            loadButton.setEnabled(true);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(text);
        });
    }
}
