/*
 * Checked exception whose one constructor passes a message text up to Exception.
 */
package com.talvazo.appserv.lic.exception;

/**
 * <p>
 * 授权终止时间计算方法不支持异常
 * </p>
 */
public class UnsupportExpireCalcException extends Exception {

   
    public UnsupportExpireCalcException(String message) {
        super(message);
    }
}
