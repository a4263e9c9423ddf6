/*
 * Contract for a closable resource carrying internal-sharing and take-out flags, each with a
 * getter and setter.
 */
package com.talvazo.enterprise.appserver.common.resource;

public interface Sharable {
    public boolean isSharingInternal();
    public void setSharingInternal(boolean sharingInternal);
    public boolean isTakeOut();
    public void setTakeOut(boolean takeOut);
    public void close() throws Exception;
}
