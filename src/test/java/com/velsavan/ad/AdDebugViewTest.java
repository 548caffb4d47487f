/*
 * Walks the ad debug screens the game opens through CocosWrapper.showDebugView, against a served
 * config with a plain placement and one with two dynamic-floor tiers. The helpers wrap the
 * navigation host. page idles the main looper, then finds the list of the fragment on show. click
 * presses a view in a row and idles again. placementRow finds a placement's row by the first word
 * of its title. The single test visits each config-page button and pops back, then opens a
 * placement, the core menu and the dynamic floor screen. Finally it switches to the runtime tab,
 * turns auto cache off and loads a placement with its button.
 */
package com.velsavan.ad;

import static com.velsavan.ad.AdTestSupport.enable;
import static com.velsavan.ad.AdTestSupport.startMainActivity;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.DebugScreens.open;
import static testsupport.DebugScreens.row;
import static testsupport.DebugScreens.text;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tortanix.connect.CocosWrapper;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.ui.ZenAdDebugActivity;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.ZenCoreDebugActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.AdRoutes;
import stubserver.StubServer;

/** The ad debug screen's config and runtime pages, each button's destination, a placement's load button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AdDebugViewTest {
    /**
     * Slot "default" holds one unit, plain-unit, at eCPM 1. Slot "tiers" has group "df" with
     * dynamic floor enabled, holding tier-low (eCPM 1, priority 0) and tier-high (eCPM 3, priority
     * 1). These ids are the texts the pages are searched for.
     */
    static final String CONFIG = "{\"tag\":\"zenjoy-ads-3.0\",\"version\":1,\"adgroup_name\":\"debug\","
            + "\"partners\":[{\"name\":\"applovin\",\"useAsMediationProvider\":true}],\"interstitial\":{\"placements\":["
            + "{\"slot\":\"default\",\"adunitGroup\":{\"p\":{\"adunits\":[{\"partner\":\"applovinMax\",\"id\":\"plain-unit\",\"ecpm\":1}]}}},"
            + "{\"slot\":\"tiers\",\"adunitGroup\":{\"df\":{\"dynamicFloorConfig\":{\"enabled\":true,\"checkInterval\":1},\"adunits\":["
            + "{\"partner\":\"applovinMax\",\"id\":\"tier-low\",\"ecpm\":1,\"floorLevel\":\"low\",\"priority\":0},"
            + "{\"partner\":\"applovinMax\",\"id\":\"tier-high\",\"ecpm\":3,\"floorLevel\":\"high\",\"priority\":1}]}}}]}}";

    static {
        StubServer.shared();
        // The config is registered under version 1 and group "debug" before the game starts, so
        // the server answers with it.
        AdRoutes.putAdConfig(1, "debug", CONFIG);
    }

    private static NavController nav(ZenAdDebugActivity screen) {
        // The nav host's controller gives the current destination id and the back stack used to
        // return to the config page.
        return ((NavHostFragment) screen.getSupportFragmentManager().findFragmentById(com.velsavan.ad.R.id.nav_host_fragment)).getNavController();
    }

    /** The list of the page on show. */
    private static ListView page(ZenAdDebugActivity screen) {
        // Pending navigation and fragment transactions only finish when the main looper runs, so
        // it is idled before the page's view is read.
        shadowOf(Looper.getMainLooper()).idle();
        View view = screen.getSupportFragmentManager().findFragmentById(com.velsavan.ad.R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment().requireView();
        // Some pages are a ListView at their root; others hold the list under config_items.
        return view instanceof ListView ? (ListView) view : view.findViewById(com.velsavan.ad.R.id.config_items);
    }

    private static void click(View row, int id) {
        row.findViewById(id).performClick();
        // Idling after the click lets the navigation or state change it triggers complete before
        // the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * ListView only has child views for rows on screen; the class's h2000dp qualifier makes the
     * screen tall enough for every placement row to exist.
     */
    private static View placementRow(ListView list, String slot) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(com.velsavan.ad.R.id.listitem_placement_title);
            // A title starts with the slot name, so "tiers …" matches "tiers"; rows without a
            // title view are skipped.
            if (title != null && title.getText().toString().split(" ")[0].equals(slot)) return list.getChildAt(i);
        }
        // The failure message includes the whole list's text to show which rows were present.
        throw new AssertionError("no placement row " + slot + " in: " + text(list));
    }

    @Test
    public void debugScreenShowsConfigRuntimeAndOpensEachDestination() throws Exception {
        Activity game = startMainActivity();
        // The test waits for the served config, or the pages would show the bundled one.
        waitFor("the server's config applied", () -> "debug".equals(AdConfigManager.getInstance().getAdgroupName()));
        // Enabling interstitial gives the runtime page placements to list and load.
        enable("interstitial");
        CocosWrapper.showDebugView();  // the game's call
        // The debug activity started by the game's call is taken from the game activity.
        ZenAdDebugActivity screen = open(game);

        // config page: title, settings, each placement
        String config = text(page(screen).getRootView());
        assertTrue(config, config.contains("Debug Config View") && config.contains("Mediation Provider")
                && config.contains("GroupName: debug") && config.contains("tiers"));
        // Each pair is an index into buttons and shown, followed by the destination id that button
        // must navigate to.
        int[][] destinations = {{0, com.velsavan.ad.R.id.fragment_zen_ad_partnerlist}, {1, com.velsavan.ad.R.id.fragment_zen_ad_quality_debugger},
                {2, com.velsavan.ad.R.id.fragment_zen_ad_floors_debugger}, {3, com.velsavan.ad.R.id.fragment_zen_ad_showrate_debugger},
                {4, com.velsavan.ad.R.id.fragment_zen_ad_ecpm_floor_debugger}, {5, com.velsavan.ad.R.id.fragment_zen_ad_test_device}};
        String[] buttons = {"Partners", "Ad Quality", "AdFloors Debugger", "AdShowRate Debugger", "eCPM Floor Debugger", "Test Devices"};
        // This is the text each destination must show: the partner name, plain-unit on the floors
        // page, tier-high on the show-rate page, and the literal message the eCPM floor page is
        // expected to display.
        String[] shown = {"applovin", "qualityLevel", "plain-unit", "tier-high", "暂无数据", "Test Devices"};
        for (int[] destination : destinations) {
            // Each button is clicked, its destination is checked, and its content is polled
            // because it may fill in after navigation; the pop returns to the config page for the
            // next button.
            click(row(page(screen), buttons[destination[0]]), com.velsavan.core.R.id.button);
            assertEquals(buttons[destination[0]], destination[1], nav(screen).getCurrentDestination().getId());
            waitFor(buttons[destination[0]] + " shows " + shown[destination[0]], () -> text(page(screen)).contains(shown[destination[0]]));
            nav(screen).popBackStack();
        }
        ListView configPage = page(screen);
        // Clicking the "tiers" row at its child index opens that placement's page, which lists its
        // lower tier.
        configPage.performItemClick(placementRow(configPage, "tiers"), configPage.indexOfChild(placementRow(configPage, "tiers")), 0);
        assertTrue(text(page(screen)).contains("tier-low"));
        nav(screen).popBackStack();
        click(row(page(screen), "Core Menu"), com.velsavan.core.R.id.button);
        // Core Menu starts ZenCoreDebugActivity as a new activity rather than a navigation
        // destination.
        assertEquals(ZenCoreDebugActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // the dynamic floor screen lists the group with a dynamic floor
        click(row(page(screen), "Dynamic Floor Debugger"), com.velsavan.core.R.id.button);
        // The dynamic floor debugger is a separate ZenCommonListActivity; "df (tiers)" names the
        // group and then its slot.
        ZenCommonListActivity floors = open(screen);
        assertTrue(text(floors.findViewById(com.velsavan.core.R.id.list_view)).contains("df (tiers)"));

        // runtime page: state and placements; the load button loads with auto cache off
        BottomNavigationView tabs = screen.findViewById(com.velsavan.ad.R.id.bottom_navigation_view);
        // The second bottom tab holds the runtime page.
        tabs.findViewById(tabs.getMenu().getItem(1).getItemId()).performClick();
        ListView runtime = page(screen);
        assertTrue(text(runtime).contains("Ready | true"));
        // Auto cache is turned off and awaited so the load that follows comes from the button
        // alone.
        click(row(runtime, "interstitial"), com.velsavan.ad.R.id.listitem_adtype_autocache);
        waitFor("auto cache off", () -> !AdManager.getInstance().isAutoCacheEnabled("interstitial"));
        click(placementRow(runtime, "default"), com.velsavan.ad.R.id.listitem_placement_load_button);
        // The status view is captured once and its text is polled until it reads "Loaded default".
        TextView status = placementRow(runtime, "default").findViewById(com.velsavan.ad.R.id.listitem_placement_load_status);
        waitFor("load status", () -> status.getText().toString().equals("Loaded default"));
        // Opening the placement shows its cached instances as "partner - unit id".
        runtime.performItemClick(placementRow(runtime, "default"), runtime.indexOfChild(placementRow(runtime, "default")), 0);
        String placement = text(page(screen));
        assertTrue(placement, placement.contains("cached instances:") && placement.contains("applovinMax - plain-unit"));
    }
}
