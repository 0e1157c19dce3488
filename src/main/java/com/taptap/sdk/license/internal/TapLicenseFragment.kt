/*
 * Routes an activity's license checks and DLC requests through the one fragment that launch finds
 * or adds, and sends the answers through TapLicenseInternal's notify methods to the registered
 * callbacks. An unlicensed answer shows a dialog that can't be cancelled; its button opens the
 * client app and arms a forced recheck for the next resume.
 */
package com.taptap.sdk.license.internal

import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.os.Bundle
import com.taptap.sdk.license.R
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.billingservice.TapTapIabService
import com.taptap.sdk.license.extensions.runOnMain

/**
 * Headless fragment that owns the activity's connection to the client's billing service.
 */
@Suppress("DEPRECATION")
internal class TapLicenseFragment : Fragment() {
    /**
     * Built in onCreate from the host activity, before any request can use it, and released in
     * onDestroy.
     */
    private lateinit var iabService: TapTapIabService
    /**
     * Only the dialog's button sets this, and the next onResume clears it, so each return from the
     * client app runs one forced check.
     */
    private var checkOnResume = false

    private val dlcResults = object : TapTapDLCCallback {
        override fun onPurchaseResult(skuId: String, status: Int) {
            TapLicenseInternal.notifyPurchaseDLCResult(skuId, status)
        }

        override fun onQueryResult(resultCode: Int, resultList: HashMap<String, Int>?) {
            TapLicenseInternal.notifyQueryDLCResult(resultCode, resultList)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iabService = TapTapIabService(activity)
    }

    override fun onResume() {
        super.onResume()
        // Back from the client app after the license dialog: check again.
        if (checkOnResume) {
            checkOnResume = false
            checkLicense(true)
        }
    }

    override fun onDestroy() {
        iabService.destroy()
        super.onDestroy()
    }

    fun checkLicense(forceCheck: Boolean) {
        // An unforced check with a license recorded on the device reports success tagged "local"
        // without binding; the tests see the client's check count stay at 1.
        if (!forceCheck && TapLicenseInternal.getLocalLicensedData() != null) {
            TapLicenseInternal.notifyLicenseSuccess("local")
            return
        }
        withService {
            iabService.checkLicense { licensed ->
                if (licensed) TapLicenseInternal.notifyLicenseSuccess("service") else showLicenseDialog()
            }
        }
    }

    fun purchaseDLC(skuId: String) = withService { iabService.purchaseDLC(skuId, dlcResults) }

    fun queryDLC(skuList: List<String>) = withService { iabService.queryDLC(skuList, dlcResults) }

    /**
     * Runs the request once the service is bound, or at once when it can't be: the request itself
     * then reports the failure.
     */
    private fun withService(request: () -> Unit) {
        // When the client app isn't installed the request runs unbound; the tests then see
        // purchase status -1 and a query result of -1 with a null map.
        if (iabService.hasInstalled) iabService.connect { request() } else request()
    }

    /**
     * Posting to the main Looper lets a service answer build UI from any thread, and the dialog
     * appears after the current work.
     */
    private fun showLicenseDialog() = runOnMain {
        AlertDialog.Builder(activity)
            .setIcon(iabService.drawable)
            .setTitle(iabService.label)
            .setMessage(R.string.tap_license_dialog_message)
            .setCancelable(false)
            .setPositiveButton(R.string.tap_license_dialog_button) { _, _ ->
                checkOnResume = true
                iabService.openTapTap()
            }
            .show()
    }

    companion object {
        private const val TAG = "TapLicenseFragment"

        fun launch(activity: Activity): TapLicenseFragment {
            val manager = activity.fragmentManager
            (manager.findFragmentByTag(TAG) as? TapLicenseFragment)?.let { return it }
            val fragment = TapLicenseFragment()
            manager.beginTransaction().add(fragment, TAG).commit()
            // Running the add now means onCreate has built iabService before the caller's first
            // request.
            manager.executePendingTransactions()
            return fragment
        }
    }
}
