/*
 * Passes info and error messages with a tag straight to Android's Log.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    fun logi(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun loge(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
