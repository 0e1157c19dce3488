/*
 * Lets the lifecycle tracker pass activity resume and pause events to listeners.
 */
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity

interface TapActivityLifecycleCallbacks {
    fun onActivityResumed(activity: Activity)

    fun onActivityPaused(activity: Activity)
}
