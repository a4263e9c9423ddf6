package com.talvazo.enterprise.web;

import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.SystemPropertyValueTranslator;
import com.talvazo.enterprise.context.ServerContext;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.Realm;
import org.apache.catalina.connector.Connector;
import com.talvazo.enterprise.webtier.core.BESDefaultService;
import com.talvazo.enterprise.webtier.core.DefaultEngine;
import org.apache.catalina.valves.StuckThreadDetectionValve;

public final class EmbeddedWebContainer extends BESDefaultService implements Lifecycle {

    /**
     * This per-instance logger is also handed to every engine that createEngine makes.
     */
    protected Log log = LogFactory.getLog(EmbeddedWebContainer.class.getName());
    private static SystemPropertyValueTranslator translator =
            SystemPropertyValueTranslator.getInstance();

    /**
     * It is kept only so it can be passed into each WebEngine.
     */
    private BESWebContainer webContainer;

    public EmbeddedWebContainer(ServerContext context, BESWebContainer webContainer) {
        this.webContainer = webContainer;
    }

    public Connector[] getConnectors() {
        return connectors;
    }

    public Connector createConnector(String address, int port, String protocol) {
        if (address != null) {
            // Only the first '/' counts; everything before it is dropped, and an address without
            // '/' is used unchanged.
            int index = address.indexOf('/');
            if (index != -1) {
                address = address.substring(index + 1);
            }
        }
        log.debug("Creating connector for address='"
                + (address == null ? "ALL" : address)
                + "' port='" + port + "' protocol='" + protocol + "'");

        // The protocol string is passed straight to the connector with no checks. The port is set
        // afterwards, unvalidated.
        BESCoyoteConnector connector = new BESCoyoteConnector(protocol);
        if (address != null) {
            connector.setProperty("address", address);
        }
        connector.setPort(port);
        return connector;
    }

    public Host createHost(String vsID, DomTemplate vsBean, String vsDocroot) {
        VirtualHost vs = new VirtualHost();
        vs.setAppBase(vsDocroot);
        vs.setName(vsID);
        // xml-base and work-dir pass through the system-property translator; the other attributes
        // are used as written.
        vs.setXmlBase(translator.getTranslatedValue(vsBean.getAttribute("xml-base")));

        // Boolean attributes use parseBoolean, so any text other than "true" (in any case) means
        // false. Integer attributes use parseInt and throw NumberFormatException on bad text.
        if (vsBean.getAttribute("create-dirs") != null) {
            vs.setCreateDirs(Boolean.parseBoolean(vsBean.getAttribute("create-dirs")));
        }
        if (vsBean.getAttribute("auto-deploy") != null) {
            vs.setAutoDeploy(Boolean.parseBoolean(vsBean.getAttribute("auto-deploy")));
        }
        if (vsBean.getAttribute("background-processor-delay") != null) {
            vs.setBackgroundProcessorDelay(
                    Integer.parseInt(vsBean.getAttribute("background-processor-delay")));
        }
        if (vsBean.getAttribute("deploy-ignore") != null) {
            vs.setDeployIgnore(vsBean.getAttribute("deploy-ignore"));
        }
        if (vsBean.getAttribute("deploy-on-startup") != null) {
            vs.setDeployOnStartup(Boolean.parseBoolean(vsBean.getAttribute("deploy-on-startup")));
        }
        if (vsBean.getAttribute("fail-ctx-if-servlet-start-fails") != null) {
            vs.setFailCtxIfServletStartFails(Boolean.parseBoolean(
                    vsBean.getAttribute("fail-ctx-if-servlet-start-fails")));
        }
        if (vsBean.getAttribute("start-stop-threads") != null) {
            vs.setStartStopThreads(Integer.parseInt(vsBean.getAttribute("start-stop-threads")));
        }
        if (vsBean.getAttribute("undeploy-old-versions") != null) {
            vs.setUndeployOldVersions(
                    Boolean.parseBoolean(vsBean.getAttribute("undeploy-old-versions")));
        }
        if (vsBean.getAttribute("copy-xml") != null) {
            vs.setCopyXML(Boolean.parseBoolean(vsBean.getAttribute("copy-xml")));
        }
        if (vsBean.getAttribute("deploy-xml") != null) {
            vs.setDeployXML(Boolean.parseBoolean(vsBean.getAttribute("deploy-xml")));
        }
        if (vsBean.getAttribute("error-report-valve-class") != null) {
            vs.setErrorReportValveClass(
                    vsBean.getAttribute("error-report-valve-class"));
        }
        if (vsBean.getAttribute("unpack-wars") != null) {
            vs.setUnpackWARs(Boolean.parseBoolean(vsBean.getAttribute("unpack-wars")));
        }
        // The valve is added only when stuck-thread-max-time is present and not 0; "0" disables
        // it. If stuck-thread-timer-interval is also set, it replaces the
        // background-processor-delay chosen above. For example, with max-time "600", interval "30"
        // and delay "10", the valve threshold is 600 and the delay becomes 30. The interval is
        // ignored when no valve is created.
        if ((vsBean.getAttribute("stuck-thread-max-time") != null)
                && (Integer.parseInt(vsBean.getAttribute("stuck-thread-max-time")) != 0)) {
            StuckThreadDetectionValve valve = new StuckThreadDetectionValve();
            valve.setThreshold(Integer.parseInt(vsBean.getAttribute("stuck-thread-max-time")));
            vs.addValve(valve);
            String stuckThreadTimerInterval = vsBean.getAttribute("stuck-thread-timer-interval");
            if (stuckThreadTimerInterval != null) {
                if (Integer.parseInt(stuckThreadTimerInterval) != vs.getBackgroundProcessorDelay()) {
                    vs.setBackgroundProcessorDelay(Integer.parseInt(stuckThreadTimerInterval));
                }
            }
        }
        // work-dir is always set, even when the attribute is missing.
        vs.setWorkDir(translator.getTranslatedValue(vsBean.getAttribute("work-dir")));
        // The host keeps its source config element.
        vs.setBean(vsBean);
        return vs;
    }

    public Engine createEngine(Realm realm) {
        DefaultEngine engine = new WebEngine(webContainer, this.log);
        engine.setRealm(realm);
        return engine;
    }

    /**
     * Engine subclass that only stores the container and logger it is given.
     */
    static class WebEngine extends DefaultEngine {
        private BESWebContainer webContainer;
        private Log _logger;

        public WebEngine(BESWebContainer webContainer, Log _logger) {
            this.webContainer = webContainer;
            this._logger = _logger;
        }
    }
}
