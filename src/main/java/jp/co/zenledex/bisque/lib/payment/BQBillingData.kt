package jp.co.zenledex.bisque.lib.payment

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

/**
 * Sealed, so a when over results must cover every case, Failure included.
 */
sealed class BQBillingData {
    data class Products(val value: List<SkuDetails>): BQBillingData()
    data class PurchaseProduct(val value: List<Purchase>): BQBillingData()
    data class PurchaseFinish(val value: String): BQBillingData()
    data class Purchases(val value: List<Purchase>): BQBillingData()
    data class Failure(val error: BQBillingError): BQBillingData()
}
