// Stand-in for Google Play Billing (com.android.billingclient:billing and billing-ktx, version 7
// shapes): the Play Store can't be reached here. Only the members this app calls, over a store in
// this process that starts empty and unpaid: products exist only once a test's own call puts them
// in StandInStore, and a purchase is cancelled unless a test's own call lets the next one be paid
// or pending. Every answer is delivered on the main looper, as Play Billing delivers it.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

object StandInStore {
    internal val products = linkedMapOf<String, ProductDetails>()
    internal val owned = mutableListOf<Purchase>()
    internal var nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE
    private val signingKey by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private }

    fun putProduct(productId: String, title: String, description: String, priceAmountMicros: Long, priceCurrencyCode: String, formattedPrice: String) {
        products[productId] = ProductDetails(productId, title, description,
            ProductDetails.OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode, formattedPrice))
    }

    /** Purchase.PurchaseState.PURCHASED or PENDING for the next purchase only. */
    fun letNextPurchase(purchaseState: Int) {
        nextPurchaseState = purchaseState
    }

    fun ownedPurchases(): List<Purchase> = owned.toList()

    fun clear() {
        products.clear()
        owned.clear()
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE
    }

    internal fun purchase(productId: String, purchaseState: Int): Purchase {
        val json = JSONObject()
            .put("productId", productId)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", purchaseState)
            .put("purchaseToken", UUID.randomUUID().toString())
            .toString()
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(signingKey)
            update(json.toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        return Purchase(json, signature).also { if (purchaseState == Purchase.PurchaseState.PURCHASED) owned.add(it) }
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val DEVELOPER_ERROR = 5
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        /**
         * Here only the listener is required. Real Play Billing's build also throws unless
         * enablePendingPurchases was called with pending purchases enabled, and this stub ignores
         * that argument.
         */
        fun build() = BillingClient(listener!!)
    }

    companion object {
        /**
         * The context is ignored here, while the library uses it to bind to the Play Store
         * service.
         */
        fun newBuilder(context: Context) = Builder()
    }

    private val main = Handler(Looper.getMainLooper())
    private val ok get() = BillingResult(BillingResponseCode.OK, "")

    var isReady = false
        private set

    /**
     * Always reports OK on a later main-looper turn and never calls onBillingServiceDisconnected,
     * whereas the library's setup can fail or disconnect.
     */
    fun startConnection(listener: BillingClientStateListener) {
        main.post {
            isReady = true
            listener.onBillingSetupFinished(ok)
        }
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * The product type is ignored here, while the library returns only products of the requested
     * type.
     */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = params.productList.mapNotNull { StandInStore.products[it.productId] }
        main.post { listener.onProductDetailsResponse(ok, found) }
    }

    /**
     * Ignores the activity and shows no purchase screen, whereas the library opens the Play
     * purchase UI over the activity. Here the outcome is whatever StandInStore was set to, and a
     * purchase is cancelled by default.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val productId = params.productDetailsParamsList.first().productDetails.productId
        val purchaseState = StandInStore.nextPurchaseState
        StandInStore.nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE
        main.post {
            if (purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was canceled."), null)
            } else {
                listener.onPurchasesUpdated(ok, listOf(StandInStore.purchase(productId, purchaseState)))
            }
        }
        return ok
    }

    /**
     * Returns every owned purchase whatever product type was requested, while the library filters
     * on it.
     */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val owned = StandInStore.ownedPurchases()
        main.post { listener.onQueryPurchasesResponse(ok, owned) }
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val consumed = StandInStore.owned.removeIf { it.purchaseToken == params.purchaseToken }
        val result = if (consumed) ok else BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.")
        main.post { listener.onConsumeResponse(result, params.purchaseToken) }
    }

    fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) {
        // Reports the default locale's country, while the library reports the country of the
        // user's Play billing account.
        val config = BillingConfig(Locale.getDefault().country)
        main.post { listener.onBillingConfigResponse(ok, config) }
    }
}

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
    suspendCoroutine { continuation ->
        queryProductDetailsAsync(params) { result, list -> continuation.resume(ProductDetailsResult(result, list)) }
    }

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    suspendCoroutine { continuation ->
        queryPurchasesAsync(params) { result, list -> continuation.resume(PurchasesResult(result, list)) }
    }

class BillingResult(val responseCode: Int, val debugMessage: String)

class BillingConfig(val countryCode: String)

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class ProductDetails(val productId: String, val title: String, val description: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails(val priceAmountMicros: Long, val priceCurrencyCode: String, val formattedPrice: String)
}

class Purchase(val originalJson: String, val signature: String) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    private val json = JSONObject(originalJson)
    val products: List<String> get() = listOf(json.getString("productId"))
    val purchaseToken: String get() = json.getString("purchaseToken")
    val purchaseState: Int get() = json.getInt("purchaseState")
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: List<Purchase>)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

fun interface BillingConfigResponseListener {
    fun onBillingConfigResponse(billingResult: BillingResult, billingConfig: BillingConfig?)
}

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList = listOf<Product>()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun build() = ProductDetailsParams(productDetails!!)
        }

        companion object {
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList = listOf<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun build() = BillingFlowParams(productDetailsParamsList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var productType = ""
        fun setProductType(productType: String) = apply { this.productType = productType }
        fun build() = QueryPurchasesParams(productType)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var purchaseToken = ""
        fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
        fun build() = ConsumeParams(purchaseToken)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class GetBillingConfigParams private constructor() {
    class Builder internal constructor() {
        fun build() = GetBillingConfigParams()
    }

    companion object {
        fun newBuilder() = Builder()
    }
}
