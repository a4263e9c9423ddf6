package com.talvazo.appserv.lic.support.bws;

/**
 * Exception thrown when a license problem is found.
 *
 */
public class LicenseException extends RuntimeException {

    /**
     * Always 0 here, since no member sets it.
     */
    private int errorCode = 0;
}
