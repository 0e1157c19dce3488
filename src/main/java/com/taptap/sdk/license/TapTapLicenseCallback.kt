/*
 * Receives one notification for each successful license check, whether local or from the service.
 */
package com.taptap.sdk.license

interface TapTapLicenseCallback {
    fun onLicenseSuccess()
}
