package com.talvazo.appserv.lic.exception;

/**
 * <p>
 * 不支持的加密方式异常
 * </p>
 */
public class UnsupportEncryptModeException extends Exception {

}
