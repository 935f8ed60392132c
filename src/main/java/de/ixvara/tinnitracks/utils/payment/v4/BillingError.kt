/*
 * Throwable carrying a billing response code and its debug message.
 */
package de.ixvara.tinnitracks.utils.payment.v4

class BillingError(val code: Int, val debugMessage: String) : Error(debugMessage)
