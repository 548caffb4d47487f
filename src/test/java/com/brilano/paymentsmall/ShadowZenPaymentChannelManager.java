package com.brilano.paymentsmall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the game's C++ side: records each Native* callback of ZenPaymentChannelManager as
 * "Name|arg|arg" in arrival order.
 */
@Implements(ZenPaymentChannelManager.class)
public class ShadowZenPaymentChannelManager {
    private static final List<String> calls = new CopyOnWriteArrayList<>();
    private static int seen;  // calls before this index were passed by await

    private static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object a : args) sb.append('|').append(a);
        Log.i("NativePayment", sb.toString());
        calls.add(sb.toString());
    }

    private static int find(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = seen; i < calls.size(); i++) {
                if (calls.get(i).startsWith(name + "|")) return i;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return -1;
    }

    /** The next callback named name (passing others), waited for up to 30 s; its "|"-separated parts. */
    public static String[] await(String name) throws InterruptedException {
        int i = find(name, 30_000);
        if (i < 0) throw new AssertionError("no " + name + " after " + calls.subList(seen, calls.size()));
        seen = i + 1;
        return calls.get(i).split("\\|", -1);
    }

    /**
     * Whether a callback named name comes within 200 ms (what await would pass stays): the billing
     * stand-in and the payment channel answer on the main looper, which find runs to idle first.
     */
    public static boolean arrives(String name) throws InterruptedException {
        return find(name, 200) >= 0;
    }

    @Implementation
    protected static void NativeDidCompletedTransaction(int result, String jsonInfo) { record("NativeDidCompletedTransaction", result, jsonInfo); }
    @Implementation
    protected static void NativeOnConsumeTransaction(int result, String jsonInfo) { record("NativeOnConsumeTransaction", result, jsonInfo); }
    @Implementation
    protected static void NativeOnIabSetupFinished(boolean success, String errorMsg, boolean isRetry) { record("NativeOnIabSetupFinished", success, errorMsg, isRetry); }
    @Implementation
    protected static void NativeOnGetProductList(String jsonInfo) { record("NativeOnGetProductList", jsonInfo); }
    @Implementation
    protected static void NativeOnRestore(String jsonInfo) { record("NativeOnRestore", jsonInfo); }
    @Implementation
    protected static void NativeOnRestoreFinish(int result) { record("NativeOnRestoreFinish", result); }
    @Implementation
    protected static void NativeOnGetUnverifiedReceiptList(String jsonInfo, String source) { record("NativeOnGetUnverifiedReceiptList", jsonInfo, source); }
    @Implementation
    protected static void NativeOnAppChargeCallback(String jsonInfo) { record("NativeOnAppChargeCallback", jsonInfo); }
    @Implementation
    protected static void NativeOnGetSubscriptionList(String jsonInfo) { record("NativeOnGetSubscriptionList", jsonInfo); }
}
