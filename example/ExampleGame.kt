// Example: a short game Activity that calls the license and DLC API, run under Robolectric with the
// client app stand-in (stubs/): mvn -q test -Dtest=ExampleGame -Dskus=sword,shield
package example

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.taptap.sdk.initializer.api.TapTapSdk
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicense
import com.taptap.sdk.license.TapTapLicenseCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.ClientAppStandIn

class ExampleGameActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the TapTapLicense calls below: the tests show that calls made
        // before init add no fragment and keep no callback.
        TapTapSdk.init(this)
        TapTapLicense.setTestEnvironment(this, true)
        TapTapLicense.registerLicenseCallback(object : TapTapLicenseCallback {
            override fun onLicenseSuccess() = println("license: success")
        })
        TapTapLicense.registerDLCCallback(object : TapTapDLCCallback {
            override fun onPurchaseResult(skuId: String, status: Int) = println("purchase: $skuId -> $status")

            override fun onQueryResult(resultCode: Int, resultList: HashMap<String, Int>?) =
                println("query: $resultCode $resultList")
        })
        // A missing extra gives an empty list, so the query asks for nothing and no purchase is
        // started.
        val skus = intent.getStringArrayListExtra("skus").orEmpty()
        TapTapLicense.checkLicense(this)
        TapTapLicense.queryDLC(this, skus)
        // This starts one purchase request per SKU, in list order.
        skus.forEach { TapTapLicense.purchaseDLC(this, it) }
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleGame {
    @Test
    fun run() {
        ClientAppStandIn.install()
        // An empty property splits into one blank entry, which the filter drops; for example,
        // "sword,shield" gives two SKUs.
        val skus = System.getProperty("skus", "").split(",").filter { it.isNotBlank() }
        Robolectric.buildActivity(
            ExampleGameActivity::class.java,
            Intent().putStringArrayListExtra("skus", ArrayList(skus))
        ).setup()
        // This runs the tasks posted to the main Looper, such as the license dialog, so they
        // happen before the check below.
        shadowOf(Looper.getMainLooper()).idle()
        // The result is null when no dialog was shown, for example after a licensed answer.
        ShadowAlertDialog.getLatestAlertDialog()?.let {
            println("dialog: ${shadowOf(it).message} [${it.getButton(AlertDialog.BUTTON_POSITIVE).text}]")
        }
    }
}
