/*
 * Builds the embedded web tier from the server's config tree. createInstance makes one container
 * with id "0" and calls init, which does the work in a fixed order: server, realms, engine,
 * connectors, engine settings, resources, one host per "virtual-server" element, then work-dir
 * cleanup. The engine must be set on _embedded before hosts are built, because createHost reads it
 * back with _embedded.getContainer() and adds each host to it as a child. Any exception during
 * init is logged as SEVERE and rethrown as a RuntimeException, so a bad config aborts creation.
 */
package com.talvazo.enterprise.web;

import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.context.ServerContext;
import org.apache.catalina.Engine;
import com.talvazo.enterprise.webtier.core.DefaultEngine;
import org.apache.catalina.core.StandardServer;
import com.talvazo.enterprise.webtier.valves.AccessLogValve;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;

public class EmbeddedCloudWebContainer extends CloudWebContainer {

    protected EmbeddedCloudWebContainer(String id, ServerContext context) {
        super(id, context);
    }

    public static BESWebContainer createInstance(ServerContext context) {
        EmbeddedCloudWebContainer webContainer = new EmbeddedCloudWebContainer("0", context);
        // The FINEST check skips building the message when that level is off.
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "Creating new instance of EmbeddedCloudWebContainer.");
        }
        webContainer.init(context);
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "Initialization of EmbeddedCloudWebContainer.");
        }
        return webContainer;
    }

    /**
     * The empty body means nothing is done for this step in this container.
     */
    @Override
    protected void initStdLog() {
    }

    @Override
    protected void init(ServerContext context) {
        // A new map is made on every init, so connectors from an earlier init are not kept.
        connectorMap = new HashMap<>();
        try {
            DomTemplate serverBean = context.getConfigBean();
            DomTemplate wcBean = serverBean.getElement("web-container");

            StandardServer server = createServer(serverBean);
            // The server and _embedded are linked both ways before anything else is attached to
            // the service.
            _embedded.setServer(server);
            server.addService(_embedded);
            loadRealms(serverBean.getElement("security-service"));

            Engine engine = createEngine(serverBean);

            createConnectors(wcBean, DEFAULT_CONNECTOR_CUSTOMIZER_CONSUMER);
            configEngine(engine, wcBean);

            createResources();

            // Boolean.valueOf returns false for a missing attribute, so global access logging is
            // off unless the attribute is "true" in any case. If there is no "http-service"
            // element, this throws NullPointerException, which the catch turns into a
            // RuntimeException.
            boolean globalAccessLogEnabled = Boolean.valueOf(
                    wcBean.getElement("http-service").getAttribute("global-access-log-enabled"));
            createHosts(wcBean, globalAccessLogEnabled, serverBean);

            // This runs last, once the engine name is known and all hosts exist.
            cleanWorkDir(wcBean, engine.getName());
        } catch (Exception e) {
            _logger.log(Level.SEVERE, "BES web container config error.", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected StandardServer createServer(DomTemplate serverBean) {
        StandardServer server = new StandardServer();
        server.setAddress(serverBean.getAttribute("adminhost"));
        // parseInt throws NumberFormatException when adminport is missing or not numeric; inside
        // init that becomes a RuntimeException.
        server.setPort(Integer.parseInt(serverBean.getAttribute("adminport")));
        server.setShutdown(serverBean.getAttribute("stop"));
        return server;
    }

    @Override
    protected Engine createEngine(DomTemplate serverBean) {
        // The engine name is fixed, and serverBean is not read here.
        String engineName = "com.talvazo.appserv";
        Engine engine = _embedded.createEngine(null);
        _embedded.setContainer(engine);
        engine.setService(_embedded);
        engine.setParentClassLoader(context.getSharedClassLoader());
        ((DefaultEngine) engine).setName(engineName);
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.FINEST, "Creating Engine " + engineName);
        }
        return engine;
    }

    protected void createHosts(DomTemplate httpService, boolean globalAccessLoggingEnabled,
                               DomTemplate serverBean) {
        DomTemplate[] vses = httpService.getElements("virtual-server").toArray(new DomTemplate[0]);
        for (int j = 0; j < vses.length; j++) {
            createHost(httpService, vses[j], globalAccessLoggingEnabled, serverBean);
        }
    }

    /**
     * Builds one host from a virtual-server element, optionally adds an access-log valve, and
     * registers the host under the shared engine.
     */
    protected VirtualHost createHost(DomTemplate webcontainer, DomTemplate vse,
                                     boolean globalAccessLoggingEnabled,
                                     DomTemplate serverBean) {
        Engine engine = _embedded.getContainer();
        String docroot = translator.getTranslatedValue(vse.getAttribute("app-base"));

        // A relative app-base is resolved against the com.talvazo.instanceRoot system property.
        // For example, "apps" with instanceRoot "/srv/inst" gives "/srv/inst/apps". If the
        // property is unset, File treats the null parent as absent, so the path resolves against
        // the current directory.
        if (!new File(docroot).isAbsolute()) {
            docroot = new File(System.getProperty("com.talvazo.instanceRoot"), docroot).getAbsolutePath();
        }
        String vs_id = vse.getAttribute("name");
        VirtualHost vs = createVS(vs_id, vse, docroot, null);
        boolean accessLoggingEnabled = isAccessLoggingEnabled(
                    vse, globalAccessLoggingEnabled);

        // The virtual server's own setting and the global flag together decide this, through
        // isAccessLoggingEnabled.
        if (accessLoggingEnabled) {
            // log access for this virtual server
            AccessLogValve accessLogValve = loadHostAccessLog(
                            webcontainer.getElement("http-service").getElement("access-log"), vse);
            accessLogValve.setEnabled(true);
            vs.addValve(accessLogValve);
        }
        // The host is configured before it is added to the engine, so it is complete when it
        // becomes a child.
        configureHost(vs, vse);
        engine.addChild(vs);
        vs.setParent(engine);
        vs.setParentClassLoader(context.getSharedClassLoader());

        return vs;
    }

    protected void configureHost(VirtualHost vs, DomTemplate vsBean) {
        vs.configureAliases();

        //bes custom properties
        vs.setAutoDeploy(Boolean.parseBoolean(vsBean.getAttribute("auto-deploy")));
    }

}
