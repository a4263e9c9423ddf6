package com.talvazo.enterprise.web;

import com.talvazo.enterprise.appserver.common.i18n.LocalStringsImpl;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * Valve that implements Enable and Disable of virtual server.
 *
 */

public class BesVirtualHostValve extends ValveBase{

    private static final LocalStringsImpl strings = new LocalStringsImpl(BesVirtualHostValve.class);

    /**
     * The virtual server instance with which this Base Valve is associated.
     */
    private VirtualHost vs;
    
    /**
     * Is the virtual server turned off?
     */
    private boolean isOff;
    
    /**
     * Is the virtual server disabled?
     */
    private boolean isDisabled;

    /**
     * Passing true to the base constructor marks the valve as supporting async processing.
     */
    public BesVirtualHostValve(VirtualHost vs){
        super(true);
        this.vs = vs;
    }

    public void setOff(boolean isOff){
        this.isOff = isOff;
    }

    public void setDisabled(boolean isDisabled){
        this.isDisabled = isDisabled;
    }

    /**
     * Checks if the virtual server is disabled/off. If yes, returns a
     * 403/404 response.
     * Delegates to the next valve in the home virtual server's pipeline
     */
    @Override
    public void invoke(Request request, Response response)
          throws IOException, ServletException {

        // Off takes precedence over disabled: a host both off and disabled answers 404, not 403.
        if( isOff){
            String msg = strings.get("pewebcontainer.virtual_server.vsOff", vs.getName());
            // The request ends here with an error and is never passed to the next valve.
            response.getResponse().sendError(404, msg);
        }else if(isDisabled) {
            String msg = strings.get("pewebcontainer.virtual_server.vsDisabled", vs.getName());
            response.getResponse().sendError(403, msg);
        }else{
            // Pass this request to the next valve in the pipeline.
            getNext().invoke(request, response);
        }
    }
}
