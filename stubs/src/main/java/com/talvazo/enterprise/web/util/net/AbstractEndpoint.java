// Stands in for the forked AbstractEndpoint's lazy bind (-Dcom.talvazo.enterprise.web.lazyBind), where the endpoints
// wait to be told that every web module has started. Upstream starts a service's connectors only after its engine,
// hosts and web modules, so when the standalone server's start returns there is nothing left to release.
package com.talvazo.enterprise.web.util.net;

public abstract class AbstractEndpoint<S, U> extends org.apache.tomcat.util.net.AbstractEndpoint<S, U> {

    public static void notifyAllAppsStarted() {
        // the connectors were started after every web module
    }
}
