package com.lorlevik.frontline.core;

/**
 * Request codes must stay distinct so a result can be matched back to its constant.
 */
public enum PermissionType {
    REQUEST_SIGNIN(10), // auth to user
    REQUEST_BARCODE(20), // Barcode detection
    REQUEST_STORAGE_WRITE(30),
    REQUEST_SHARE_LOGS(40),
    REQUEST_APP_SIGN_IN(50),
    REQUEST_DEVICE_CODE_SIGN_IN(60); // auth device code

    public final int requestCode;

    PermissionType(final int code) {
        requestCode = code;
    }
}
