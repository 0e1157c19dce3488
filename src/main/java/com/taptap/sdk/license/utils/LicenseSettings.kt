/*
 * Stores two timestamps, each the current epoch milliseconds, in the private "tap_license"
 * preferences of TapTapSdk's context, and reads 0 for a timestamp never saved. The preferences are
 * fetched on every access, so any use before TapTapSdk.init throws a NullPointerException.
 */
package com.taptap.sdk.license.utils

import android.content.Context
import com.taptap.sdk.initializer.api.TapTapSdk

object LicenseSettings {
    private const val LICENSED_DATE = "licensed_date"
    private const val LICENSE_AFTER_FIVE_DAYS = "license_after_five_days"

    private val preferences
        get() = TapTapSdk.context!!.getSharedPreferences("tap_license", Context.MODE_PRIVATE)

    val licensedDate: Long
        get() = preferences.getLong(LICENSED_DATE, 0L)

    val licenseAfterFiveDays: Long
        get() = preferences.getLong(LICENSE_AFTER_FIVE_DAYS, 0L)

    fun saveLicensedDate() = saveNow(LICENSED_DATE)

    fun saveLicenseAfterFiveDays() = saveNow(LICENSE_AFTER_FIVE_DAYS)

    /**
     * The license recorded on this device, or null until a licensed result was saved.
     */
    fun getPurchaseData(): String? = licensedDate.takeIf { it != 0L }?.toString()

    private fun saveNow(key: String) {
        // apply writes to disk later, but reads in this process see the new value at once.
        preferences.edit().putLong(key, System.currentTimeMillis()).apply()
    }
}
