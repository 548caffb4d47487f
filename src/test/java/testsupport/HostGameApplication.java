package testsupport;

import static org.junit.Assert.assertTrue;

import com.velsavan.core.ZenApp;

import net.brilano.GameApplication;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The app's own Application with the host's part around it that a test run needs: the stub server is
 * up (and zen.server set) before the app starts, and the manifest's content providers are created
 * before Application.onCreate, as Android does and Robolectric skips (robolectric#8461).
 */
public class HostGameApplication extends GameApplication {
    @Override
    public void onCreate() {
        StubServer.shared();
        AndroidHost.installProviders(this);
        super.onCreate();
    }

    /**
     * Waits until the app's start has run ZenApp.init's listener: it is posted to the SDK's worker
     * during Application.onCreate, so a later post there runs after it.
     */
    public static void awaitInit() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ZenApp.INSTANCE.getSDKHandler().post(done::countDown);
        assertTrue("ZenApp.init's listener", done.await(30, TimeUnit.SECONDS));
    }
}
