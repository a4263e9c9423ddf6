/*
 * Checked exception that keeps only the message supplied when it is created.
 */
package com.talvazo.appserv.lic.exception;

/**
 * <p>
 * 不支持的激活码类型异常
 * </p>
 */
public class UnsupportRegisterTypeException extends Exception {

    public UnsupportRegisterTypeException(String message) {
        super(message);
    }
}
