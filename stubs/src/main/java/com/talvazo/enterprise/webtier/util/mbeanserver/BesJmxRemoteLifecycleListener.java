// Stands in for the forked web tier's BesJmxRemoteLifecycleListener (upstream's JmxRemoteLifecycleListener is not in
// the embedded jars), a server listener. When jmx-connector is enabled it starts the JMX remote connector
// (JMXConnectorStarter) on the configured address and port once the server has started, with the ssl child when
// security is enabled; clients log in as users of the auth-realm named by auth-realm-name (default: the
// security-service's default realm). The connector stops with the server.
package com.talvazo.enterprise.webtier.util.mbeanserver;

import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Realm;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.modeler.Registry;

import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.provider.ConfigProviderGlobals;
import com.talvazo.enterprise.webtier.core.BESDefaultService;

public class BesJmxRemoteLifecycleListener implements LifecycleListener {

    private static final Log log = LogFactory.getLog(BesJmxRemoteLifecycleListener.class);

    private final DomTemplate rootConfig = (DomTemplate) ConfigProviderGlobals.getGlobalItem(ConfigProviderGlobals.ROOT_CONFIG);

    private JMXConnectorStarter starter;

    @Override
    public void lifecycleEvent(LifecycleEvent event) {
        if (!(event.getLifecycle() instanceof Server) || rootConfig == null) {
            return;
        }
        DomTemplate jmx = rootConfig.getElement("jmx-connector");
        if (Lifecycle.AFTER_START_EVENT.equals(event.getType()) && jmx != null
                && Boolean.parseBoolean(jmx.getAttribute("enabled"))) {
            String realmName = jmx.getAttribute("auth-realm-name");
            if (realmName == null && rootConfig.getElement("security-service") != null) {
                realmName = rootConfig.getElement("security-service").getAttribute("default-realm");
            }
            try {
                starter = new JMXConnectorStarter(Registry.getRegistry(null, null).getMBeanServer(),
                        jmx.getAttribute("address"), Integer.parseInt(jmx.getAttribute("port")), realmName,
                        authenticator(findRealm((Server) event.getLifecycle(), realmName)),
                        Boolean.parseBoolean(jmx.getAttribute("security-enabled")), jmx.getElement("ssl"));
                log.info("JMX connector started on " + starter.start().getAddress());
            } catch (Exception e) {
                log.error("Failed to start the JMX connector", e);
                stop();
            }
        } else if (Lifecycle.BEFORE_STOP_EVENT.equals(event.getType())) {
            stop();
        }
    }

    private void stop() {
        if (starter != null) {
            starter.stop();
            starter = null;
        }
    }

    private static Realm findRealm(Server server, String realmName) {
        for (Service service : server.findServices()) {
            if (service instanceof BESDefaultService && ((BESDefaultService) service).getRealm(realmName) != null) {
                return ((BESDefaultService) service).getRealm(realmName);
            }
        }
        throw new IllegalStateException("No auth-realm named " + realmName);
    }

    /**
     * Credentials are {user, password}; the realm must know the user.
     */
    private static JMXAuthenticator authenticator(Realm realm) {
        return credentials -> {
            if (!(credentials instanceof String[]) || ((String[]) credentials).length != 2
                    || realm.authenticate(((String[]) credentials)[0], ((String[]) credentials)[1]) == null) {
                throw new SecurityException("Authentication failed");
            }
            return new Subject(true, Collections.singleton(new JMXPrincipal(((String[]) credentials)[0])),
                    Collections.emptySet(), Collections.emptySet());
        };
    }
}
