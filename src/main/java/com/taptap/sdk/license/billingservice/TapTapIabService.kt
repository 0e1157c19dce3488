package com.taptap.sdk.license.billingservice

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.license.internal.LOGGER_TAG

// The installed client app's billing service
class TapTapIabService(private val activity: Activity?) : AbsIabService(activity) {
    override val packageName: String
        get() = "com.taptap"

    /**
     * Opens the game's page in the client app, where the player can buy it.
     */
    override fun openTapTap() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity?.packageName}"))
            .setPackage(packageName)
        try {
            activity?.startActivity(intent)
        } catch (e: Exception) {
            TapLogger.loge(LOGGER_TAG, "open $packageName failed: ${e.message}")
        }
    }
}
