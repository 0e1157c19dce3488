package com.play.taptap.service;

interface ILicenseCallback {
    void onResultBack(int licenseState);
}
