// Stand-in for the game engine's native side, which is not rebuilt here: a Robolectric shadow that
// takes BQPaymentBridge's native callbacks in the engine's place, records each one with its
// arguments (the name without its nativeCallbackFuncFor prefix first) and prints it.
package jp.co.zenledex.bisque.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jp.co.zenledex.bisque.lib.BQPaymentBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BQPaymentBridge.class, isInAndroidSdk = false)
public class ShadowBQPaymentBridge {
    /**
     * Static and not cleared anywhere in this class, so entries from every bridge instance pile up
     * in call order until some caller clears the list.
     */
    public static final List<List<Object>> calls = new ArrayList<>();

    private static void record(Object... call) {
        calls.add(Arrays.asList(call));
        System.out.println("engine <- " + Arrays.toString(call));
    }

    @Implementation
    protected void nativeCallbackFuncForDidFinishPurchaseProduct(long requestIdentifier, String productIdentifier, String purchaseData, String signature) {
        record("DidFinishPurchaseProduct", requestIdentifier, productIdentifier, purchaseData, signature);
    }

    @Implementation
    protected void nativeCallbackFuncForDidDeferredPurchaseProduct(long requestIdentifier, String productIdentifier, int errorCode, String errorMessage) {
        record("DidDeferredPurchaseProduct", requestIdentifier, productIdentifier, errorCode, errorMessage);
    }

    @Implementation
    protected void nativeCallbackFuncForDidFailPurchaseProduct(long requestIdentifier, String productIdentifier, int errorCode, String errorMessage) {
        record("DidFailPurchaseProduct", requestIdentifier, productIdentifier, errorCode, errorMessage);
    }

    @Implementation
    protected void nativeCallbackFuncForDidFinishConsumePurchase(long requestIdentifier, String productIdentifier, String purchaseData, String signature) {
        record("DidFinishConsumePurchase", requestIdentifier, productIdentifier, purchaseData, signature);
    }

    @Implementation
    protected void nativeCallbackFuncForDidFailConsumePurchase(long requestIdentifier, int errorCode, String errorMessage) {
        record("DidFailConsumePurchase", requestIdentifier, errorCode, errorMessage);
    }

    @Implementation
    protected void nativeCallbackFuncForDidFinishLoadingProductList() {
        record("DidFinishLoadingProductList");
    }

    @Implementation
    protected void nativeCallbackFuncForDidFailLoadingProductList(int errorCode, String errorMessage) {
        record("DidFailLoadingProductList", errorCode, errorMessage);
    }

    @Implementation
    protected void nativeCallbackFuncForLoadProduct(String productIdentifier, boolean isValid, String currencyCode, float price, String priceString, String displayPrice, String title, String description) {
        record("LoadProduct", productIdentifier, isValid, currencyCode, price, priceString, displayPrice, title, description);
    }

    @Implementation
    protected void nativeCallbackFuncForDidFinishLoadingPurchaseList() {
        record("DidFinishLoadingPurchaseList");
    }

    @Implementation
    protected void nativeCallbackFuncForDidFailLoadingPurchaseList(int errorCode, String errorMessage) {
        record("DidFailLoadingPurchaseList", errorCode, errorMessage);
    }

    @Implementation
    protected void nativeCallbackFuncForLoadPurchase(String productIdentifier, String purchaseData, String signature) {
        record("LoadPurchase", productIdentifier, purchaseData, signature);
    }

    @Implementation
    protected void nativeCallbackFuncForDidFailLoadBillingConfig(int errorCode, String errorMessage) {
        record("DidFailLoadBillingConfig", errorCode, errorMessage);
    }

    @Implementation
    protected void nativeCallbackFuncForDidFinishLoadBillingConfig(String countryCode) {
        record("DidFinishLoadBillingConfig", countryCode);
    }
}
