package com.play.taptap.service;

interface IDLCCallback {
    void onQueryResult(int resultCode, in Map resultList);
    void onPurchaseResult(String skuId, int status);
}
