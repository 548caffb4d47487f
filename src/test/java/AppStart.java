import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.brilano.GameStart;
import net.brilano.ZNativeUtil;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The start (README): the stub server comes up, Robolectric starts the Application
 * (net.brilano.GameApplication: ZenApp.init and the SDK modules), the launcher SplashActivity gets a
 * launch with a deep link (-Dapp.deeplink) and opens the game activity SolitaireJS; the app's log is
 * printed as it comes, then the scripts sent to the game, and the app keeps running for -Dapp.seconds
 * (default 60). Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static {
        StubServer.shared();
    }

    @Test
    public void start() throws Exception {
        System.out.println("AppStart: stub server at " + System.getProperty(StubServer.SETTING));
        // the log so far (the Application started before this method), then the log as it comes
        List<ShadowLog.LogItem> before = new ArrayList<>(ShadowLog.getLogs());
        ShadowLog.stream = System.out;
        for (ShadowLog.LogItem item : before) {
            System.out.println("??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg);
        }
        GameStart.launch(System.getProperty("app.deeplink", "solitaire://daily/challenge?day=1"));
        System.out.println("AppStart: game activity resumed, deep link " + ZNativeUtil.getDeepLinkUrl());
        long end = System.currentTimeMillis() + Long.getLong("app.seconds", 60) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("AppStart: scripts sent to the game:");
        for (String script : Cocos2dxJavascriptJavaBridge.getScripts()) {
            System.out.println("  " + script);
        }
        System.out.println("AppStart: stopped after " + Long.getLong("app.seconds", 60) + " s");
    }
}
