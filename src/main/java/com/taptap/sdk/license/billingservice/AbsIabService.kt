/*
 * Wraps a remote billing service exported by another app whose package name a subclass supplies.
 * The constructor reads that package's icon, its optional label meta-data and its first signing
 * certificate. It records whether the app is installed and whether the certificate's SHA1
 * fingerprint matches IAB_SHA1_CERT. connect() must run first: it binds only when the signature
 * matched or the test environment is on, and it stores the bound interface in billingService.
 * checkLicense(), queryDLC() and purchaseDLC() then forward to that interface with apiVersion and
 * the host activity's package name, and destroy() unbinds and clears that shared state.
 */
package com.taptap.sdk.license.billingservice

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.IBinder
import android.text.TextUtils
import com.play.taptap.service.IDLCCallback
import com.play.taptap.service.IInAppBillingService
import com.play.taptap.service.ILicenseCallback
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.extensions.byte2HexFormatted
import com.taptap.sdk.license.extensions.runOnMain
import com.taptap.sdk.license.internal.TapLicenseInternal
import com.taptap.sdk.license.utils.LicenseSettings
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

// Binds to the in-app billing service of an installed TapTap client to check the license
abstract class AbsIabService(private val mActivity: Activity?) {
    companion object {
        /**
         * Compared in signatureRight against the trimmed hex string of the first signer's SHA1
         * digest.
         */
        const val IAB_SHA1_CERT =
            "A9:99:C3:23:96:07:DC:BC:9C:7A:2B:49:52:4B:27:BA:14:BA:21:D5"

        /**
         * Meta-data key read in init to fill label.
         */
        const val SDK_LABEL = "taptap_sdk_label"

        /**
         * Class name of the service component that connect() binds, paired with the subclass's
         * packageName.
         */
        const val TAP_IN_APP_BILLING_SERVICE_PACKAGE =
            "com.play.taptap.service.InAppBillingService"
    }

    /**
     * Null when no activity is given; init then gets no package info and marks the client as not
     * installed.
     */
    private var pm: PackageManager? = mActivity?.packageManager
    /**
     * Stays null unless the client's meta-data contains the SDK_LABEL key.
     */
    var label: String? = null

    /**
     * Set by connect() and cleared on a failed bind or by destroy(); together with billingService
     * it tells connect() the service is already bound.
     */
    private var connection: ServiceConnection? = null
    /**
     * Set in onServiceConnected and cleared on disconnect or destroy(); checkLicense, queryDLC and
     * purchaseDLC each test it before calling the service.
     */
    private var billingService: IInAppBillingService? = null
    /**
     * Result of signatureRight from init; connect() refuses to bind when it is false unless the
     * test environment is on.
     */
    private var signatureVerified = false

    var drawable: Drawable? = null
    /**
     * True once package info was read, even when the signature did not match.
     */
    var hasInstalled = false

    init {
        try {
            // API 28 and later report signers through GET_SIGNING_CERTIFICATES, while older
            // releases use GET_SIGNATURES; signatureRight reads the field that matches each flag.
            val info: PackageInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm?.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_META_DATA
                )
            } else {
                pm?.getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES or PackageManager.GET_META_DATA
                )
            }
            if (info != null) {
                drawable = pm?.let {
                    info.applicationInfo.loadIcon(it)
                }
                if (info.applicationInfo.metaData.containsKey(SDK_LABEL)) {
                    label =
                        info.applicationInfo.metaData.getCharSequence(SDK_LABEL).toString()
                }
                // A mismatch is only logged, and only outside the test environment; hasInstalled
                // still becomes true.
                signatureVerified = signatureRight(info)
                if (!signatureVerified) {
                    if (!TapLicenseInternal.isTestEnvironment) {
                        TapLogger.loge(
                            "IabServiceError",
                            "$packageName sign error !"
                        )
                    }
                }
                hasInstalled = true
            } else {
                hasInstalled = false
            }
        } catch (e: Throwable) {
            hasInstalled = false
            e.printStackTrace()
        }
    }

    abstract val packageName: String

    abstract fun openTapTap()

    /**
     * Returns true only when the first signer's certificate parses as X.509, its SHA1 digest
     * formats to non-empty hex, and the trimmed hex equals IAB_SHA1_CERT. Each failing step
     * returns false or falls through to a mismatch.
     */
    private fun signatureRight(packageInfo: PackageInfo): Boolean {
        val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo.apkContentsSigners
        } else {
            packageInfo.signatures
        }
        if (signatures.isEmpty()) {
            return false
        }
        // Only the first signer is checked; any further signers are ignored.
        val cert = signatures[0].toByteArray()
        val input = ByteArrayInputStream(cert)
        val cf: CertificateFactory
        try {
            cf = CertificateFactory.getInstance("X.509")
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        var c: X509Certificate? = null
        try {
            c = cf.generateCertificate(input) as X509Certificate
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (c == null) {
            return false
        }
        var hexString: CharSequence? = null
        try {
            val md = MessageDigest.getInstance("SHA1")
            // The digest covers the whole encoded certificate (c.encoded).
            val publicKey = md.digest(c.encoded)
            hexString = byte2HexFormatted(publicKey)
        } catch (e1: NoSuchAlgorithmException) {
            e1.printStackTrace()
        } catch (e: CertificateEncodingException) {
            e.printStackTrace()
        }
        // Either caught exception leaves hexString null, which returns false here.
        if (TextUtils.isEmpty(hexString)) {
            return false
        }
        var signatureStr: String? = null
        if (hexString != null) {
            // The loop below trims characters at or below a space from both ends, like
            // String.trim. For " AB " it stops with i = 1 and j = 2, so subSequence(1, 3) yields
            // "AB".
            val len =
                hexString.length - 1
            var i = 0
            var j = len
            var padStart = false
            while (i <= j) {
                val padStop = hexString[if (!padStart) i else j] <= ' '
                if (!padStart) {
                    if (!padStop) {
                        padStart = true
                    } else {
                        i++
                    }
                } else {
                    if (!padStop) {
                        break
                    }
                    j--
                }
            }
            signatureStr = hexString.subSequence(i, j + 1).toString()
        }
        return TextUtils.equals(signatureStr, IAB_SHA1_CERT)
    }

    /**
     * When connect() has not bound the service, this reports false without calling it. Otherwise
     * the answer arrives later, on the binder callback.
     */
    fun checkLicense(callback: TapTapCallback<Boolean>) {
        if (billingService == null) {
            callback.onSuccess(false)
            return
        }
        TapLogger.logi("TapLicense", "start checkLicense")
        // 发起检查
        billingService?.checkLicense(apiVersion, mActivity?.packageName, 0,
            object : ILicenseCallback.Stub() {
                override fun onResultBack(licenseState: Int) {
                    // Only state 0 counts as licensed; any other code, such as 1, reports false.
                    val licensed = licenseState == 0
                    callback.onSuccess(licensed)

                    TapLogger.logi(
                        "TapLicense",
                        "checkLicense check result: licensed=${licensed}, code=${licenseState}"
                    )

                    // The first licensed result stores licensedDate and a later one stores
                    // licenseAfterFiveDays once. After both are set, nothing more is saved.
                    if (licensed) {
                        if (LicenseSettings.licensedDate == 0L) {
                            LicenseSettings.saveLicensedDate()
                        } else if (LicenseSettings.licenseAfterFiveDays == 0L) {
                            LicenseSettings.saveLicenseAfterFiveDays()
                        }
                    }
                }
            })
    }

    /**
     * Before connect() has bound the service, the callback gets -1 and null.
     */
    fun queryDLC(skuList: List<String>, callback: TapTapDLCCallback) {
        if (billingService == null) {
            callback.onQueryResult(-1, null)
            return
        }
        // Results come back through dlcCallback, which relays them to the caller's callback.
        billingService?.queryDLC(apiVersion, mActivity?.packageName, skuList, dlcCallback(callback))
    }

    /**
     * Before connect() has bound the service, the callback gets skuId and -1.
     */
    fun purchaseDLC(skuId: String, callback: TapTapDLCCallback) {
        if (billingService == null) {
            callback.onPurchaseResult(skuId, -1)
            return
        }
        billingService?.purchaseDLC(apiVersion, mActivity?.packageName, skuId, dlcCallback(callback))
    }

    /**
     * Adapts the binder callback to TapTapDLCCallback. The query map is cast unchecked to String
     * keys and Int values and copied into a HashMap; a null map stays null.
     */
    private fun dlcCallback(callback: TapTapDLCCallback) = object : IDLCCallback.Stub() {
        override fun onQueryResult(resultCode: Int, resultList: Map<*, *>?) {
            @Suppress("UNCHECKED_CAST")
            callback.onQueryResult(resultCode, (resultList as Map<String, Int>?)?.let { HashMap(it) })
        }

        override fun onPurchaseResult(skuId: String, status: Int) {
            callback.onPurchaseResult(skuId, status)
        }
    }

    // The test environment sends API version -1; normal calls send 3.
    private val apiVersion
        get() = if (TapLicenseInternal.isTestEnvironment) {
            -1
        } else {
            3
        }

    /**
     * @param callback 回调的时候回调 true，否则回调 false
     */
    fun connect(callback: TapTapCallback<Boolean>) {
        // When the service is already bound, this reports success at once without binding again.
        if (connection != null && billingService != null) {
            callback.onSuccess(true)
            return
        }
        // Outside the test environment an unmatched signature blocks binding; in the test
        // environment this check is skipped.
        if (!signatureVerified && !TapLicenseInternal.isTestEnvironment) {
            TapLogger.logi(
                "TapLicense",
                "billingService connect failed: $packageName sign error"
            )
            callback.onSuccess(false)
            return
        }
        // The same callback can fire more than once: true on each connect and false on each
        // disconnect.
        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                TapLogger.logi(
                    "TapLicense",
                    "billingService connected: name=$name, service=$service"
                )
                billingService = IInAppBillingService.Stub.asInterface(service)
                callback.onSuccess(true)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                TapLogger.logi("TapLicense", "billingService disconnected: name=$name")
                // With billingService cleared, the three service calls take their not-connected
                // path until the service connects again.
                billingService = null
                callback.onSuccess(false)
            }
        }

        val serviceIntent = Intent()
        // The component pairs the subclass's packageName with the fixed service class name, so
        // bindService targets only that app.
        serviceIntent.component =
            ComponentName(packageName, TAP_IN_APP_BILLING_SERVICE_PACKAGE)
        try {
            // A null activity or a false result from bindService drops the connection and reports
            // false. A successful bind is reported later, by onServiceConnected.
            if (mActivity == null || !mActivity.bindService(
                    serviceIntent,
                    connection!!,
                    Context.BIND_AUTO_CREATE
                )
            ) {
                TapLogger.logi(
                    "TapLicense",
                    "billingService connect failed: bind fail"
                )
                connection = null
                callback.onSuccess(false)
            }
        } catch (e: Throwable) {
            // Any exception thrown while binding, such as a SecurityException, is rethrown as a
            // TapSdkException that names the package.
            throw TapSdkException("billingService connect failed, $packageName")
        }
    }

    /**
     * Unbinds only when a connection exists, then clears both fields so a later connect() binds
     * afresh; a second call does nothing.
     */
    fun destroy() = runOnMain {
        if(connection != null){
            mActivity?.unbindService(connection!!)
            connection = null
            billingService = null
        }
    }
}
