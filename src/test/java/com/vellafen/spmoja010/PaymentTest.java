/*
 * Drives BQPaymentBridge against the in-process billing store and checks, in order and with their
 * arguments, the exact native callbacks the shadow records. setUp resets static state and stocks
 * two products, and start launches Main so the bridge is set up through onCreate. Requests the
 * engine would make are invoked by name through reflection. After each one the main looper is
 * drained, so the store's posted answers and the bridge's callbacks have all run.
 */
package com.vellafen.spmoja010;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static jp.co.zenledex.bisque.engine.ShadowBQPaymentBridge.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;
import java.lang.reflect.Method;
import java.util.List;
import jp.co.zenledex.bisque.lib.BQPaymentBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private static final StandInStore store = StandInStore.INSTANCE;
    private BQPaymentBridge bridge;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        store.putProduct("gem_100", "100 Gems", "A pouch of gems", 120_000_000L, "JPY", "¥120");
        store.putProduct("gem_500", "500 Gems", "A chest of gems", 1_990_000L, "USD", "$1.99");
    }

    private void start() {
        Robolectric.buildActivity(Main.class).setup();
        bridge = BQPaymentBridge.getBridge();
    }

    // The engine reaches the bridge's private requests through JNI, which ignores access.
    private List<List<Object>> engine(String name, Object... args) throws Exception {
        // Methods are found by name alone, so each request name is expected to be declared once.
        // The arguments must match its parameters after unboxing, as 11L does for a long and 1 for
        // an int.
        for (Method m : BQPaymentBridge.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        shadowOf(getMainLooper()).idle();
        // Returns the shared calls list itself, not a copy, so a later clear also empties what a
        // caller holds.
        return calls;
    }

    /**
     * Makes one paid purchase, then clears the recorded calls so the test body sees only its own
     * requests. It returns the newest owned purchase, the one just bought.
     */
    private Purchase buy(long requestId, String productId) throws Exception {
        store.letNextPurchase(Purchase.PurchaseState.PURCHASED);
        engine("requestPayment", requestId, productId, 1);
        List<Purchase> owned = store.ownedPurchases();
        calls.clear();
        return owned.get(owned.size() - 1);
    }

    @Test
    public void productDetailsComeInRequestOrder() throws Exception {
        start();
        // gem_999 was never put in the store, yet it is still reported at its place in the request
        // order, marked invalid, with UNK currency, a zero price and empty strings.
        bridge.requestPaymentDetails(new String[] {"gem_500", "gem_999", "gem_100"});
        shadowOf(getMainLooper()).idle();

        // Prices are micros divided by a million: 1_990_000 gives 1.99, and 120_000_000 gives 120,
        // whose price string drops the fraction.
        assertEquals(asList(
                asList("LoadProduct", "gem_500", true, "USD", 1.99f, "1.99", "$1.99", "500 Gems", "A chest of gems"),
                asList("LoadProduct", "gem_999", false, "UNK", 0f, "", "", "", ""),
                asList("LoadProduct", "gem_100", true, "JPY", 120f, "120", "¥120", "100 Gems", "A pouch of gems"),
                asList("DidFinishLoadingProductList")), calls);
    }

    @Test
    public void paidPurchaseFinishes() throws Exception {
        start();
        // letNextPurchase covers one purchase only, because the store resets it when the flow
        // launches.
        store.letNextPurchase(Purchase.PurchaseState.PURCHASED);
        engine("requestPayment", 11L, "gem_100", 1);

        Purchase paid = store.ownedPurchases().get(0);
        assertEquals(asList(asList("DidFinishPurchaseProduct", 11L, "gem_100", paid.getOriginalJson(), paid.getSignature())), calls);
    }

    @Test
    public void ownedPurchasesAreRestored() throws Exception {
        start();
        Purchase paid = buy(11L, "gem_100");

        // Here the second argument carries the purchase token, whereas DidFinishPurchaseProduct
        // passed the whole JSON.
        assertEquals(asList(
                asList("LoadPurchase", "gem_100", paid.getPurchaseToken(), paid.getSignature()),
                asList("DidFinishLoadingPurchaseList")), engine("requestPurchases"));
    }

    @Test
    public void restoredPurchaseIsConsumed() throws Exception {
        start();
        Purchase paid = buy(11L, "gem_100");
        // The purchase must be restored through requestPurchases before it can be consumed. A
        // token that was not restored fails, as consumeFailsForATokenNotOwnedOrNotRestored shows.
        engine("requestPurchases");
        calls.clear();

        assertEquals(asList(asList("DidFinishConsumePurchase", 12L, paid.getPurchaseToken(), paid.getOriginalJson(), paid.getSignature())),
                engine("consumePurchase", 12L, paid.getPurchaseToken()));
        assertTrue(store.ownedPurchases().isEmpty());
    }

    @Test
    public void billingCountryComesFromTheStore() throws Exception {
        start();
        assertEquals(asList(asList("DidFinishLoadBillingConfig", "US")), engine("requestBillingConfig"));
    }

    @Test
    public void detailsFailWhenTheStoreKnowsNoneOfTheProducts() throws Exception {
        // With the store empty, none of the requested ids exists, so the whole request fails with
        // one DidFailLoadingProductList instead of listing invalid products, unlike gem_999 above.
        store.clear();
        start();
        bridge.requestPaymentDetails(new String[] {"gem_100"});
        shadowOf(getMainLooper()).idle();

        assertEquals(asList(asList("DidFailLoadingProductList", 4, "INAPP_PURCHASE_ITEM_LIST")), calls);
    }

    @Test
    public void unpaidPurchaseFailsAndPendingOneIsDeferred() throws Exception {
        start();
        // No letNextPurchase comes first, so the store cancels with USER_CANCELED, code 1, and its
        // message, and the product id sent back is empty.
        engine("requestPayment", 21L, "gem_100", 1);
        // A pending purchase is reported as deferred and is not kept as owned, as the isEmpty
        // check below proves.
        store.letNextPurchase(Purchase.PurchaseState.PENDING);
        engine("requestPayment", 22L, "gem_100", 1);

        assertEquals(asList(
                asList("DidFailPurchaseProduct", 21L, "", 1, "The purchase was canceled."),
                asList("DidDeferredPurchaseProduct", 22L, "", -998, "purchases is pending.")), calls);
        assertTrue(store.ownedPurchases().isEmpty());
    }

    @Test
    public void consumeFailsForATokenNotOwnedOrNotRestored() throws Exception {
        start();
        Purchase paid = buy(32L, "gem_100");
        // There are two distinct failures, each with its own code and message: a token the store
        // never issued, and a token that was bought but never restored through requestPurchases.
        engine("consumePurchase", 31L, "no-such-token");
        engine("consumePurchase", 33L, paid.getPurchaseToken());

        assertEquals(asList(
                asList("DidFailConsumePurchase", 31L, -999, "Purchase no-such-token is not found."),
                asList("DidFailConsumePurchase", 33L, -1, "purchase is null.")), calls);
    }

    @Test
    public void onAnEmulatorPaymentIsUnavailableAndEveryRequestFails() throws Exception {
        // A fingerprint starting with generic makes BQAppPlatformManager.isEmulator true before
        // Main sets the bridge up.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:15/AE3A.240806.005/12228598:userdebug/dev-keys");
        start();
        assertFalse(bridge.isAvailablePayment());
        bridge.requestPaymentDetails(new String[] {"gem_100"});
        engine("requestPayment", 41L, "gem_100", 1);
        engine("consumePurchase", 42L, "token");
        engine("requestPurchases");
        engine("requestBillingConfig");

        String unavailable = "billingClient is not available.";
        assertEquals(asList(
                asList("DidFailLoadingProductList", 4, "INAPP_PURCHASE_ITEM_LIST"),
                asList("DidFailPurchaseProduct", 41L, "", -999, unavailable),
                asList("DidFailConsumePurchase", 42L, -999, unavailable),
                asList("DidFailLoadingPurchaseList", -999, unavailable),
                asList("DidFailLoadBillingConfig", -999, unavailable)), calls);
    }
}
