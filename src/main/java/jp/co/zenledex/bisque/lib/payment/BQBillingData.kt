/*
 * Wraps each Google Play Billing outcome (product details, purchase lists, a string, the billing
 * config or an error) in one sealed type that a when expression can match exhaustively.
 */
package jp.co.zenledex.bisque.lib.payment

import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

sealed class BQBillingData {
    data class Products(val value: List<ProductDetails>): BQBillingData()
    data class PurchaseProduct(val value: List<Purchase>): BQBillingData()
    data class PurchaseFinish(val value: String): BQBillingData()
    data class Purchases(val value: List<Purchase>): BQBillingData()
    data class Config(val value: BillingConfig): BQBillingData()
    data class Failure(val error: BQBillingError): BQBillingData()
}
