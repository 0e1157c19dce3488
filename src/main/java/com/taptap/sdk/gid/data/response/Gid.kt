/*
 * Serializable response model carrying one identifier string, named id.
 */
package com.taptap.sdk.gid.data.response

import kotlinx.serialization.Serializable

@Serializable
data class Gid(
    val id: String,
)
