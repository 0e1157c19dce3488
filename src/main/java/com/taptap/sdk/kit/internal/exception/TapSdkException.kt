/*
 * Declares an unchecked exception that carries only a message string.
 */
package com.taptap.sdk.kit.internal.exception

class TapSdkException(message: String) : RuntimeException(message)
