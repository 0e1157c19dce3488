package com.play.taptap.service;

import com.play.taptap.service.IDLCCallback;
import com.play.taptap.service.ILicenseCallback;

interface IInAppBillingService {
    void checkLicense(int apiVersion, String packageName, int type, ILicenseCallback callback);
    void queryDLC(int apiVersion, String packageName, in List<String> skuList, IDLCCallback callback);
    void purchaseDLC(int apiVersion, String packageName, String skuId, IDLCCallback callback);
}
