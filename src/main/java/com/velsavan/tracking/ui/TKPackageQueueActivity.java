package com.velsavan.tracking.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Debug screen of an HTTP provider's package queue (extras providerName, url, packageList); its
 * view comes with the debug screens.
 */
public class TKPackageQueueActivity extends AppCompatActivity {
}
