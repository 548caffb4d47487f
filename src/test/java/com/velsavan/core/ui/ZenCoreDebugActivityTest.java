package com.velsavan.core.ui;

import static net.brilano.GameStart.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.DebugScreens.open;
import static testsupport.DebugScreens.row;
import static testsupport.DebugScreens.text;

import android.app.Activity;
import android.widget.ListView;

import com.velsavan.core.DebugAuthManager;
import com.velsavan.core.R;
import com.velsavan.core.ZenApp;
import com.velsavan.core.modules.SDKModule;

import net.brilano.GameStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.CoreRoutes;
import stubserver.StubServer;

/** The game resuming while the debug server answers "openDebugView" opens the core debug screen; each module's view opens from it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ZenCoreDebugActivityTest {
    static {
        StubServer.shared();
    }

    @Test
    public void debugServerOpensModuleListAndEachModuleDebugView() throws Exception {
        // ZenApp.init (from the Application) links the debug server last
        waitFor("debug link", DebugAuthManager.Companion::isDebugServerConnected);
        CoreRoutes.requestShowDebug(RuntimeEnvironment.getApplication().getPackageName());
        // the game activity resuming asks the debug server whether to show the debug view
        Activity game = GameStart.launch(null);
        waitFor("core debug screen", () -> shadowOf(game).peekNextStartedActivity() != null
                && ZenCoreDebugActivity.class.getName().equals(shadowOf(game).peekNextStartedActivity().getComponent().getClassName()));
        ZenCoreDebugActivity screen = open(game);
        ListView modules = screen.findViewById(R.id.list_view);
        List<SDKModule> registered = ZenApp.INSTANCE.getModuleManager().getSortedRegisteredModules();
        assertTrue("ads, tracking and offer wall registered: " + registered, registered.size() >= 3);
        for (SDKModule module : registered) {
            row(modules, module.getModuleName()).findViewById(R.id.button).performClick();
            Activity moduleScreen = open(screen);
            // a screen shows its rows; the offer wall's shows its status in a toast and closes
            String shown = moduleScreen.isFinishing() ? ShadowToast.getTextOfLatestToast() : text(moduleScreen.getWindow().getDecorView());
            assertFalse(module.getModuleName() + " shows nothing", shown == null || shown.isEmpty());
        }
    }
}
