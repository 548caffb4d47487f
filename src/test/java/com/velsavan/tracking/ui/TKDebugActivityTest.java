/*
 * Makes sdkHTTP's posts fail so that a level_start package stays queued, and waits until the event
 * log holds it and the server has refused at least one post. It then has the debug server open the
 * core debug screen as the game launches, and walks from its ZenTracking row into the tracking
 * screen's tabs. The helpers find the list in the nav host's current fragment and switch tabs by
 * clicking a bottom-navigation item, then idle the main looper so the new page exists. The h1200dp
 * qualifier gives a tall screen, so more rows of each list are laid out for text to read.
 */
package com.velsavan.tracking.ui;

import static com.velsavan.tracking.TKTestSupport.startedTracking;
import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.DebugScreens.open;
import static testsupport.DebugScreens.row;
import static testsupport.DebugScreens.text;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tortanix.connect.TrackingWrapper;
import com.velsavan.core.DebugAuthManager;
import com.velsavan.core.R;
import com.velsavan.core.ui.ZenCommonListActivity;
import com.velsavan.core.ui.ZenCoreDebugActivity;
import com.velsavan.tracking.manager.debug.TKDebugManager;

import net.brilano.GameStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.CoreRoutes;
import stubserver.StubServer;
import stubserver.TrackingRoutes;

/** The tracking debug screen, opened from the core one, shows the event log and, from Runtime, the package queue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class TKDebugActivityTest {
    static {
        StubServer.shared();
    }

    private static ListView page(TKDebugActivity screen) {
        // Walks from the nav host fragment to its primary navigation fragment; requireView throws
        // while that fragment has no view yet.
        return screen.getSupportFragmentManager().findFragmentById(com.velsavan.tracking.R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment().requireView().findViewById(R.id.list_view);
    }

    private static void tab(TKDebugActivity screen, int index) {
        BottomNavigationView tabs = screen.findViewById(com.velsavan.tracking.R.id.bottom_navigation_view);
        // Clicks the view of the menu item at this index; from the test, index 1 is Event Log and
        // index 2 is Runtime.
        tabs.findViewById(tabs.getMenu().getItem(index).getItemId()).performClick();
        // Idling lets the navigation finish, so page then reads the new tab's list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsEventLogAndPackageQueue() throws Exception {
        startedTracking();
        TrackingRoutes.setSdkEventFailing(true);   // the package stays in sdkHTTP's queue
        new TrackingWrapper().trackEvent("level_start", "{\"level\":7}");  // the game's event
        waitFor("logged level_start", () -> TKDebugManager.getInstance().getEventLogRecorder()
                .getEventLogByProvider("sdkHTTP").stream().anyMatch(log -> "level_start".equals(log.eventName)));
        // Once a post has been refused, the package is known to be kept in the queue that the
        // Runtime tab shows.
        waitFor("refused post", () -> TrackingRoutes.getSdkEventRefused() > 0);

        // the debug server opens the core debug screen as the game resumes; its tracking row opens this one
        waitFor("debug link", DebugAuthManager.Companion::isDebugServerConnected);
        // Asks the debug server to show the debug screen for this package; the game launch that
        // follows opens the core debug screen.
        CoreRoutes.requestShowDebug(RuntimeEnvironment.getApplication().getPackageName());
        Activity game = GameStart.launch(null);
        ZenCoreDebugActivity core = open(game);
        // The button of the ZenTracking row opens the tracking debug screen.
        row(core.findViewById(R.id.list_view), "ZenTracking").findViewById(R.id.button).performClick();
        TKDebugActivity screen = open(core);
        assertTrue(text(page(screen)).contains("Tracking Enabled"));

        // Event Log tab: the providers with their counts, then sdkHTTP's events
        tab(screen, 1);
        row(page(screen), "sdkHTTP").findViewById(R.id.button).performClick();
        // Lets the navigation to sdkHTTP's own event list complete before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        String events = text(page(screen));
        assertTrue(events, events.contains("level_start") && events.contains("\"level\":7"));

        // Runtime tab: sdkHTTP's view is its package queue; adjust's is a common list
        tab(screen, 2);
        row(page(screen), "sdkHTTP").findViewById(R.id.button).performClick();
        TKPackageQueueActivity queue = open(screen);
        String packages = text(queue.findViewById(R.id.list_view));
        // The queue screen starts with a "Packages: " line, followed by each queued package's
        // content.
        assertTrue(packages, packages.contains("Packages: ") && packages.contains("\"event_name\":\"level_start\""));
        row(page(screen), "adjust").findViewById(R.id.button).performClick();
        ZenCommonListActivity adjust = open(screen);
        // Adjust's runtime view is a common list that shows the initialized state as "Adjust
        // Initialized | true".
        assertTrue(text(adjust.findViewById(R.id.list_view)).contains("Adjust Initialized | true"));
        // Failing posts are turned off again, so later posts to the shared stub server succeed.
        TrackingRoutes.setSdkEventFailing(false);
    }
}
