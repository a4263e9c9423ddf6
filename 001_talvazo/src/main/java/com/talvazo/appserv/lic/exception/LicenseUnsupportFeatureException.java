/*
 * Checked exception that stores nothing but the message given to its constructor.
 */
package com.talvazo.appserv.lic.exception;

/**
 * <p>
 * 不支持的功能异常
 * </p>
 */
public class LicenseUnsupportFeatureException extends Exception {

    public LicenseUnsupportFeatureException(String message) {
        super(message);
    }
}
