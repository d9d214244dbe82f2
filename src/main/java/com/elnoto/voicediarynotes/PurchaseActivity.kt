/*
 * Sets up a Play billing connection on create, fetches the subscription's product details once
 * connected, and lets the purchase button launch the billing flow with that product's first offer.
 * Results come back through onPurchasesUpdated, which hands each purchase to handlePurchase. A
 * purchase in PURCHASED state is acknowledged if it isn't already, and the premium flag is written
 * to the shared "pref" file. productDetails is the state shared between the asynchronous query and
 * the button, so a tap before the query has answered only shows the failure toast.
 */
package com.elnoto.voicediarynotes

import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.android.material.button.MaterialButton

/**
 * Offers the premium subscription through Google Play billing. A purchase is acknowledged and
 * stored as "premiumuser" = 1, which MainActivity's purchase check also sets.
 */
class PurchaseActivity : AppCompatActivity(), PurchasesUpdatedListener {
    lateinit var toolbar: Toolbar
    lateinit var purchaseButton: MaterialButton
    /**
     * Built in onCreate, and every !! below relies on onCreate having run first.
     */
    private var billingClient: BillingClient? = null

    /**
     * Stays null until the store has answered with the premium product.
     */
    private var productDetails: ProductDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
        // The theme has to be set before setContentView so the inflated views use it; with no
        // stored theme, WhiteTheme is used.
        setTheme(prefs.getInt("theme", R.style.WhiteTheme))
        setContentView(R.layout.activity_purchase)
        toolbar = findViewById(R.id.toolbar)
        purchaseButton = findViewById(R.id.purchaseButton)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.purchase_premium)

        // This activity is registered as the listener, so every purchase result from the billing
        // flow arrives in onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only a successful setup queries the product; for any other code, or after a
                // disconnect, productDetails stays null and the button keeps showing the failure
                // toast.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProduct()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })

        purchaseButton.setOnClickListener {
            val details = productDetails
            // A subscription purchase needs an offer token, so the first offer is taken; a product
            // with no offers is treated the same as a missing product.
            val offerToken = details?.subscriptionOfferDetails?.firstOrNull()?.offerToken
            if (details == null || offerToken == null) {
                Toast.makeText(this, getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show()
            } else {
                val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .setOfferToken(offerToken)
                    .build()
                val flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(productParams))
                    .build()
                billingClient!!.launchBillingFlow(this, flowParams)
            }
        }
    }

    private fun queryProduct() {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(getString(R.string.premium_product_id))
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(listOf(product))
            .build()
        // An empty product list sets productDetails to null through firstOrNull, which leaves the
        // button in its failure case.
        billingClient!!.queryProductDetailsAsync(params) { _, productDetailsList ->
            productDetails = productDetailsList.firstOrNull()
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // A result of OK with a null list falls through to the failure toast, as does any code
        // other than OK or USER_CANCELED.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, getString(R.string.purchase_cancelled), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show()
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Pending and other states do nothing, so the premium flag is set only for a purchase
        // already in PURCHASED state.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) { }
            }
            // The flag is written as soon as the acknowledge request is sent, without waiting for
            // its callback; commit writes it synchronously.
            getSharedPreferences("pref", MODE_PRIVATE).edit().putInt("premiumuser", 1).commit()
            Toast.makeText(this, getString(R.string.purchase_successful), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow behaves like the back button.
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
