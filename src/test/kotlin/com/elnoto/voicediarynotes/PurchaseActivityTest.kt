/*
 * Checks that PurchaseActivity never marks the user premium when a purchase fails or is cancelled.
 * With no store reachable under Robolectric, the purchase button ends in the failure toast. A
 * USER_CANCELED result is then passed straight to onPurchasesUpdated, and premiumuser stays 0 in
 * both cases.
 */
package com.elnoto.voicediarynotes

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest {
    @Test
    fun purchaseEndsUnpaidWithNoStore() {
        val activity = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        idle()
        activity.findViewById<android.view.View>(R.id.purchaseButton).performClick()
        assertEquals(activity.getString(R.string.purchase_failed), latestToast())
        assertEquals(0, prefs().getInt("premiumuser", 0))

        // the store's answer to a cancelled flow
        val cancelled = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build()
        // A null purchase list goes with the cancelled result, so the cancel path must not need
        // any purchases.
        activity.onPurchasesUpdated(cancelled, null)
        assertEquals(activity.getString(R.string.purchase_cancelled), latestToast())
        assertEquals(0, prefs().getInt("premiumuser", 0))
    }
}
