// Stands in for the fork's embedded starter: org.apache.catalina.startup.Tomcat plus the flag that stops
// getConnector() from adding a default connector when the server brings its own listeners, and whose naming
// selects the product's naming factories as the standalone server does.
package com.talvazo.enterprise.webtier.startup;

import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.NamingContextListener;
import org.apache.catalina.startup.Tomcat;

public class BESCore extends Tomcat {

    /**
     * True once the server's connectors come from the configuration: getConnector() then returns
     * the first configured connector (or null) instead of creating one on the default port.
     */
    protected boolean defaultConnectorCreated;

    @Override
    public Connector getConnector() {
        if (defaultConnectorCreated) {
            Service service = getService();
            Connector[] connectors = service.findConnectors();
            return connectors.length > 0 ? connectors[0] : null;
        }
        return super.getConnector();
    }

    /**
     * Tomcat's naming, but java: names go to naming.java.javaURLContextFactory, which falls back to the
     * server's global naming context.
     */
    @Override
    public void enableNaming() {
        getServer().addLifecycleListener(new NamingContextListener());
        Catalina.selectNaming();
    }
}
