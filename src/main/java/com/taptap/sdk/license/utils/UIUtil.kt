/*
 * Gives the tracker's last resumed activity, or null if none or collected.
 */
package com.taptap.sdk.license.utils

import android.app.Activity
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker

object UIUtil {
    fun getTopActivity(): Activity? = TapActivityLifecycleTracker.resumedActivity?.get()
}
