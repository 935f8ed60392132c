/*
 * Adapts the billing library's product-details callback to QuerySkusListener, turning an OK
 * response into onSuccess with a non-null list and any other code into onFailure with a
 * BillingError.
 */
package de.ixvara.tinnitracks.utils.payment.v4

import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import java.util.LinkedList

class QuerySkusListenerWrapper(val listener: QuerySkusListener) : SkuDetailsResponseListener {

	private fun inMain(block: () -> Unit) {
		Handler(Looper.getMainLooper()).post { block.invoke() }
	}

	override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
		// A null list from the library becomes an empty list, so onSuccess never receives null.
		val list = skuDetailsList ?: LinkedList<SkuDetails>()
		if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
			// Add any results not already in the list
			for (e in skuDetailsList ?: LinkedList()) {
				if (!list.contains(e))
					list.add(e)
			}
			listener.onSuccess(list)
		} else {
			// Carries the raw response code and debug message.
			listener.onFailure(BillingError(billingResult.responseCode, billingResult.debugMessage))
		}
	}
}
