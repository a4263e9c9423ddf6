/*
 * Checked exception whose single constructor hands its message text to Exception.
 */
package com.talvazo.appserv.lic.exception;

/**
 * <p>
 * 授权信息无效异常
 * </p>
 */
public class LicenseInvalidException extends Exception {

    
    public LicenseInvalidException(String message) {
        super(message);
    }
}
