// STAND-IN, not the product: the client app and its billing service can't be had here. This
// answers unpaid and makes Robolectric serve it as the installed client app.
package stubs

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.IBinder
import com.play.taptap.service.IDLCCallback
import com.play.taptap.service.IInAppBillingService
import com.play.taptap.service.ILicenseCallback
import com.taptap.sdk.license.billingservice.AbsIabService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object ClientAppStandIn {
    const val PACKAGE = "com.taptap"
    const val NOT_LICENSED = 1
    const val NOT_PURCHASED = 0

    class UnpaidBillingService : IInAppBillingService.Stub() {
        override fun checkLicense(apiVersion: Int, packageName: String?, type: Int, callback: ILicenseCallback) =
            callback.onResultBack(NOT_LICENSED)

        override fun queryDLC(apiVersion: Int, packageName: String?, skuList: List<String>, callback: IDLCCallback) =
            callback.onQueryResult(0, skuList.associateWith { NOT_PURCHASED })

        override fun purchaseDLC(apiVersion: Int, packageName: String?, skuId: String, callback: IDLCCallback) =
            callback.onPurchaseResult(skuId, NOT_PURCHASED)
    }

    /**
     * Installs the client app, signed by a certificate that is not the expected one (so it binds
     * only in the test environment), and serves [binder] as its billing service.
     */
    fun install(binder: IBinder = UnpaidBillingService()) {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply {
                packageName = PACKAGE
                metaData = Bundle().apply { putString(AbsIabService.SDK_LABEL, "Client app") }
            }
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0badce27"))) }
        })
        val service = ComponentName(PACKAGE, AbsIabService.TAP_IN_APP_BILLING_SERVICE_PACKAGE)
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(service), service, binder
        )
    }
}
