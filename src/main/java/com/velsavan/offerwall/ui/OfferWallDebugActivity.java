/*
 * Runs a debug screen for the offer wall. onCreate takes the shared OfferWallManager, then setupUI
 * shows its readiness in a toast and finishes the activity, and updateStatus logs the manager's
 * module status dump. Private handlers configure the manager with test credentials, start it with
 * a result callback, and show the "default" placement. The activity is also the offer wall and
 * reward listener: each callback logs the event, and the show, dismiss, failure and reward
 * callbacks post toasts through runOnUiThread so that views are touched on the main thread,
 * whichever thread makes the call.
 */
package com.velsavan.offerwall.ui;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velsavan.core.LogTool;
import com.velsavan.offerwall.OfferWallManager;
import com.velsavan.offerwall.config.OfferWallConfig;
import com.velsavan.offerwall.config.OfferWallShowOptions;
import com.velsavan.offerwall.listener.OfferWallListener;
import com.velsavan.offerwall.listener.OfferWallRewardListener;
import com.velsavan.offerwall.listener.OfferWallStartCallback;
import com.velsavan.offerwall.model.OfferWallError;
import com.velsavan.offerwall.model.OfferWallRewardResult;

/**
 * Simple debug/callback test activity for OfferWall.
 *
 * <p>This is a minimal implementation.
 *
 */
public class OfferWallDebugActivity extends AppCompatActivity implements OfferWallListener, OfferWallRewardListener {

    /**
     * Prefix for every LogTool call in this activity, so its log lines can be filtered together.
     */
    private static final String TAG = "[ZenOfferWall]";

    // UI Components (simplified - no XML yet)
    private OfferWallManager manager;

    private Button btnConfigure;
    private Button btnStart;
    private Button btnShow;
    private TextView tvStatus;
    private TextView tvConfig;
    private TextView tvCacheStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // manager must be assigned before setupUI and updateStatus run, because both dereference
        // it.
        super.onCreate(savedInstanceState);

        // For now, create a minimal activity
        manager = OfferWallManager.getInstance();

        setupUI();
        updateStatus();
    }

    /**
     * Both the Status and Initialized lines come from the same isReady() call, so they always
     * agree. finish() runs after the toast is queued, and updateStatus still runs afterwards in
     * onCreate.
     */
    private void setupUI() {
        // Set title
        setTitle("ZenOfferWall Debug");

        // Log that activity is ready
        LogTool.i(TAG, "OfferWall Debug Activity opened");

        // Show status via Toast for now
        String statusMsg = "OfferWall Debug View\n\n" +
                "Status: " + (manager.isReady() ? "Ready" : "Not Ready") + "\n" +
                "Initialized: " + manager.isReady() + "\n\n" +
                "Note: Full debug UI will be implemented with XML layouts";

        Toast.makeText(this, statusMsg, Toast.LENGTH_LONG).show();

        // For now, just finish the activity
        finish();
    }

    /**
     * Writes the dump only to the debug log and updates no view.
     */
    private void updateStatus() {
        // Log module status
        String status = manager.dumpModuleStatus();
        LogTool.d(TAG, "Status: " + status);
    }

    private void onConfigureClicked() {
        // Test configuration
        OfferWallConfig config =
                new OfferWallConfig.Builder("TEST_APP_ID", "TEST_SALT_TOKEN_MUST_BE_AT_LEAST_32_CHARS_LONG_XXXXXX")
                        .userId("test_user_123")
                        .build();

        // Configuring before updateStatus makes the logged dump reflect the test settings just
        // applied.
        manager.configure(config);
        updateStatus();

        Toast.makeText(this, "Configured with test settings", Toast.LENGTH_SHORT)
                .show();
    }

    private void onStartClicked() {
        // Start OfferWall
        manager.start(
                this,
                new OfferWallStartCallback() {
                    @Override
                    public void onSuccess() {
                        // runOnUiThread runs the block at once when already on the main thread and
                        // posts it otherwise, so the status log and toast never touch views from
                        // another thread.
                        runOnUiThread(() -> {
                            updateStatus();
                            Toast.makeText(
                                            OfferWallDebugActivity.this,
                                            "OfferWall started successfully",
                                            Toast.LENGTH_SHORT)
                                    .show();
                        });
                    }

                    @Override
                    public void onFailure(OfferWallError error) {
                        // Failures get LENGTH_LONG so the error message text stays readable.
                        runOnUiThread(() -> {
                            updateStatus();
                            Toast.makeText(
                                            OfferWallDebugActivity.this,
                                            "Start failed: " + error.getMessage(),
                                            Toast.LENGTH_LONG)
                                    .show();
                        });
                    }
                });
    }

    private void onShowClicked() {
        // Show OfferWall
        OfferWallShowOptions options =
                new OfferWallShowOptions.Builder()
                        .closeOnRedirect(false)
                        .build();

        // Passes the options built above with placement "default". Outcomes come back through this
        // activity's listener methods, not through a return value.
        manager.show("default", options);
    }

    // === OfferWallListener Implementation ===

    @Override
    public void onOfferWallWillShow(String placement) {
        // Only logs at debug level; the toast is shown later, in onOfferWallDidShow.
        LogTool.d(TAG, "onOfferWallWillShow: " + placement);
    }

    @Override
    public void onOfferWallDidShow(String placement) {
        LogTool.i(TAG, "onOfferWallDidShow: " + placement);
        runOnUiThread(() -> Toast.makeText(this, "OfferWall shown", Toast.LENGTH_SHORT)
                .show());
    }

    @Override
    public void onOfferWallDidDismiss(String placement) {
        LogTool.i(TAG, "onOfferWallDidDismiss: " + placement);
        runOnUiThread(() -> Toast.makeText(this, "OfferWall dismissed", Toast.LENGTH_SHORT)
                .show());
    }

    @Override
    public void onOfferWallDidFail(String placement, OfferWallError error) {
        LogTool.e(TAG, "onOfferWallDidFail: " + placement + ", error: " + error.getMessage());
        runOnUiThread(() -> Toast.makeText(
                        this, "Failed: " + error.getMessage(), Toast.LENGTH_LONG)
                .show());
    }

    @Override
    public void onOfferWallDidClick(String placement) {
        // Clicks are logged only, with no toast, unlike show and dismiss.
        LogTool.d(TAG, "onOfferWallDidClick: " + placement);
    }

    // === OfferWallRewardListener Implementation ===

    @Override
    public void onOfferWallReward(OfferWallRewardResult result) {
        // The log uses the result's string form. The toast joins the coin delta and the currency
        // name: a delta of 50 with currency "Coins" gives "Reward: 50 Coins".
        LogTool.i(TAG, "onOfferWallReward: " + result);
        runOnUiThread(() -> Toast.makeText(
                        this,
                        "Reward: " + result.getDeltaOfCoins() + " "
                                + result.getCurrencyName(),
                        Toast.LENGTH_LONG)
                .show());
    }

    @Override
    public void onOfferWallRewardFailed(OfferWallError error) {
        // Reward failures are logged at error level and shown as a long toast, following the same
        // pattern as onOfferWallDidFail.
        LogTool.e(TAG, "onOfferWallRewardFailed: " + error.getMessage());
        runOnUiThread(() -> Toast.makeText(
                        this, "Reward failed: " + error.getMessage(), Toast.LENGTH_LONG)
                .show());
    }
}
