/*
 * Wraps a billing client so callers can query in-app products, launch purchases, consume them and
 * list owned purchases. Every operation first calls onConnected, which starts a connection and
 * runs the request once setup finishes. Purchase updates and purchase queries both end at the
 * single PurchasesListener, posted to the main thread. Product-detail and consume results go to
 * listeners passed in with each call.
 */
package de.ixvara.tinnitracks.utils.payment.v4

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

class BillingHelper(context: Context, val listener: PurchasesListener) : PurchasesUpdatedListener {

	private var billingClient: BillingClient

	init {
		// Built once with this object as its update listener, so purchase-flow results arrive in
		// onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(context)
				.setListener(this)
				.enablePendingPurchases()
				.build()
	}

	/**
	 * Starts a new connection on each call and runs block when setup finishes, whatever the setup
	 * response code is; a disconnect only prints and never runs block.
	 */
	private fun onConnected(block: () -> Unit) {
		// Prepare for payment
		billingClient.startConnection(object : BillingClientStateListener {
			override fun onBillingSetupFinished(billingResult: BillingResult) = block.invoke()

			override fun onBillingServiceDisconnected() {
				println("Failed")
			}
		})
	}

	/**
	 * Results other than OK, or OK with a null list, are dropped without notifying the listener.
	 */
	override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
		// Successful update?
		if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
			// Listener to the main thread
			Handler(Looper.getMainLooper()).post { listener.onPurchasesUpdated(purchases) }
		}
	}

	////
	// Query SKUs
	////
	private fun querySKUs(skusList: List<String>, type: String, listener: QuerySkusListener) {
		onConnected {
			billingClient.querySkuDetailsAsync(
					SkuDetailsParams.newBuilder()
							.setSkusList(skusList)
							.setType(type)
							.build(),
					QuerySkusListenerWrapper(listener)
			)
		}
	}

	/**
	 * Public entry point; always queries the in-app product type.
	 */
	fun querySKUs(skusList: List<String>, listener: QuerySkusListener) {
		querySKUs(skusList, BillingClient.SkuType.INAPP, listener)
	}

	////
	// Purchase product
	////
	fun purchase(activity: Activity, product: SkuDetails) {
		// Wait for client connected
		onConnected {
			// Launch purchase flow on main thread
			Handler(Looper.getMainLooper()).post {
				// The outcome of this flow is not returned here; it arrives later through
				// onPurchasesUpdated.
				billingClient.launchBillingFlow(
						activity,
						BillingFlowParams.newBuilder()
								.setSkuDetails(product)
								.build()
				)
			}
		}
	}

	////
	// Consume purchase
	////
	fun consumePurchase(purchase: Purchase, listener: ConsumeResponseListener) {
		// Wait for client connected 
		onConnected {
			billingClient.consumeAsync(
					ConsumeParams.newBuilder()
							.setPurchaseToken(purchase.purchaseToken)
							.build(),
					listener
			)
		}
	}

	////
	// Query purchases
	////
	fun queryPurchases() {
		// Wait for client connected
		onConnected {
			// Owned purchases go to the same listener as purchase updates, so it receives both
			// without a way to tell them apart; non-OK results are ignored.
			billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
				if (result.responseCode == BillingClient.BillingResponseCode.OK) {
					// Listener to the main thread
					Handler(Looper.getMainLooper()).post { listener.onPurchasesUpdated(purchases) }
				}
			}
		}
	}
}
