/*
 * Checked exception raised by the title check; it carries just the given message.
 */
package com.talvazo.appserv.lic.exception;

/**
 * <p>
 * 不支持的授权标题异常
 * </p>
 */
public class UnsupportTitleException extends Exception {
    
    public UnsupportTitleException(String message) {
        super(message);
    }
}
