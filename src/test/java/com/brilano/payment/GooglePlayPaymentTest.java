/*
 * Drives ZenPaymentChannelManager the way the game's native side would, and reads each answer
 * through the shadow's await. await moves past earlier callbacks in the order they arrived. The
 * first test covers setup, the product and subscription lists, an unpaid purchase, a purchase
 * refused by its signature, and an unverified item staying out of lists, restore and consume. The
 * second waits for store country FR under a French locale. The third checks that purchases are
 * refused before a channel is enabled, loaded and has products.
 */
package com.brilano.payment;

import static com.brilano.paymentsmall.ShadowZenPaymentChannelManager.arrives;
import static com.brilano.paymentsmall.ShadowZenPaymentChannelManager.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.brilano.paymentsmall.ShadowZenPaymentChannelManager;
import com.brilano.paymentsmall.ZenPaymentChannelConfig;
import com.brilano.paymentsmall.ZenPaymentChannelManager;
import com.brilano.paymentsmall.ZenPaymentChannelManagerConfig;

import net.brilano.GameStart;
import net.brilano.ZNativeUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Google Play payments from the start, on the billing stand-in that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPaymentTest {
    @BeforeClass
    public static void server() {
        // Starts the shared stub server once for the class, before any test launches the game.
        StubServer.shared();
    }

    @Test
    public void setupProductsPurchasesAndRestoreReachTheGame() throws Exception {
        // Prices are in micros: 990_000 is 0.99 USD, which the product list below shows as
        // "$0.99".
        BillingClient.addProduct(new ProductDetails("coins_100", BillingClient.ProductType.INAPP, "100 coins", "A bag of coins", 990_000, "USD"));
        BillingClient.addProduct(new ProductDetails("vip_month", BillingClient.ProductType.SUBS, "VIP", "VIP for a month", 4_990_000, "USD"));
        GameStart.launch(null);
        // The parts follow the shadow's parameters success, errorMsg and isRetry: setup succeeded,
        // with an empty error message, and not as a retry.
        assertArrayEquals(new String[]{"NativeOnIabSetupFinished", "true", "", "false"}, await("NativeOnIabSetupFinished"));

        // the game's C++ side
        ZenPaymentChannelManager payments = ZenPaymentChannelManager.getInstance();
        payments.requestProducts(new String[]{"coins_100"}, new String[]{"vip_month"});
        // await returns the callback's "|"-separated parts; index 1 is the first argument, here
        // the JSON text.
        JSONArray products = new JSONArray(await("NativeOnGetProductList")[1]);
        assertEquals(2, products.length());
        JSONObject coins = products.getJSONObject(0);
        assertEquals("coins_100", coins.getString("productId"));
        assertEquals("$0.99", coins.getString("price"));
        assertEquals(990_000, coins.getLong("priceAmountMicros"));
        assertEquals("USD", coins.getString("currencyCode"));
        // Both products come back in one list in the order they were added, vip_month at index 1,
        // while the separate subscription list below is empty.
        assertEquals("$4.99", products.getJSONObject(1).getString("price"));
        assertEquals("[]", await("NativeOnGetSubscriptionList")[1]);

        payments.purchase("coins_100");
        String[] unpaid = await("NativeDidCompletedTransaction");
        assertEquals("2", unpaid[1]);  // cancelled
        assertTrue(new JSONObject(unpaid[2]).getString("errorMsg").contains("not paid"));

        // a purchase the test lets through carries the test's signature: the app's public key refuses it
        BillingClient.letNextPurchaseThrough(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\",\"purchaseToken\":\"t1\"}", "dGVzdA=="));
        payments.purchase("coins_100");
        String[] refused = await("NativeDidCompletedTransaction");
        // This failure gives result 1, unlike the 2 of the unpaid purchase, and the JSON still
        // names the product.
        assertEquals("1", refused[1]);
        assertEquals("coins_100", new JSONObject(refused[2]).getString("productId"));
        assertTrue(new JSONObject(refused[2]).getString("errorMsg").contains("Signature verification failed"));

        // the item is owned at the store, but its receipt is not verified: neither list nor restore report it
        payments.getUnverifiedReceiptList();
        // Consuming this product list moves await's position past it, so the checks below look
        // only at later callbacks.
        await("NativeOnGetProductList");
        // arrives idles the main looper and waits up to 200 ms, leaving await's position where it
        // was.
        assertFalse(arrives("NativeOnGetUnverifiedReceiptList"));
        payments.restore();
        assertFalse(arrives("NativeOnRestore"));
        // Restore finishes with result 0 without ever sending a NativeOnRestore entry.
        assertEquals("0", await("NativeOnRestoreFinish")[1]);
        // Consuming the refused order's id brings no consume callback either.
        payments.consume("GPA.1");
        assertFalse(arrives("NativeOnConsumeTransaction"));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void storeCountryIsThePlayAccounts() throws Exception {
        GameStart.launch(null);
        await("NativeOnIabSetupFinished");
        GameStart.waitFor("the store country", () -> "FR".equals(ZNativeUtil.getStoreCountryCode()));
    }

    @Test
    public void purchaseRefusedUntilAChannelHasProducts() throws Exception {
        // Tearing the manager down first makes this test start from one whose purchase fails with
        // result 1.
        ZenPaymentChannelManager.getInstance().onDestory();
        ZenPaymentChannelManager payments = ZenPaymentChannelManager.getInstance();
        payments.purchase("coins_100");
        assertEquals("1", await("NativeDidCompletedTransaction")[1]);  // not enabled

        ZenPaymentChannelManagerConfig config = new ZenPaymentChannelManagerConfig();
        config.enable = true;
        config.context = Robolectric.buildActivity(Activity.class).setup().get();
        ZenPaymentChannelConfig missing = new ZenPaymentChannelConfig();
        // A class name that cannot be loaded; the manager skips this channel and ends up with
        // none.
        missing.channel_class_name = "com.brilano.payment.NoSuchChannel";
        missing.selected = true;
        config.AddChannelConfig(missing);
        payments.createChannelsFromConfig(config);
        payments.purchase("coins_100");
        assertEquals("2", await("NativeDidCompletedTransaction")[1]);  // no channel: the channel that failed to load is skipped
        // The exact match includes the newline at the end of the dialog text.
        assertEquals("zenpayment: no payment channel\n", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ZenPaymentChannelConfigGooglePlay play = new ZenPaymentChannelConfigGooglePlay();
        play.is_default = true;
        payments.addChannelFromConfig(play);
        // onCreate(null) sets up the Google Play channel just added, as the
        // NativeOnIabSetupFinished await confirms.
        payments.onCreate(null);
        await("NativeOnIabSetupFinished");
        payments.requestProducts(new String[0], new String[0]);
        // Empty id lists give a one-entry placeholder list whose price is "error".
        assertEquals("[{\"productId\":\"can't get product info\",\"price\":\"error\"}]", await("NativeOnGetProductList")[1]);
        payments.purchase("coins_100");
        String[] early = await("NativeDidCompletedTransaction");
        assertEquals("1", early[1]);
        // With no products loaded, the purchase fails with result 1 and the message "no available
        // SKU".
        assertEquals("no available SKU", new JSONObject(early[2]).getString("errorMsg"));
    }
}
