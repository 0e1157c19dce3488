/*
 * Checks that kotlinx.serialization decodes a Gid from JSON holding its id and throws
 * SerializationException when the id field is missing.
 */
package com.taptap.sdk.gid

import com.taptap.sdk.gid.data.response.Gid
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class GidTest {
    @Test
    fun decodesIdAndFailsWithoutIt() {
        assertEquals(Gid("g1"), Json.decodeFromString<Gid>("""{"id":"g1"}"""))
        assertThrows(SerializationException::class.java) { Json.decodeFromString<Gid>("{}") }
    }
}
