/*
 * Checked exception thrown by checkFeatures with a message; it adds no state of its own.
 */
package com.talvazo.appserv.lic.exception;

/**
 * <p>
 * 不支持的功能异常
 * </p>
 */
public class UnsupportFeatureException extends Exception {


    public UnsupportFeatureException(String message) {
        super(message);
    }
}
