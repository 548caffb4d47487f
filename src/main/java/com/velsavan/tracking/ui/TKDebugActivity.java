/*
 * Debug screen that links a navigation host to a toolbar and bottom navigation. It passes that
 * setup to each registered provider whose hasDebugView is true, through onDebugViewCreated.
 */
package com.velsavan.tracking.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.velsavan.tracking.R;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.model.bo.TKProvider;

public class TKDebugActivity extends AppCompatActivity {

    private BottomNavigationView bottomNavigation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tk_debug);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        NavHostFragment host = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);

        // Without the nav host fragment, everything below is skipped: no navigation wiring and no
        // provider views.
        if (host == null) {
            return ;
        }

        initBottomNavigation(host.getNavController());
        //ActionBarの設定
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.getNavController().navigateUp();
            }
        });

        TKManager manager = TKManager.getInstance();
        // Each qualifying provider is given this activity, its fragment manager, and the same nav
        // controller the bottom navigation uses.
        for (TKProvider provider : manager.getRegisteredProviders()) {
            if (!provider.hasDebugView()) continue;
            //debugViewに追加
            provider.onDebugViewCreated(this, getSupportFragmentManager(), host.getNavController());
        }
    }

    void initBottomNavigation(NavController navController) {
        bottomNavigation = findViewById(R.id.bottom_navigation_view);
        NavigationUI.setupWithNavController(bottomNavigation, navController);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A menu item whose id matches a navigation destination navigates there. Otherwise the
        // default handling runs.
        return NavigationUI.onNavDestinationSelected(item,
                Navigation.findNavController(this, R.id.nav_host_fragment))
                || super.onOptionsItemSelected(item);
    }

}
