package de.ixvara.tinnitracks.utils.payment.v4

import com.android.billingclient.api.Purchase

// Public interfaces for developer use
interface PurchasesListener {
	/**
	 * Called on the main thread, only with lists from OK results.
	 */
	fun onPurchasesUpdated(purchases: List<Purchase>)
}
