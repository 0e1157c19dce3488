/*
 * Runs license checks and DLC purchases and queries by storing the caller's activity and handing
 * each request to a TapLicenseFragment launched on it, then fans results out to registered
 * callbacks on the main thread. Registering, unregistering and notifying all call checkInit, so
 * init must run first or they throw. In test mode a tips view is laid over the foreground
 * activity's window, and attachState moves from detached (-1) to attaching (0) to attached (1) as
 * it does. Lifecycle callbacks hide the tips on pause and show them again on resume, so the
 * overlay follows the visible activity.
 */
package com.taptap.sdk.license.internal

import android.app.Activity
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.license.R
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicenseCallback
import com.taptap.sdk.license.extensions.runOnMain
import com.taptap.sdk.license.utils.LicenseSettings
import com.taptap.sdk.license.utils.UIUtil
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

internal object TapLicenseInternal {
    /**
     * Set by checkLicense, purchaseDLC and queryDLC; getCurrentActivity falls back to the top
     * activity once this reference is cleared.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * The activity whose window holds the tips view; it is set only after addView succeeds and is
     * cleared on hide.
     */
    private var currentActivity: WeakReference<Activity>? = null
    /**
     * Target of a pending attach; the posted main-thread block gives up if this points at another
     * activity by the time it runs.
     */
    internal var destActivity: WeakReference<Activity>? = null
    internal var testModeTipsView: WeakReference<View>? = null
    /**
     * Written both on the caller's thread and inside runOnMain blocks, so it is volatile to keep
     * each thread seeing the latest state.
     */
    @Volatile
    internal var attachState: Int = ATTACH_STATE_DETACHED
    /**
     * Notifications iterate over an array copy, so a callback that unregisters itself during
     * dispatch does not change the list being walked.
     */
    internal val licenseCallbacks: MutableList<TapTapLicenseCallback> = mutableListOf()
    internal val dlcCallbacks: MutableList<TapTapDLCCallback> = mutableListOf()

    private val dlcInventory: DLCInventory by lazy {
        DLCInventory()
    }

    @Volatile
    var hasInitialed: AtomicBoolean = AtomicBoolean(false)
    var isTestEnvironment = false
    
    private val appLifecycleCallbacks = object : TapActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            hideTestEnvironmentTips(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            showTestEnvironmentTips(activity)
        }
    }

    @Synchronized
    internal fun checkInit() {
        if (!hasInitialed.get()) {
            throw TapSdkException("TapLicense must be initialed !")
        }
    }

    private const val ATTACH_STATE_DETACHED = -1
    private const val ATTACH_STATE_ATTACHING = 0
    private const val ATTACH_STATE_ATTACHED = 1

    private fun enterTestEnvironment(activity: Activity?) {
        if (activity == null) return
        
        // Only acts while detached, so a repeated call while the tips are attaching or attached
        // neither shows them twice nor registers the lifecycle callbacks twice.
        if (attachState <= ATTACH_STATE_DETACHED) {
            showTestEnvironmentTips(activity)
            TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(appLifecycleCallbacks)
        }
    }

    private fun exitTestEnvironment() {
        val activity = getCurrentActivity() ?: return
        
        TapActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(appLifecycleCallbacks)
        hideTestEnvironmentTips(activity)
    }
    
    private fun hideTestEnvironmentTips(activity: Activity?) {
        if (activity == null) return
        // Both attaching and attached states pass; resetting to detached during a pending attach
        // makes the posted block return without adding the view.
        if (attachState < ATTACH_STATE_ATTACHING) return
        if (activity.isDestroyed) return

        attachState = ATTACH_STATE_DETACHED
        
        val tipView = testModeTipsView?.get()
        // The view is removed only from the activity it was added to; for any other activity the
        // state is just reset.
        if (currentActivity?.get() === activity) {
            activity.windowManager.removeViewImmediate(tipView)
        }
        
        currentActivity = null
        destActivity = null
    }
    
    private fun showTestEnvironmentTips(activity: Activity?) {
        if (!isTestEnvironment || activity == null || attachState > ATTACH_STATE_DETACHED) return
        if (activity.isFinishing || isActivityDestroyed(activity)) return
        // The tips are already on this activity's window.
        if (currentActivity?.get() === activity) return
        
        // Set before posting, so a second call made before the main-thread block runs sees state 0
        // and returns at the first guard.
        attachState = ATTACH_STATE_ATTACHING
        destActivity = WeakReference(activity)
        
        runOnMain {
            // Another attach already finished or was cancelled in the meantime
            if (attachState != ATTACH_STATE_ATTACHING) return@runOnMain
            if (currentActivity?.get() === activity) return@runOnMain
            // A newer attach request for another activity has replaced this one.
            if (destActivity != null && destActivity?.get() !== activity) return@runOnMain
            if (activity.isFinishing || isActivityDestroyed(activity)) {
                attachState = ATTACH_STATE_DETACHED
                return@runOnMain
            }
            
            try {
                val wm = activity.windowManager
                
                // The view is inflated once and reused across activities while the weak reference
                // still holds it; the null root suits adding it straight to the window manager.
                if (testModeTipsView?.get() == null) {
                    val inflater = LayoutInflater.from(activity)
                    testModeTipsView = WeakReference(inflater.inflate(R.layout.layout_test_mode_tips, null))
                }

                val params = WindowManager.LayoutParams()
                params.apply {
                    width = WindowManager.LayoutParams.MATCH_PARENT
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                    // This window type needs the activity window's token; the token is null until
                    // the decor view is attached, so the attach is abandoned in that case.
                    type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
                    val decorView = activity.window?.decorView
                    val token = decorView?.windowToken
                    if (token == null) {
                        TapLogger.loge(LOGGER_TAG, "Cannot add test environment tips - window token is null")
                        attachState = ATTACH_STATE_DETACHED
                        return@runOnMain
                    }
                    this.token = token
                    format = PixelFormat.TRANSPARENT
                    dimAmount = 0f
                    gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    // NOT_FOCUSABLE and NOT_TOUCHABLE let input pass through to the activity, and
                    // dimAmount 0 cancels the dimming FLAG_DIM_BEHIND would apply.
                    flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND or
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                }

                wm.addView(testModeTipsView?.get(), params)
                currentActivity = WeakReference(activity)
                attachState = ATTACH_STATE_ATTACHED
                destActivity = null
            } catch (e: Exception) {
                TapLogger.loge(LOGGER_TAG, "Error showing test environment tips: ${e.message}")
                attachState = ATTACH_STATE_DETACHED
            }
        }
    }

    /**
     * An exception from isDestroyed is treated as not destroyed.
     */
    internal fun isActivityDestroyed(activity: Activity): Boolean {
        return try {
            activity.isDestroyed
        } catch (e: Exception) {
            false
        }
    }

    fun checkLicense(activity: Activity, forceCheck: Boolean) {
        activityRef = WeakReference(activity)
        TapLicenseFragment.launch(activity).checkLicense(forceCheck)
    }

    fun getCurrentActivity(): Activity? {
        return activityRef?.get() ?: UIUtil.getTopActivity()
    }

    fun getDLCInventory(): DLCInventory {
        return dlcInventory
    }

    fun getLocalLicensedData(): String? {
        return LicenseSettings.getPurchaseData()
    }

    /**
     * Only sets the flag; a second call returns early and changes nothing.
     */
    fun init() {
        if (hasInitialed.get()) {
            return
        }
        hasInitialed.set(true)
    }

    /**
     * checkInit runs inside the main-thread block, so an uninitialized call throws there rather
     * than in the caller; resultFrom is used only in the log line.
     */
    fun notifyLicenseSuccess(resultFrom: String = "") = runOnMain {
        checkInit()
        TapLogger.logi(LOGGER_TAG, "notifyLicenseSuccess, from=$resultFrom")
        licenseCallbacks.toTypedArray().forEach { callback ->
            callback.onLicenseSuccess()
        }
    }

    fun notifyPurchaseDLCResult(skuId: String, status: Int) = runOnMain {
        checkInit()
        dlcCallbacks.toTypedArray().forEach { callback ->
            callback.onPurchaseResult(skuId, status)
        }
    }

    fun notifyQueryDLCResult(resultCode: Int, resultList: HashMap<String, Int>?) = runOnMain {
        checkInit()
        dlcCallbacks.toTypedArray().forEach { callback ->
            callback.onQueryResult(resultCode, resultList)
        }
    }

    fun purchaseDLC(activity: Activity, skuId: String) {
        activityRef = WeakReference(activity)
        TapLicenseFragment.launch(activity).purchaseDLC(skuId)
    }

    /**
     * 查询DLC
     */
    fun queryDLC(activity: Activity, skuList: List<String>) {
        activityRef = WeakReference(activity)
        TapLicenseFragment.launch(activity).queryDLC(skuList)
    }

    @Synchronized
    fun registerDLCCallback(callback: TapTapDLCCallback) {
        checkInit()
        // A callback already in the list is not added again, so each one is notified once per
        // result.
        if (!dlcCallbacks.contains(callback)) {
            dlcCallbacks.add(callback)
        }
    }

    @Synchronized
    fun registerLicenseCallback(callback: TapTapLicenseCallback) {
        checkInit()
        if (!licenseCallbacks.contains(callback)) {
            licenseCallbacks.add(callback)
        }
    }

    fun unregisterDLCCallback(callback: TapTapDLCCallback) {
        checkInit()
        dlcCallbacks.remove(callback)
    }

    /**
     * 删除授权回调监听器
     */
    fun unregisterLicenseCallback(callback: TapTapLicenseCallback) {
        checkInit()
        licenseCallbacks.remove(callback)
    }

    /**
     * The flag is stored first: showTestEnvironmentTips returns unless it is true, and clearing it
     * stops later resume callbacks from showing the tips.
     */
    fun setTestEnvironment(activity: Activity, isTest: Boolean) {
        isTestEnvironment = isTest
        if (isTest) {
            enterTestEnvironment(activity)
        } else {
            exitTestEnvironment()
        }
    }
}

const val LOGGER_TAG: String = "TapLicense"
/**
 * Created on first use with a single thread named tap_license, so work launched in this scope runs
 * one task at a time.
 */
val licenseScope: CoroutineScope by lazy {
    val dispatcher = Executors.newSingleThreadExecutor {
        Thread(it, "tap_license")
    }.asCoroutineDispatcher()
    CoroutineScope(dispatcher)
}
