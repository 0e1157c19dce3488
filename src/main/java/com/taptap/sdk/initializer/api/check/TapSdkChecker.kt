/*
 * Reports the SDK as initialized once TapTapSdk.init has stored its context.
 */
package com.taptap.sdk.initializer.api.check

import com.taptap.sdk.initializer.api.TapTapSdk

object TapSdkChecker {
    fun checkInitialize(): Boolean = TapTapSdk.context != null
}
