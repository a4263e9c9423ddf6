package com.talvazo.appserv.lic.exception;

/**
 * <p>
 * 不支持的平台异常
 * </p>
 */
public class UnsupportPlatformException extends Exception {

}
