/*
 * Manages one-time in-app purchases through a Play Billing client. initPurchaseMembers builds the
 * client with the purchase listener and then connects; after a disconnect or a thrown exception,
 * it retries every 5 seconds while the activity is not finishing. querySkuDetails returns product
 * details only after setup has reported OK. startPurchase stores the chosen SkuDetails before
 * launching the flow, so the listener can map the result back to a meme pack by SKU, save
 * packState 0 and pass the pack to the dialog given through setImageShareDialog. billingClient is
 * lateinit, so initPurchaseMembers must run before any other method.
 */
package com.torvotro.bookshelf.v4.inAppPurchase

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.querySkuDetails
import com.torvotro.bookshelf.datamodel.DBMemePack
import com.torvotro.bookshelf.share.ImageShareDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PurchaseHandler {

    private lateinit var billingClient: BillingClient
    private var itemToPurchase: SkuDetails? = null
    private var imageShareDialog: ImageShareDialog? = null

    fun initPurchaseMembers(activity: Activity) {
        billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener)
            .enablePendingPurchases().build()
        connect(activity)
    }

    /**
     * Set true only by an OK setup result and reset on disconnect; querySkuDetails returns null
     * while it is false.
     */
    private var hasBillingSetupFinished = false
    private fun connect(activity: Activity) {
        try {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    hasBillingSetupFinished = false
                    if (!activity.isFinishing) {
                        // Posted on the main looper after 5000 ms; the finishing check is repeated
                        // because the activity may finish during the delay.
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!activity.isFinishing) {
                                connect(activity)
                            }
                        }, 5000)
                    }
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // A non-OK setup result leaves the flag false, and no retry is scheduled here.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        hasBillingSetupFinished = true
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            if (!activity.isFinishing) {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!activity.isFinishing) {
                        connect(activity)
                    }
                }, 5000)
            }
        }
    }

    fun setImageShareDialog(imageShareDialog: ImageShareDialog?) {
        this.imageShareDialog = imageShareDialog
    }

    suspend fun querySkuDetails(skuList: List<String?>?): List<SkuDetails>? {
        if (hasBillingSetupFinished) {
            val params = SkuDetailsParams.newBuilder()
            // A null list becomes empty and null SKUs are dropped, so ["a", null] queries only "a"
            // as INAPP.
            params.setSkusList(skuList.orEmpty().filterNotNull()).setType(BillingClient.SkuType.INAPP)
            return withContext(Dispatchers.IO) {
                return@withContext billingClient.querySkuDetails(
                    params.build()
                ).skuDetailsList
            }
        }
        // Null means billing is not ready yet, which differs from an empty result list.
        return null
    }

    fun startPurchase(activity: Activity, skuDetails: SkuDetails) {
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
            .build()

        // Recorded before launching so the listener can map the result to a pack; a second call
        // before a result arrives replaces the first SKU.
        itemToPurchase = skuDetails
        billingClient.launchBillingFlow(activity, flowParams).responseCode
    }

    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (itemToPurchase != null) {
                // The lookup may return null; every later step passes memePack through as it is.
                val memePack = DBMemePack.findMemePackBySKU(itemToPurchase!!.sku)
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    try {
                        // Save errors are caught and logged, and the dialog is still notified
                        // afterwards.
                        memePack?.packState = 0
                        memePack?.update()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // On this path the dialog is dereferenced without a check, so
                    // setImageShareDialog must already have been given a non-null dialog.
                    imageShareDialog!!.onMemePackClickListener(memePack)
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    if (imageShareDialog != null) {
                        imageShareDialog!!.onMemePackClickListener(memePack)
                    }
                }
            }
            // Cleared after every result, including cancels and errors, so a later update cannot
            // reuse an old SKU.
            itemToPurchase = null
        }

    fun releaseBillingClient() {
        billingClient.endConnection()
    }

    companion object {
        /**
         * A single shared handler, so the dialog and pending SKU are shared by all callers.
         */
        val instance = PurchaseHandler()
    }
}
