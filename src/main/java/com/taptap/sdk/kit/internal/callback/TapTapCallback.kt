/*
 * Declares a single-method callback for a typed result, usable as a lambda.
 */
package com.taptap.sdk.kit.internal.callback

fun interface TapTapCallback<T> {
    fun onSuccess(result: T)
}
