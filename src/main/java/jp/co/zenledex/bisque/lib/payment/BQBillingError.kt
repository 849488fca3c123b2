package jp.co.zenledex.bisque.lib.payment

/**
 * Data class: errors compare equal only when code and message both match.
 */
data class BQBillingError (
    val code: Int,
    val message: String
)
