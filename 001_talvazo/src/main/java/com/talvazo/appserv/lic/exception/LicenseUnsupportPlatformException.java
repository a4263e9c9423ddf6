/*
 * Checked exception built without a message; its only constructor calls Exception().
 */
package com.talvazo.appserv.lic.exception;

/**
 * <p>
 * 不支持的平台异常
 * </p>
 */
public class LicenseUnsupportPlatformException extends Exception {

    public LicenseUnsupportPlatformException() {
        super();
    }
}
