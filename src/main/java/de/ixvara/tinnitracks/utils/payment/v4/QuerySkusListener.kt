package de.ixvara.tinnitracks.utils.payment.v4

import com.android.billingclient.api.SkuDetails

// Listener for SKU querying requests
interface QuerySkusListener {
	/**
	 * May receive an empty list when no SKU matched.
	 */
	fun onSuccess(skus: List<SkuDetails>)
	/**
	 * Receives a BillingError for any response other than OK.
	 */
	fun onFailure(error: Error)
}
