/*
 * Bridges Google Play Billing results, obtained through a BQBillingViewModel, to native code
 * through JNI callbacks. One process-wide bridge is set up with an activity, and that activity's
 * view model LiveData streams are routed to the response methods. Each request method either asks
 * the view model, whose result later reaches the matching response method, or, when no view model
 * exists, feeds a synthetic -999 Failure straight into that response method. Product details and
 * purchases are cached in maps between calls, and consuming relies on purchases loaded earlier.
 * Purchase and consume flows share a single request identifier.
 */
package jp.co.zenledex.bisque.lib

import android.app.Activity
import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import java.text.DecimalFormat
import java.util.Locale
import jp.co.zenledex.bisque.lib.payment.BQBillingData
import jp.co.zenledex.bisque.lib.payment.BQBillingError
import jp.co.zenledex.bisque.lib.payment.BQBillingViewModel

class BQPaymentBridge {
    companion object {
        const val RESPONSE_CODE = "RESPONSE_CODE"
        // 購入リクエストに対するレスポンスの内容を詰めるための項目
        const val RESPONSE_GET_PRODUCT_DETAILS_LIST = "DETAILS_LIST"
        /**
         * Two of these keys, INAPP_PURCHASE_ITEM_LIST and INAPP_PURCHASE_DATA, are sent as the
         * error message strings in failure callbacks below.
         */
        const val RESPONSE_BUY_INTENT = "BUY_INTENT"
        const val RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA"
        const val RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE"
        const val RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST"
        const val RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST"
        const val RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST"
        const val INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN"

        private const val LOG_TAG: String = "BQPaymentBridge"

        // Response Code
        const val BILLING_RESPONSE_RESULT_OK = 0
        /**
         * These values match the integers of Google Play Billing's BillingResponseCode; this class
         * sends only ITEM_UNAVAILABLE and ERROR as its own error codes.
         */
        const val BILLING_RESPONSE_RESULT_USER_CANCELED = 1
        const val BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3
        const val BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4
        const val BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5
        const val BILLING_RESPONSE_RESULT_ERROR = 6
        const val BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7
        const val BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8

        // PaymentBridge
        @Volatile
        private var bridgeInstance: BQPaymentBridge? = null
        /**
         * Static alias of getInstance, so Java or JNI callers can reach the bridge without going
         * through Companion.
         */
        @JvmStatic
        fun getBridge(): BQPaymentBridge {
            return getInstance()
        }
        fun getInstance(): BQPaymentBridge {
            // Double-checked locking: the volatile read skips the lock once the bridge exists, and
            // the second check inside synchronized stops two threads that both saw null from
            // creating two bridges.
            return bridgeInstance ?: synchronized(this) {
                bridgeInstance ?: BQPaymentBridge().also { newBridge ->
                    bridgeInstance = newBridge
                }
            }
        }
    }
    /**
     * Null until setup runs on a non-emulator; every request method checks it and answers with a
     * -999 Failure when it is missing.
     */
    private var billingViewModel: BQBillingViewModel? = null

    /**
     * Keyed by requested product id; a null value means the id was requested but no details came
     * back for it, which is reported as invalid.
     */
    private val productIdentifiers: MutableMap<String, ProductDetails?> = mutableMapOf()
    /**
     * Overwritten by each requestPayment and consumePurchase call and echoed in their callbacks,
     * so if a second request starts before the first response arrives, both responses carry the
     * later identifier.
     */
    private var currentRequestIdentifier: Long = 0
    /**
     * Holds the purchases from the last requestPurchases, keyed by purchase token;
     * responseConsumePurchase looks the consumed token up here.
     */
    private val purchases: MutableMap<String, Purchase> = mutableMapOf()

    // Payment available flg
    private var setuped: Boolean = false
    /**
     * Kept because requestPayment needs an activity to launch the purchase flow.
     */
    private var activity: AppCompatActivity? = null

    // Payment Bridge
    fun setup(application: Application, activity: AppCompatActivity) {
        // Stored before the emulator check, so the activity is kept even when billing stays off.
        this.activity = activity

        // On an emulator setup returns with setuped false and no view model, so isAvailablePayment
        // reports false and every request gets the -999 failure.
        if(BQAppPlatformManager.isEmulator()) {
            return
        }
        // The view model is scoped to the activity and each observer is bound to its lifecycle, so
        // results arrive on the main thread only while the activity is at least started.
        billingViewModel = ViewModelProvider(
            activity,
            ViewModelProvider.AndroidViewModelFactory(application)
        ).get(BQBillingViewModel::class.java).apply {

            productsLiveData.observe(activity) {
                responsePaymentDetails(it)
            }
            purchaseProductLiveData.observe(activity) {
                responsePayment(it)
            }
            purchaseFinishLiveData.observe(activity) {
                responseConsumePurchase(it)
            }
            purchasesLiveData.observe(activity) {
                responsePurchases(it)
            }
            billingConfigLiveData.observe(activity) {
                responseBillingConfig(it)
            }
        }
        // Set only after all five observers are registered.
        setuped = true
    }

    // true: 使用可能, false: 使用不可
    fun isAvailablePayment(): Boolean {
        return setuped
    }

    // リクエストして返却された内容をネイティブ側に渡す
    fun requestPaymentDetails(productIds: Array<String>) {
        // Copied to a local so the null check and the later call use the same reference.
        val bq = this.billingViewModel
        if (null == bq) {
            // The -999 Failure goes through the normal handler, so native code gets the ordinary
            // load-failure callback with code 4.
            responsePaymentDetails(BQBillingData.Failure(
                BQBillingError(-999, "billingClient is not available.")
            ))
            return
        }
        // プロダクトリストを全てクリアする
        productIdentifiers.clear()

        // With no ids the finish callback goes out at once, the map stays empty, and the view
        // model is still asked with an empty list.
        if (productIds.isEmpty()) {
            // プロダクト情報のロード完了
            nativeCallbackFuncForDidFinishLoadingProductList()
        }

        // Every id is entered as null first, so an id the response leaves out still gets a load
        // callback with isValid false.
        productIds.forEach {
            productIdentifiers[it] = null
        }
        bq.requestProducts(productIds.toList())
    }

    /**
     * Caches details from a Products result, then reports each map entry once and finishes. An
     * empty product list or a Failure sends code 4, and any other result type sends code 6; both
     * use the item-list key as message and make no per-product calls.
     */
    private fun responsePaymentDetails(productsData: BQBillingData) {
        when (productsData) {
            is BQBillingData.Products -> {
                // Found no items; but it may have responded successfully
                if (productsData.value.isEmpty()) {
                    // プロダクト情報のロード失敗
                    nativeCallbackFuncForDidFailLoadingProductList(
                        BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                        RESPONSE_INAPP_ITEM_LIST
                    )
                    return
                }
                for (productDetail in productsData.value) {
                    // Details for an id that was not requested are also added and reported in the
                    // loop below.
                    productIdentifiers[productDetail.productId] = productDetail
                }
            }
            is BQBillingData.Failure -> {
                //通信エラーなど（フォーマットエラー以外）はすべてここに入る
                // プロダクト情報のロード失敗
                nativeCallbackFuncForDidFailLoadingProductList(
                    BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
                    RESPONSE_INAPP_ITEM_LIST
                )
                return
            }
            else -> {
                //レスポンスのフォーマットエラーなど、正常に動作しなかった時
                // プロダクト情報のロード失敗
                nativeCallbackFuncForDidFailLoadingProductList(
                    BILLING_RESPONSE_RESULT_ERROR,
                    RESPONSE_INAPP_ITEM_LIST
                )
                return
            }
        }

        // mutableMapOf keeps insertion order, so requested ids are reported in request order,
        // followed by any extra ids from the response.
        productIdentifiers.forEach { (productId, productDetails) ->
            var isValid = false
            var price = 0f
            var radixPointString = ""
            if (productDetails?.oneTimePurchaseOfferDetails != null) {
                // Format to decimal point notation
                price = (productDetails.oneTimePurchaseOfferDetails!!.priceAmountMicros / 1000000.0).toFloat()
                val formatter = DecimalFormat.getNumberInstance(Locale.JAPAN)
                formatter.isGroupingUsed = false
                radixPointString = formatter.format(price.toDouble())
                isValid = true
            }
            // An id without one-time offer details reaches native code with price 0, "UNK" and
            // empty strings; subscription-only products fall in this case.
            val currencyCode = productDetails?.oneTimePurchaseOfferDetails?.priceCurrencyCode ?: "UNK"
            val priceString = productDetails?.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
            val title = productDetails?.title ?: ""
            val description = productDetails?.description ?: ""
            // プロダクト取得レスポンス
            nativeCallbackFuncForLoadProduct(productId, isValid, currencyCode, price, radixPointString, priceString, title, description)
        }

        // プロダクト情報のロード完了
        nativeCallbackFuncForDidFinishLoadingProductList()
    }

    // 購入処理を開始。購入処理後は非同期で 課金処理後の通知 が通る
    private fun requestPayment(requestIdentifier: Long, productId: String, quantity: Int) {
        // Recorded before the null check, so even the synthetic failure reports this identifier.
        currentRequestIdentifier = requestIdentifier

        val bq = this.billingViewModel
        if (null == bq) {
            // Routed through responsePayment, so native code receives the purchase-fail callback
            // with -999 and this message.
            responsePayment(BQBillingData.Failure(
                BQBillingError(-999, "billingClient is not available.")
            ))
            return
        }
        // The cast relies on setup having stored an activity, which always holds when the view
        // model exists.
        bq.requestPurchaseProduct(this.activity as Activity, productId)
    }

    private fun responsePayment(purchaseProductData: BQBillingData) {
        when (purchaseProductData) {
            is BQBillingData.PurchaseProduct -> {

                // One finish callback is sent per purchase, with its first product id; an empty
                // list sends nothing.
                for (purchase in purchaseProductData.value) {
                    nativeCallbackFuncForDidFinishPurchaseProduct(
                        currentRequestIdentifier,
                        purchase.products.first(),
                        purchase.originalJson,
                        purchase.signature,
                    )
                }
            }
            is BQBillingData.Failure -> {
                // 購入処理失敗
                if (purchaseProductData.error.code == -998) {
                    // Error code -998 goes to the deferred callback and any other failure code to
                    // the fail callback; both pass an empty product id.
                    nativeCallbackFuncForDidDeferredPurchaseProduct(
                        currentRequestIdentifier,
                        "",
                        purchaseProductData.error.code,
                        purchaseProductData.error.message,
                    )
                } else {
                    nativeCallbackFuncForDidFailPurchaseProduct(
                        currentRequestIdentifier,
                        "",
                        purchaseProductData.error.code,
                        purchaseProductData.error.message,
                    )
                }
                return
            }
            else -> {
                // 購入処理失敗
                nativeCallbackFuncForDidFailPurchaseProduct(
                    currentRequestIdentifier,
                    "",
                    BILLING_RESPONSE_RESULT_ERROR,
                    RESPONSE_INAPP_PURCHASE_DATA
                )
                return
            }
        }
    }

    // 消費処理
    private fun consumePurchase(requestIdentifier: Long, purchaseToken: String) {

        currentRequestIdentifier = requestIdentifier

        val bq = this.billingViewModel
        if (null == bq) {
            responseConsumePurchase(BQBillingData.Failure(
                BQBillingError(-999, "billingClient is not available.")
            ))
            return
        }
        // The PurchaseFinish result carries the consumed token, which responseConsumePurchase uses
        // as the key into purchases.
        bq.requestPurchaseFinish(purchaseToken)
    }

    private fun responseConsumePurchase(purchaseFinishData: BQBillingData) {
        when (purchaseFinishData) {
            is BQBillingData.PurchaseFinish -> {
                // A token that the last requestPurchases did not load is reported through the fail
                // callback with code -1.
                val purchase = this.purchases[purchaseFinishData.value]
                if (null != purchase) {
                    // The token is passed in the native productIdentifier slot.
                    nativeCallbackFuncForDidFinishConsumePurchase(
                        currentRequestIdentifier,
                        purchaseFinishData.value,
                        purchase.originalJson,
                        purchase.signature,
                    )
                } else {
                    nativeCallbackFuncForDidFailConsumePurchase(
                        currentRequestIdentifier,
                        -1,
                        "purchase is null."
                    )
                }
            }
            is BQBillingData.Failure -> {
                nativeCallbackFuncForDidFailConsumePurchase(
                    currentRequestIdentifier,
                    purchaseFinishData.error.code,
                    purchaseFinishData.error.message,
                )
            }
            else -> {
                nativeCallbackFuncForDidFailConsumePurchase(
                    currentRequestIdentifier,
                    -1,
                    "Can't consume. No token."
                )
            }
        }
    }

    // 購入済み商品リスト
    private fun requestPurchases() {
        // Cleared before the request, so until the response arrives any consume result finds no
        // cached purchase.
        purchases.clear()

        val bq = this.billingViewModel
        if (null == bq) {
            // Routed through responsePurchases, so native code receives the list-fail callback
            // with -999.
            responsePurchases(BQBillingData.Failure(
                BQBillingError(-999, "billingClient is not available.")
            ))
            return
        }
        bq.requestPurchases()
    }

    private fun responsePurchases(purchasesData: BQBillingData) {
        when (purchasesData) {
            is BQBillingData.Purchases -> {
                // Each purchase is cached under its token and reported with its first product id,
                // its token in the purchaseData slot and its signature; the finish callback
                // follows even when the list is empty.
                for(p in purchasesData.value) {
                    purchases[p.purchaseToken] = p

                    nativeCallbackFuncForLoadPurchase(
                        p.products.first(),
                        p.purchaseToken,
                        p.signature,
                    )
                }
                // 購入されたプロダクト情報の復元完了
                nativeCallbackFuncForDidFinishLoadingPurchaseList()
            }
            is BQBillingData.Failure -> {
                // 購入されたプロダクト情報の復元失敗
                nativeCallbackFuncForDidFailLoadingPurchaseList(
                    purchasesData.error.code,
                    purchasesData.error.message,
                )
            }
            else -> {
                // 購入されたプロダクト情報の復元失敗
                nativeCallbackFuncForDidFailLoadingPurchaseList(
                    -1,
                    "Can not call getPurchases()"
                )
                return
            }
        }
    }

    // 国情報
    private fun requestBillingConfig() {
        val bq = this.billingViewModel
        if (null == bq) {
            responseBillingConfig(BQBillingData.Failure(
                BQBillingError(-999, "billingClient is not available.")
            ))
            return
        }
        bq.requestBillingConfig()
    }

    private fun responseBillingConfig(configData: BQBillingData) {
        // Success passes only the config's country code to native code. A Failure passes its code
        // and message, and any other result type passes -1 with a fixed message.
        when(configData) {
            is BQBillingData.Config -> {
                // 国情報の読み込み完了
                nativeCallbackFuncForDidFinishLoadBillingConfig(configData.value.countryCode)
            }
            is BQBillingData.Failure -> {
                // 国情報の読み込み失敗
                nativeCallbackFuncForDidFailLoadBillingConfig(
                    configData.error.code,
                    configData.error.message,
                )
            }
            else -> {
                // 国情報の読み込み失敗
                nativeCallbackFuncForDidFailLoadBillingConfig(
                    -1,
                    "Can not call getBillingConfig()"
                )
            }
        }
    }

    /**
     * These callbacks are implemented in native code through JNI and run on the thread that calls
     * the response methods, which is the main thread for LiveData results.
     */
    external fun nativeCallbackFuncForDidFinishPurchaseProduct(
        requestIdentifier: Long,
        productIdentifier: String,
        purchaseData: String,
        signature: String,
    )

    external fun nativeCallbackFuncForDidDeferredPurchaseProduct(
        requestIdentifier: Long,
        productIdentifier: String,
        errorCode: Int,
        errorMessage: String,
    )

    external fun nativeCallbackFuncForDidFailPurchaseProduct(
        requestIdentifier: Long,
        productIdentifier: String,
        errorCode: Int,
        errorMessage: String,
    )

    external fun nativeCallbackFuncForDidFinishConsumePurchase(
        requestIdentifier: Long,
        productIdentifier: String,
        purchaseData: String,
        signature: String,
    )

    external fun nativeCallbackFuncForDidFailConsumePurchase(
        requestIdentifier: Long,
        errorCode: Int,
        errorMessage: String,
    )

    external fun nativeCallbackFuncForDidFinishLoadingProductList()

    external fun nativeCallbackFuncForDidFailLoadingProductList(
        errorCode: Int,
        errorMessage: String,
    )

    external fun nativeCallbackFuncForLoadProduct(
        productIdentifier: String,
        isValid: Boolean,
        currencyCode: String,
        price: Float,
        priceString: String,
        displayPrice: String,
        title: String,
        description: String,
    )

    external fun nativeCallbackFuncForDidFinishLoadingPurchaseList()

    external fun nativeCallbackFuncForDidFailLoadingPurchaseList(
        errorCode: Int,
        errorMessage: String,
    )

    external fun nativeCallbackFuncForLoadPurchase(
        productIdentifier: String,
        purchaseData: String,
        signature: String,
    )

    external fun nativeCallbackFuncForDidFailLoadBillingConfig(
        errorCode: Int,
        errorMessage: String,
    )

    external fun nativeCallbackFuncForDidFinishLoadBillingConfig(countryCode: String)


}
