package com.velsavan.ad.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velsavan.ad.R;

/**
 * The ad module's debug screen (AdManager.showDebugView): its navigation graph (ad_debug_nav)
 * starts at the config page; the bottom navigation switches between config and runtime.
 */
public class ZenAdDebugActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zen_ad_debug);
        NavHostFragment host = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation_view);
        NavigationUI.setupWithNavController(bottomNavigation, host.getNavController());
    }
}
