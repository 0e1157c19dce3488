package com.taptap.sdk.license.extensions

import android.os.Handler
import android.os.Looper

/**
 * Upper-case hex pairs joined by ':', as AbsIabService.IAB_SHA1_CERT is written.
 */
fun byte2HexFormatted(bytes: ByteArray): String = bytes.joinToString(":") { "%02X".format(it) }

/**
 * Posts the block to the main Looper, also when called on the main thread.
 */
fun runOnMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
