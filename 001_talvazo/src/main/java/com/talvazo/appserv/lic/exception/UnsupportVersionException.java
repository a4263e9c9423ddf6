package com.talvazo.appserv.lic.exception;

/**
 * <p>
 * 不支持的版本异常
 * </p>
 */
public class UnsupportVersionException extends Exception {


    /**
     * @param message
     *            消息文本
     */
    public UnsupportVersionException(String message) {
        // Thrown by checkVersion when the version is null or lacks the expected prefix.
        super(message);
    }
}
