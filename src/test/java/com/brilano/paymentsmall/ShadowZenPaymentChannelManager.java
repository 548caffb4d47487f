package com.brilano.paymentsmall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the game's C++ side: records each Native* callback of ZenPaymentChannelManager as
 * "Name|arg|arg" in arrival order.
 */
@Implements(ZenPaymentChannelManager.class)
public class ShadowZenPaymentChannelManager {
    private static final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    private static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (Object a : args) sb.append('|').append(a);
        Log.i("NativePayment", sb.toString());
        calls.add(sb.toString());
    }

    /** The next callback (skipping others) whose name is name, waited for up to 10 s; its "|"-parts. */
    public static String[] await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String c = calls.poll(20, TimeUnit.MILLISECONDS);
            if (c != null && c.startsWith(name + "|")) return c.split("\\|", -1);
        }
        throw new AssertionError("no " + name);
    }

    /** Runs the main looper for a while and tells whether a callback named name came meanwhile. */
    public static boolean arrives(String name) throws InterruptedException {
        try {
            long end = System.currentTimeMillis() + 1_000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                String c = calls.poll(20, TimeUnit.MILLISECONDS);
                if (c != null && c.startsWith(name + "|")) return true;
            }
            return false;
        } finally {
            calls.clear();
        }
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
