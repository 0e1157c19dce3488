/*
 * Keeps process-wide listeners for activity resume and pause, plus the last resumed activity.
 * Listeners sit in a copy-on-write set, so adding one twice keeps one entry, and a listener may
 * register or unregister during dispatch, because each dispatch walks a snapshot. The last resumed
 * activity is held only weakly, and nothing clears it on pause.
 */
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Hooked onto the Application by TapTapSdk.init: forwards each activity's resume and pause to the
 * registered callbacks and remembers the resumed activity.
 */
object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private val callbacks = CopyOnWriteArraySet<TapActivityLifecycleCallbacks>()
    internal var resumedActivity: WeakReference<Activity>? = null

    fun registerActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks.add(callback)
    }

    fun unregisterActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks.remove(callback)
    }

    override fun onActivityResumed(activity: Activity) {
        // This is set before the listeners run, so a listener that calls UIUtil.getTopActivity
        // sees this activity.
        resumedActivity = WeakReference(activity)
        callbacks.forEach { it.onActivityResumed(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
        callbacks.forEach { it.onActivityPaused(activity) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
