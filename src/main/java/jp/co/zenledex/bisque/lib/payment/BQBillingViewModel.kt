/*
 * Every request is a one-line pass-through, and every LiveData property is the repository's own
 * object exposed read-only, so observers get whatever the repository posts. The repository is
 * obtained with this view model's viewModelScope, which the framework cancels once the view model
 * is cleared, so coroutines the repository starts in that scope end with it.
 */
package jp.co.zenledex.bisque.lib.payment

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

/**
 * Hands BQPaymentBridge's requests to BQBillingRepository and its results back as LiveData. The
 * connection opens with the view model and ends when it is cleared.
 */
class BQBillingViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = BQBillingRepository.getInstance(application, viewModelScope)

    val productsLiveData: LiveData<BQBillingData> = repository.productsLiveData
    val purchaseProductLiveData: LiveData<BQBillingData> = repository.purchaseProductLiveData
    val purchaseFinishLiveData: LiveData<BQBillingData> = repository.purchaseFinishLiveData
    val purchasesLiveData: LiveData<BQBillingData> = repository.purchasesLiveData
    val billingConfigLiveData: LiveData<BQBillingData> = repository.billingConfigLiveData

    /**
     * Runs after the LiveData properties above are initialised, because Kotlin runs property
     * initializers and init blocks in declaration order.
     */
    init {
        repository.startDataSourceConnections()
    }

    /**
     * Has an expression body, so it returns whatever the repository call returns, while the
     * purchase requests return Unit.
     */
    fun requestProducts(productIds: List<String>) = repository.queryProductDetailsAsync(productIds)

    fun requestPurchaseProduct(activity: Activity, productId: String) {
        repository.launchBillingFlow(activity, productId)
    }

    fun requestPurchaseFinish(purchaseToken: String) {
        repository.handleConsumablePurchasesAsync(purchaseToken)
    }

    fun requestPurchases() {
        repository.queryPurchasesAsync()
    }

    fun requestBillingConfig() = repository.getBillingConfigAsync()

    override fun onCleared() {
        repository.endDataSourceConnections()
    }
}
