/*
 * Receives a DLC purchase status per SKU and a query's result map.
 */
package com.taptap.sdk.license

interface TapTapDLCCallback {
    fun onPurchaseResult(skuId: String, status: Int)

    fun onQueryResult(resultCode: Int, resultList: HashMap<String, Int>?)
}
