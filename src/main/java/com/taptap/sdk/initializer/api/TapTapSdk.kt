/*
 * Keeps the application context that marks the SDK as initialized, hooks the lifecycle tracker
 * onto it and starts the license internals. Any later init returns at the first check, so nothing
 * registers twice.
 */
package com.taptap.sdk.initializer.api

import android.app.Application
import android.content.Context
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.license.internal.TapLicenseInternal

/**
 * The game's one init entry; until it runs every TapTapLicense call returns silently.
 */
object TapTapSdk {
    internal var context: Context? = null

    @JvmStatic
    fun init(context: Context) {
        if (this.context != null) {
            return
        }
        val application = context.applicationContext as Application
        this.context = application
        application.registerActivityLifecycleCallbacks(TapActivityLifecycleTracker)
        TapLicenseInternal.init()
    }
}
