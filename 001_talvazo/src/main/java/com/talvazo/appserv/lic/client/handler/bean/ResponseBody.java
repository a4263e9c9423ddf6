/*
 * Read-only view of a server reply: a success flag, an untyped data payload and an error message.
 */
package com.talvazo.appserv.lic.client.handler.bean;

/**
 * JSON body of every license server response.
 */
public class ResponseBody {

    private boolean success;
    private Object data;
    private String errorMessage;

    public boolean getSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
