/*
 * Checked exception carrying only a message, passed straight to the Exception constructor.
 */
package com.talvazo.appserv.lic.exception;

/**
 * <p>
 * 激活码错误异常
 * </p>
 */
public class LicenseRegisterCodeException extends Exception {

    public LicenseRegisterCodeException(String message) {
        super(message);
    }
}
