package com.talvazo.enterprise.web;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Valve;
import org.apache.catalina.authenticator.SingleSignOn;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.RemoteAddrValve;
import org.apache.catalina.valves.RemoteHostValve;
import org.apache.catalina.valves.RequestFilterValve;
import org.apache.catalina.valves.ValveBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.context.ServerContext;
import com.talvazo.enterprise.web.util.BeanInspectUtils;
import com.talvazo.enterprise.webtier.connector.Connector;
import com.talvazo.enterprise.webtier.core.DefaultHost;

/**
 * Host built from a virtual-server element. The configure methods read that element: its state
 * ("on", "off" or "disabled"), the allowRemoteAddress/denyRemoteAddress and
 * allowRemoteHost/denyRemoteHost properties, sso-enabled, its valve children, its error report
 * valve class, its hosts (aliases) and its http-listeners.
 */
public class VirtualHost extends DefaultHost {

    private static final Log log = LogFactory.getLog(VirtualHost.class);

    private DomTemplate bean;

    private List<String> httpListeners = Collections.emptyList();

    public VirtualHost() {
    }

    public DomTemplate getBean() {
        return bean;
    }

    public void setBean(DomTemplate bean) {
        this.bean = bean;
    }

    /**
     * Adds the valve answering 404 while the state is "off" and 403 while it is "disabled".
     */
    public void configureVirtualServerState() {
        String state = bean.getAttribute("state");
        BesVirtualHostValve valve = new BesVirtualHostValve(this);
        valve.setOff("off".equalsIgnoreCase(state));
        valve.setDisabled("disabled".equalsIgnoreCase(state));
        addValve(valve);
    }

    public void configureRemoteAddressFilterValve() {
        addFilterValve(new RemoteAddrValve(), "allowRemoteAddress", "denyRemoteAddress");
    }

    public void configureRemoteHostFilterValve() {
        addFilterValve(new RemoteHostValve(), "allowRemoteHost", "denyRemoteHost");
    }

    private void addFilterValve(RequestFilterValve valve, String allowProperty, String denyProperty) {
        String allow = getProperty(allowProperty);
        String deny = getProperty(denyProperty);
        if (allow != null || deny != null) {
            valve.setAllow(allow);
            valve.setDeny(deny);
            addValve(valve);
        }
    }

    public void configureSSOValve() {
        if (Boolean.parseBoolean(bean.getAttribute("sso-enabled"))) {
            addValve(new SingleSignOn());
        }
    }

    /**
     * Each valve child (class-name, further attributes and property children), loaded with the
     * server's common class loader. A valve that cannot be made is logged and left out.
     */
    public void configureOtherValves(ServerContext context) {
        for (DomTemplate valveBean : bean.getElements("valve")) {
            String className = valveBean.getAttribute("class-name");
            try {
                Valve valve = (Valve) Class.forName(className, true, context.getCommonClassLoader())
                        .getConstructor().newInstance();
                BeanInspectUtils.transmitProperties(valve, valveBean);
                BeanInspectUtils.transmitProperties(valve, valveBean.getElements("property"));
                addValve(valve);
            } catch (ReflectiveOperationException | ClassCastException e) {
                log.error("Failed to add valve " + className + " to virtual server " + getName(), e);
            }
        }
    }

    /**
     * The error report valve class is loaded with the server's common class loader, which the host
     * itself would not use; a class that cannot be loaded is left to the host, which logs it.
     */
    public void configureErrorReportValve(ServerContext context) {
        String className = getErrorReportValveClass();
        if (StringUtils.isBlank(className)) {
            return;
        }
        try {
            Valve valve = (Valve) Class.forName(className, true, context.getCommonClassLoader())
                    .getConstructor().newInstance();
            addValve(valve);
            setErrorReportValveClass("");
        } catch (ReflectiveOperationException | ClassCastException e) {
            log.warn("Failed to load error report valve " + className + " for virtual server " + getName(), e);
        }
    }

    /**
     * The comma separated hosts attribute; the virtual server's own name is no alias.
     */
    public void configureAliases() {
        String hosts = bean.getAttribute("hosts");
        if (hosts == null) {
            return;
        }
        for (String host : hosts.split(",")) {
            host = host.trim();
            if (!host.isEmpty() && !host.equalsIgnoreCase(getName())) {
                addAlias(host);
            }
        }
    }

    public List<String> getHttpListeners() {
        return httpListeners;
    }

    /**
     * The listeners this virtual server answers on: a request that reaches it through another
     * listener is answered 404.
     */
    public void setHttpListeners(String[] httpListeners) {
        this.httpListeners = Arrays.stream(httpListeners).map(String::trim).toList();
        addValve(new ValveBase(true) {
            @Override
            public void invoke(Request request, Response response) throws IOException, ServletException {
                if (request.getConnector() instanceof Connector connector && connector.getName() != null
                        && !getHttpListeners().contains(connector.getName())) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                getNext().invoke(request, response);
            }
        });
    }

    private String getProperty(String name) {
        for (DomTemplate property : bean.getElements(DomTemplate.TAG_NAME_PROPERTY)) {
            if (name.equals(property.getAttribute(DomTemplate.ATTRIBUTE_NAME))) {
                String value = property.getAttribute(DomTemplate.ATTRIBUTE_VALUE);
                return StringUtils.isBlank(value) ? null : value;
            }
        }
        return null;
    }
}
