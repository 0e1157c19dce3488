/*
 * Declares an empty DLCInventory class with no members or state.
 */
package com.taptap.sdk.license.internal

class DLCInventory
