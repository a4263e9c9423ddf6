/*
 * Checked exception that only forwards a caller-supplied message to Exception.
 */
package com.talvazo.appserv.lic.exception;

/**
 * <p>
 * 授权过期异常
 * </p>
 */
public class LicenseExpiryException extends Exception {

	

    public LicenseExpiryException(String message) {
        super(message);
    }
}
