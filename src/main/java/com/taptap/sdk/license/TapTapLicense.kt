/*
 * Exposes the license and DLC entry points as static methods that Java can call. Each method first
 * asks TapSdkChecker.checkInitialize(); when that returns false it returns silently. Otherwise it
 * passes its arguments unchanged to TapLicenseInternal.
 */
package com.taptap.sdk.license

import android.app.Activity
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.license.internal.TapLicenseInternal

object TapTapLicense {
    @JvmStatic
    @JvmOverloads
    fun checkLicense(activity: Activity, forceCheck: Boolean = false) {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapLicenseInternal.checkLicense(activity, forceCheck)
    }

    @JvmStatic
    fun registerLicenseCallback(callback: TapTapLicenseCallback) {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapLicenseInternal.registerLicenseCallback(callback)
    }

    @JvmStatic
    fun purchaseDLC(activity: Activity, skuId: String) {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapLicenseInternal.purchaseDLC(activity, skuId)
    }

    @JvmStatic
    fun queryDLC(activity: Activity, skuList: List<String>) {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapLicenseInternal.queryDLC(activity, skuList)
    }

    @JvmStatic
    fun registerDLCCallback(callback: TapTapDLCCallback) {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapLicenseInternal.registerDLCCallback(callback)
    }

    /**
     * Turns the test environment on or off.
     */
    @JvmStatic
    fun setTestEnvironment(activity: Activity, isTest: Boolean) {
        // Before initialization this is a no-op, so the test flag cannot be set early and later
        // calls keep their current mode.
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapLicenseInternal.setTestEnvironment(activity, isTest)
    }
}
