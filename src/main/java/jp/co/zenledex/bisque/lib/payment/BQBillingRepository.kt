/*
 * Wraps Google Play Billing for one-time in-app products behind one process-wide instance that
 * reports every outcome through LiveData streams instead of return values.
 * startDataSourceConnections must run first, because it creates the client that every other method
 * uses. Setup failures and disconnects feed a shared backoff delay that schedules reconnects on
 * the main thread. launchBillingFlow only opens the purchase screen, and its result arrives later
 * through onPurchasesUpdated on purchaseProductLiveData. handleConsumablePurchasesAsync finds a
 * purchase again by its token before consuming it. Failures are posted as BQBillingData.Failure
 * with either the library response code or a local negative code.
 */
package jp.co.zenledex.bisque.lib.payment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor is private, so getInstance is the only way to create one. The class listens for
 * both purchases and connection state, so it passes itself as each listener to the client.
 */
class BQBillingRepository private constructor(
    private val application: Application,
    private val coroutineScope: CoroutineScope
) : PurchasesUpdatedListener, BillingClientStateListener {
    companion object {
        private const val LOG_TAG = "BQBillingRepository"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: BQBillingRepository? = null

        /**
         * Bound to the main looper, so every delayed reconnect attempt runs on the main thread.
         */
        private val handler = Handler(Looper.getMainLooper())

        /**
         * Double-checked locking, so at most one instance is built. Arguments to later calls are
         * ignored, and the coroutineScope from the first call serves every launch-based method.
         */
        fun getInstance(application: Application, coroutineScope: CoroutineScope) =
            instance ?: synchronized(this) {
                instance ?: BQBillingRepository(application, coroutineScope)
                    .also { instance = it }
            }
    }

    /**
     * Assigned only in startDataSourceConnections. Any other method that reads it before then
     * throws UninitializedPropertyAccessException; only isAvailable checks for that first.
     */
    lateinit var billingClient: BillingClient

    /**
     * Each stream carries BQBillingData and is written with postValue, so callbacks from any
     * thread reach observers on the main thread. LiveData keeps only the latest value, so two
     * quick posts may deliver just the second.
     */
    val productsLiveData by lazy { MutableLiveData<BQBillingData>() }
    val purchaseProductLiveData by lazy { MutableLiveData<BQBillingData>() }
    val purchaseFinishLiveData by lazy { MutableLiveData<BQBillingData>() }
    val purchasesLiveData by lazy { MutableLiveData<BQBillingData>() }
    val billingConfigLiveData by lazy { MutableLiveData<BQBillingData>() }

    /**
     * Delay before the next reconnect attempt. The retry method doubles it each time it schedules
     * an attempt, and a successful setup sets it back to one second.
     */
    private var reconnectMilliseconds = 1_000L

    private val isInitialized: Boolean get() = (::billingClient).isInitialized
    private val isReady: Boolean get() = isInitialized && billingClient.isReady
    /**
     * An uninitialized client and a disconnected client both give false, so the result always
     * equals isReady.
     */
    fun isAvailable() = if (!isInitialized) {
        // NOTE: クライアントが接続できなかったときはfalseを返す
        false
    } else if (!isReady) {
        // NOTE: サービスが切断済みの場合はfalseを返す
        false
    } else {
        true
    }

    /**
     * データ接続の開始
     */
    fun startDataSourceConnections() {
        // Builds a new client on every call. Enabling pending purchases for one-time products is
        // why onPurchasesUpdated can receive purchases that are not yet PURCHASED.
        billingClient = BillingClient.newBuilder(application.applicationContext)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .build()
        if (!billingClient.isReady) {
            // The connection result arrives asynchronously in onBillingSetupFinished.
            billingClient.startConnection(this)
        }
    }

    /**
     * データ接続の切断
     */
    fun endDataSourceConnections() {
        // Ends the connection only while it is ready. Calling this before
        // startDataSourceConnections throws, because billingClient is still unassigned.
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    /**
     * クライアントの接続設定を終了
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Resets the backoff so a later disconnect starts again from a one-second wait.
            reconnectMilliseconds = 1000L
        } else {
            // Any non-OK setup result schedules another connection attempt instead of giving up.
            retryBillingServiceConnectionWithExponentialBackoff()
        }
    }

    /**
     * サービスとの切断
     */
    override fun onBillingServiceDisconnected() {
        retryBillingServiceConnectionWithExponentialBackoff()
    }

    /**
     * Worked example: the first failure waits 1 s, then the waits go 2 s, 4 s and so on up to 512
     * s. The doubling after that would give 1,024 s, which the cap lowers to 900 s, and every
     * later attempt waits 900 s.
     */
    private fun retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(
            { billingClient.startConnection(this) },
            reconnectMilliseconds
        )
        // The delay is raised after posting, so the value just used is the one scheduled, and the
        // next call gets the doubled value capped at 15 minutes.
        reconnectMilliseconds = minOf(reconnectMilliseconds * 2, 900_000L)
    }

    /**
     * コールバックメソッド
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Every code other than OK posts a Failure with the library response code and debug
        // message. The separate USER_CANCELED, DEVELOPER_ERROR and ITEM_ALREADY_OWNED branches do
        // the same as the else branch.
        when (billingResult.responseCode) {
            // 購入成功
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with no list is reported as local code -999. A list that holds any
                // unfinished purchase is reported as -998.
                if (purchases != null) {
                    // 状態が保留中
                    if (isPending(purchases)) {
                        purchaseProductLiveData.postValue(
                            BQBillingData.Failure(
                                BQBillingError(
                                    code = -998,
                                    message = "purchases is pending."
                                )
                            )
                        )
                    } else {
                        // 購入成功後の処理
                        purchaseProductLiveData.postValue(BQBillingData.PurchaseProduct(purchases))
                    }
                } else {
                    purchaseProductLiveData.postValue(
                        BQBillingData.Failure(
                            BQBillingError(
                                code = -999,
                                message = "purchases is null."
                            )
                        )
                    )
                }
            }
            // ユーザーによるキャンセル
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                purchaseProductLiveData.postValue(
                    BQBillingData.Failure(
                        BQBillingError(
                            code = billingResult.responseCode,
                            message = billingResult.debugMessage
                        )
                    )
                )
            }

            /**
             * コンシューマー
             */
            // 開発者エラー
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                purchaseProductLiveData.postValue(
                    BQBillingData.Failure(
                        BQBillingError(
                            code = billingResult.responseCode,
                            message = billingResult.debugMessage
                        )
                    )
                )
            }
            // この品目を購入済み
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                purchaseProductLiveData.postValue(
                    BQBillingData.Failure(
                        BQBillingError(
                            code = billingResult.responseCode,
                            message = billingResult.debugMessage
                        )
                    )
                )
            }

            /**
             * デフォルト
             */
            else -> {
                purchaseProductLiveData.postValue(
                    BQBillingData.Failure(
                        BQBillingError(
                            code = billingResult.responseCode,
                            message = billingResult.debugMessage
                        )
                    )
                )
            }
        }
    }

    // 購入済み以外の状態が一つでもあれば保留中とみなす
    private fun isPending(purchases: List<Purchase>): Boolean {
        // Example: a list of [PURCHASED, PENDING] returns true at the second item, so the whole
        // update is treated as pending. An empty list returns false.
        for (purchase in purchases) {
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                return true
            }
        }

        return false
    }

    /**
     * 商品情報の取得
     */
    fun queryProductDetailsAsync(productIdList: List<String>) {
        // Every id is queried as an INAPP one-time product, so subscription ids fall outside this
        // query.
        val productList = mutableListOf<QueryProductDetailsParams.Product>()
        productIdList.forEach { productId ->
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            productList.add(product)
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
        billingClient.queryProductDetailsAsync(params.build()) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // An OK response with no matching products is turned into local code -999, so
                // observers never receive an empty Products.
                if (productDetailsList.isNotEmpty()) {
                    productsLiveData.postValue(BQBillingData.Products(productDetailsList))
                } else {
                    productsLiveData.postValue(
                        BQBillingData.Failure(
                            BQBillingError(
                                code = -999,
                                message = "productDetailsList is empty."
                            )
                        )
                    )
                }
            } else {
                productsLiveData.postValue(
                    BQBillingData.Failure(
                        BQBillingError(
                            code = billingResult.responseCode,
                            message = billingResult.debugMessage
                        )
                    )
                )
            }
        }
    }

    /**
     * 購入開始
     */
    fun launchBillingFlow(activity: Activity, productId: String) = coroutineScope.launch {
        // Suspends until the details arrive, which lets the purchase screen open with fresh
        // ProductDetails in the same coroutine.
        val productDetailsResult = billingClient.queryProductDetails(
            QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    )
                )
                .build()
        )
        val productDetails = productDetailsResult.productDetailsList?.firstOrNull()
        // If the query succeeds but returns no product, the Failure carries the OK response code
        // with its debug message.
        if (productDetailsResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK ||
            productDetails == null
        ) {
            purchaseProductLiveData.postValue(
                BQBillingData.Failure(
                    BQBillingError(
                        code = productDetailsResult.billingResult.responseCode,
                        message = productDetailsResult.billingResult.debugMessage
                    )
                )
            )
            return@launch
        }

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                )
            )
            .build()
        // The returned BillingResult is not read. The purchase outcome reaches
        // purchaseProductLiveData only through onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, flowParams)
    }

    /**
     * 購入完了
     */
    fun handleConsumablePurchasesAsync(purchaseToken: String) = coroutineScope.launch {
        // Reads the INAPP purchases that Play currently reports as owned, then searches them for
        // the given token.
        val purchase = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ).let { result ->
            var purchase: Purchase? = null
            if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Only a PURCHASED entry with the exact token matches, and the last match wins. A
                // pending purchase with that token counts as not found.
                result.purchasesList.forEach {
                    if (it.purchaseToken == purchaseToken && it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        purchase = it
                    }
                }
            }
            purchase
        } ?:
        run {
            // A failed purchase query also lands here, because the search then leaves purchase as
            // null.
            purchaseFinishLiveData.postValue(
                BQBillingData.Failure(
                    BQBillingError(
                        code = -999,
                        message = "Purchase $purchaseToken is not found."
                    )
                )
            )
            return@launch
        }

        // After the elvis branch returns, purchase is smart-cast to non-null.
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient.consumeAsync(params) { billingResult, purchaseToken ->
            when (billingResult.responseCode) {
                // 成功
                BillingClient.BillingResponseCode.OK -> {
                    // Posts the token given back by the consume callback.
                    purchaseFinishLiveData.postValue(BQBillingData.PurchaseFinish(purchaseToken))
                }
                // 通常のエラー処理
                else -> {
                    purchaseFinishLiveData.postValue(
                        BQBillingData.Failure(
                            BQBillingError(
                                code = billingResult.responseCode,
                                message = billingResult.debugMessage
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Publishes the owned, fully purchased INAPP items; pending entries are left out.
     */
    fun queryPurchasesAsync() = coroutineScope.launch {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        ).let { result ->
            val purchases = mutableListOf<Purchase>()
            // A failed query skips the loop, so an empty Purchases is posted rather than a
            // Failure.
            if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                result.purchasesList.forEach {
                    if (it.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        purchases.add(it)
                    } else if (it.purchaseState == Purchase.PurchaseState.PENDING) {
                        // pending
                    }
                }
            }
            purchasesLiveData.postValue(BQBillingData.Purchases(purchases))
        }
    }

    fun getBillingConfigAsync() {
        val params = GetBillingConfigParams.newBuilder().build()
        // Success needs both an OK code and a non-null config.
        billingClient.getBillingConfigAsync(params) { billingResult, billingConfig ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                billingConfigLiveData.postValue(BQBillingData.Config(billingConfig))
            } else {
                // Every failure posts the same -999 code and fixed message, and the library
                // response code is not passed on.
                billingConfigLiveData.postValue(
                    BQBillingData.Failure(
                        BQBillingError(
                            code = -999,
                            message = "getBillingConfig Error"
                        )
                    )
                )
            }
        }
    }
}
