/*
 * Drives the public license and DLC API in Robolectric against a billing service that is served as
 * the installed client app: either the paid one in this file or the unpaid one from
 * ClientAppStandIn. Each test resets the SDK's singleton state, builds a fresh activity,
 * initializes and registers the recording callbacks through start, and then idles the main Looper
 * so posted answers and dialogs arrive before the asserts. The callbacks only count or record what
 * they receive.
 */
package com.taptap.sdk.license

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.play.taptap.service.IDLCCallback
import com.play.taptap.service.IInAppBillingService
import com.play.taptap.service.ILicenseCallback
import com.taptap.sdk.initializer.api.TapTapSdk
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.license.internal.TapLicenseInternal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.ClientAppStandIn

@RunWith(RobolectricTestRunner::class)
class TapTapLicenseTest {
    /** A client that answers paid: it lives in the tests alone. */
    private class PaidBillingService : IInAppBillingService.Stub() {
        /**
         * Counts checkLicense calls, so a test can show that an unforced check after a success
         * never reaches the client.
         */
        var checks = 0
        /**
         * Keeps the last apiVersion sent; the paid test expects -1 from a check in the test
         * environment.
         */
        var apiVersion = 0

        override fun checkLicense(apiVersion: Int, packageName: String?, type: Int, callback: ILicenseCallback) {
            checks++
            this.apiVersion = apiVersion
            // The SDK treats the answer 0 as licensed, while ClientAppStandIn's answer of 1 leads
            // to the dialog.
            callback.onResultBack(0)
        }

        /**
         * Marks each requested SKU as PURCHASED; for example, [sword, shield] gives {sword=1,
         * shield=1}.
         */
        override fun queryDLC(apiVersion: Int, packageName: String?, skuList: List<String>, callback: IDLCCallback) =
            callback.onQueryResult(0, skuList.associateWith { PURCHASED })

        override fun purchaseDLC(apiVersion: Int, packageName: String?, skuId: String, callback: IDLCCallback) =
            callback.onPurchaseResult(skuId, PURCHASED)
    }

    private lateinit var controller: ActivityController<Activity>
    private val activity get() = controller.get()
    /**
     * Registering the same callback object twice must still add only one per success.
     */
    private var licensed = 0
    private val purchases = mutableListOf<Pair<String, Int>>()
    private val queries = mutableListOf<Pair<Int, Map<String, Int>?>>()

    private val licenseCallback = object : TapTapLicenseCallback {
        override fun onLicenseSuccess() {
            licensed++
        }
    }

    private val dlcCallback = object : TapTapDLCCallback {
        override fun onPurchaseResult(skuId: String, status: Int) {
            purchases += skuId to status
        }

        override fun onQueryResult(resultCode: Int, resultList: HashMap<String, Int>?) {
            queries += resultCode to resultList
        }
    }

    @Before
    fun setUp() {
        // The SDK's objects outlive each test's application: every test starts uninitialized.
        TapTapSdk.context = null
        // These are reset directly, since the SDK's objects keep their values from one test to the
        // next.
        TapLicenseInternal.hasInitialed.set(false)
        TapLicenseInternal.isTestEnvironment = false
        TapLicenseInternal.attachState = -1
        TapLicenseInternal.testModeTipsView = null
        TapLicenseInternal.licenseCallbacks.clear()
        TapLicenseInternal.dlcCallbacks.clear()
        // activityRef is private, so reflection sets it to null like the fields above.
        TapLicenseInternal::class.java.getDeclaredField("activityRef").apply { isAccessible = true }
            .set(TapLicenseInternal, null)
        // setup resumes the activity before start calls TapTapSdk.init, so the tracker never sees
        // this first resume.
        controller = Robolectric.buildActivity(Activity::class.java).setup()
    }

    private fun start(testEnvironment: Boolean) {
        TapTapSdk.init(activity)
        // Without the test environment, ClientAppStandIn's certificate is not the expected one, so
        // the client doesn't bind.
        if (testEnvironment) TapTapLicense.setTestEnvironment(activity, true)
        TapTapLicense.registerLicenseCallback(licenseCallback)
        TapTapLicense.registerDLCCallback(dlcCallback)
    }

    /**
     * Runs the tasks posted to the main Looper, such as runOnMain blocks holding the dialog.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun callsBeforeInitDoNothing() {
        ClientAppStandIn.install(PaidBillingService())
        // Registration before init is dropped, as the empty callback list checked below shows.
        TapTapLicense.registerLicenseCallback(licenseCallback)
        TapTapLicense.checkLicense(activity)
        TapTapLicense.purchaseDLC(activity, "sword")
        idle()
        assertFalse(TapSdkChecker.checkInitialize())
        // No fragment was added, so the check never reached a billing service.
        assertNull(activity.fragmentManager.findFragmentByTag("TapLicenseFragment"))
        assertTrue(TapLicenseInternal.licenseCallbacks.isEmpty())

        TapTapSdk.init(activity)
        assertTrue(TapSdkChecker.checkInitialize())
    }

    @Test
    fun paidLicenseReachesCallbackAndIsRecordedSoUnforcedCheckSkipsClient() {
        val client = PaidBillingService()
        ClientAppStandIn.install(client)
        start(testEnvironment = true)
        // The first check asks the client, which answers 0; this gives one success and a recorded
        // license.
        TapTapLicense.checkLicense(activity)
        idle()
        assertEquals(1, licensed)
        assertEquals(-1, client.apiVersion)
        assertNotNull(TapLicenseInternal.getLocalLicensedData())

        // The second unforced check is served from the record: licensed rises to 2 while
        // client.checks stays at 1.
        TapTapLicense.checkLicense(activity)
        idle()
        assertEquals(2, licensed)
        assertEquals(1, client.checks)
        assertNull(latestDialog())
    }

    @Test
    fun unpaidLicenseBringsBlockingDialogThatOpensClientAndChecksAgainOnResume() {
        // With no argument, the unpaid service is installed, which answers NOT_LICENSED.
        ClientAppStandIn.install()
        start(testEnvironment = true)
        TapTapLicense.checkLicense(activity)
        idle()
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(activity.getString(R.string.tap_license_dialog_message), shadowOf(dialog).message)

        // The button arms the recheck and opens this package's details page in the client app.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=${activity.packageName}", opened.dataString)
        assertEquals(ClientAppStandIn.PACKAGE, opened.`package`)

        // Pause and resume run the forced recheck; the answer is still unpaid, so a new dialog
        // replaces the old one and licensed stays 0.
        controller.pause().resume()
        idle()
        assertNotSame(dialog, latestDialog())
        assertEquals(0, licensed)
    }

    @Test
    fun unverifiedClientOutsideTestEnvironmentIsNotAskedAndBringsDialog() {
        val client = PaidBillingService()
        ClientAppStandIn.install(client)
        // Outside the test environment the certificate doesn't match, so the client is never
        // asked, yet the dialog still appears.
        start(testEnvironment = false)
        TapTapLicense.checkLicense(activity)
        idle()
        assertTrue(latestDialog()!!.isShowing)
        assertEquals(0, client.checks)
        assertEquals(0, licensed)
    }

    @Test
    fun licenseCallbackRegisteredTwiceIsToldOnce() {
        ClientAppStandIn.install(PaidBillingService())
        start(testEnvironment = true)
        // This registers the same object a second time; one forced check must still count only
        // once.
        TapTapLicense.registerLicenseCallback(licenseCallback)
        TapTapLicense.checkLicense(activity, forceCheck = true)
        idle()
        assertEquals(1, licensed)
    }

    @Test
    fun purchaseDLCAnswerReachesCallback() {
        ClientAppStandIn.install(PaidBillingService())
        start(testEnvironment = true)
        TapTapLicense.purchaseDLC(activity, "sword")
        idle()
        assertEquals(listOf("sword" to PURCHASED), purchases)
    }

    @Test
    fun queryDLCAnswerReachesCallback() {
        ClientAppStandIn.install(PaidBillingService())
        start(testEnvironment = true)
        TapTapLicense.queryDLC(activity, listOf("sword", "shield"))
        idle()
        assertEquals(listOf(0 to mapOf("sword" to PURCHASED, "shield" to PURCHASED)), queries)
    }

    @Test
    fun dlcCallsWithoutClientReportMinusOne() {
        // No client app is installed here, so both requests run unbound.
        start(testEnvironment = false)
        TapTapLicense.purchaseDLC(activity, "sword")
        TapTapLicense.queryDLC(activity, listOf("sword"))
        idle()
        assertEquals(listOf("sword" to -1), purchases)
        assertEquals(listOf(-1 to null), queries)
    }

    @Test
    fun dlcCallbackRegisteredTwiceIsToldOnce() {
        ClientAppStandIn.install(PaidBillingService())
        start(testEnvironment = true)
        // This registers the same object a second time; one purchase must still record only once.
        TapTapLicense.registerDLCCallback(dlcCallback)
        TapTapLicense.purchaseDLC(activity, "sword")
        idle()
        assertEquals(1, purchases.size)
    }

    @Test
    fun testEnvironmentBannerFollowsResumePauseAndSwitchingOff() {
        start(testEnvironment = true)
        idle()
        // The banner is held weakly; by now idle has attached it to a parent.
        val banner = TapLicenseInternal.testModeTipsView!!.get()!!
        assertNotNull(banner.parent)

        // Pausing removes the banner from its parent, and resuming adds it back.
        controller.pause()
        assertNull(banner.parent)
        controller.resume()
        idle()
        assertNotNull(banner.parent)

        // Switching the test environment off detaches the banner at once, and later resumes leave
        // it detached.
        TapTapLicense.setTestEnvironment(activity, false)
        assertNull(banner.parent)
        controller.pause().resume()
        idle()
        assertNull(banner.parent)
    }

    private companion object {
        /**
         * The status that PaidBillingService reports for each SKU.
         */
        const val PURCHASED = 1
    }
}
