import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velsavan.core.CoreTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start (README): the stub server comes up, Robolectric starts the Application (ZenApp.init),
 * the app's log is printed, and the app keeps running for -Dapp.seconds (default 60).
 * Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static {
        StubServer.shared();
    }

    @Test
    public void start() throws Exception {
        System.out.println("AppStart: stub server at " + System.getProperty(StubServer.SETTING));
        // the log so far (the Application started before this class), then the log as it comes
        List<ShadowLog.LogItem> before = new ArrayList<>(ShadowLog.getLogs());
        ShadowLog.stream = System.out;
        for (ShadowLog.LogItem item : before) {
            System.out.println("??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg);
        }
        boolean completed = CoreTestApplication.initComplete.await(30, TimeUnit.SECONDS);
        System.out.println("AppStart: ZenApp.init " + (completed ? "completed with modules " + CoreTestApplication.initModules : "did not complete"));
        long end = System.currentTimeMillis() + Long.getLong("app.seconds", 60) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("AppStart: stopped after " + Long.getLong("app.seconds", 60) + " s");
    }
}
