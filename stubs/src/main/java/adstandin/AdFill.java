// Shared by the ad-network stand-ins in stubs/ (no SDK class of this name): every load of theirs
// fills after a post to the main looper, unless a test asked the unit's next load to fail; a
// full-screen ad of the networks other than AppLovin ends SHOW_MILLIS after it is shown; the revenue
// an impression pays is the unit's, as a test set it, else DEFAULT_REVENUE.
package adstandin;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdFill {
    public static final double DEFAULT_REVENUE = 0.001;
    /** How long a full-screen ad stays on screen (main looper time). */
    public static final long SHOW_MILLIS = 1000;

    private static final List<String> failingLoads = new ArrayList<>();
    private static final Map<String, Double> revenues = new HashMap<>();

    private AdFill() {}

    /** Makes the next load of this unit (of any unit when null) fail with the network's no-fill. */
    public static synchronized void failNextLoad(String unitId) {
        failingLoads.add(unitId);
    }

    /** Sets the revenue (USD per impression) of the ads this unit delivers from now on. */
    public static synchronized void setRevenue(String unitId, double usd) {
        revenues.put(unitId, usd);
    }

    public static synchronized double revenueFor(String unitId) {
        Double revenue = revenues.get(unitId);
        return revenue != null ? revenue : DEFAULT_REVENUE;
    }

    /** True, once, when a test asked this unit's next load to fail. */
    public static synchronized boolean takeLoadFailure(String unitId) {
        return failingLoads.remove(unitId) || failingLoads.remove(null);
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Runs the end of a full-screen ad (reward, close) once it has been on screen SHOW_MILLIS. */
    public static void afterShow(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, SHOW_MILLIS);
    }

    /** After a post to the main looper, runs filled, or noFill when a test asked this load to fail. */
    public static void load(String unitId, Runnable filled, Runnable noFill) {
        post(() -> {
            if (takeLoadFailure(unitId)) {
                noFill.run();
            } else {
                filled.run();
            }
        });
    }
}
