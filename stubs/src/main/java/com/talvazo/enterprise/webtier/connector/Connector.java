// Stands in for the fork's connector: org.apache.catalina.connector.Connector plus the listener settings
// upstream lacks. Requests whose Host names no virtual server go to the listener's default virtual
// server; the default request/response encodings apply where neither request nor web module sets one;
// methods listed as not allowed are answered with 405. SSL settings given by their earlier connector
// names (keystoreFile, ciphers, sslEnabledProtocols, ...) go to the listener's default SSL host config.
// The responses' output buffer size can be set.
package com.talvazo.enterprise.webtier.connector;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Container;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.CoyoteAdapter;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.buf.MessageBytes;

public class Connector extends org.apache.catalina.connector.Connector {

    private String name;

    private String defaultVirtualServer;

    private String defaultRequestCharacterEncoding;

    private String defaultResponseCharacterEncoding;

    private String notAllowHttpMethods;

    private Set<String> notAllowedMethods = Collections.emptySet();

    private int maxPartCount = -1;

    private int maxPartHeaderSize = -1;

    /**
     * trustMaxCertLength goes through Integer.parseInt, so a value that is not a number throws
     * NumberFormatException out of setProperty.
     */
    private static final Map<String, BiConsumer<SSLHostConfig, String>> SSL_PROPERTIES = Map.ofEntries(
            Map.entry("sslProtocol", SSLHostConfig::setSslProtocol),
            Map.entry("sslEnabledProtocols", SSLHostConfig::setProtocols),
            Map.entry("ciphers", SSLHostConfig::setCiphers),
            Map.entry("clientAuth", SSLHostConfig::setCertificateVerification),
            Map.entry("truststoreFile", SSLHostConfig::setTruststoreFile),
            Map.entry("truststorePass", SSLHostConfig::setTruststorePassword),
            Map.entry("truststoreType", SSLHostConfig::setTruststoreType),
            Map.entry("truststoreProvider", SSLHostConfig::setTruststoreProvider),
            Map.entry("truststoreAlgorithm", SSLHostConfig::setTruststoreAlgorithm),
            Map.entry("trustManagerClassName", SSLHostConfig::setTrustManagerClassName),
            Map.entry("trustMaxCertLength", (c, v) -> c.setCertificateVerificationDepth(Integer.parseInt(v))),
            Map.entry("keystoreFile", (c, v) -> certificate(c).setCertificateKeystoreFile(v)),
            Map.entry("keystorePass", (c, v) -> certificate(c).setCertificateKeystorePassword(v)),
            Map.entry("keystoreType", (c, v) -> certificate(c).setCertificateKeystoreType(v)),
            Map.entry("keystoreProvider", (c, v) -> certificate(c).setCertificateKeystoreProvider(v)),
            Map.entry("keyAlias", (c, v) -> certificate(c).setCertificateKeyAlias(v)),
            Map.entry("keyPass", (c, v) -> certificate(c).setCertificateKeyPassword(v)),
            Map.entry("SSLCertificateFile", (c, v) -> certificate(c).setCertificateFile(v)),
            Map.entry("SSLCertificateKeyFile", (c, v) -> certificate(c).setCertificateKeyFile(v)),
            Map.entry("SSLCertificateChainFile", (c, v) -> certificate(c).setCertificateChainFile(v)));
    private int maxOutputBufferSize = -1;

    /**
     * The redirect port starts unset (-1), not at upstream's 443: the container gives unset ports
     * the first secure listener's port.
     */
    public Connector(String protocol) {
        super(protocol);
        setRedirectPort(-1);
    }

    @Override
    public boolean setProperty(String name, String value) {
        // Names found in the table never reach upstream's setProperty, which would hand them to
        // the protocol handler; any other name goes there unchanged.
        BiConsumer<SSLHostConfig, String> sslSetter = SSL_PROPERTIES.get(name);
        if (sslSetter == null) {
            return super.setProperty(name, value);
        }
        sslSetter.accept(defaultSslHostConfig(), value);
        return true;
    }

    /**
     * The SSL host config named by the protocol's default host name, added when there is none.
     */
    private SSLHostConfig defaultSslHostConfig() {
        // "_default_" is Tomcat's own default SSL host name, used when the protocol is not an
        // HTTP/1.1 one.
        String hostName = (getProtocolHandler() instanceof AbstractHttp11Protocol<?> http)
                ? http.getDefaultSSLHostConfigName() : "_default_";
        for (SSLHostConfig config : findSslHostConfigs()) {
            if (config.getHostName().equals(hostName)) {
                return config;
            }
        }
        SSLHostConfig config = new com.talvazo.enterprise.web.util.net.SSLHostConfig();
        config.setHostName(hostName);
        addSslHostConfig(config);
        return config;
    }

    private static SSLHostConfigCertificate certificate(SSLHostConfig config) {
        return config.getCertificates(true).iterator().next();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDefaultVirtualServer() {
        return defaultVirtualServer;
    }

    public void setDefaultVirtualServer(String defaultVirtualServer) {
        this.defaultVirtualServer = defaultVirtualServer;
    }

    public String getDefaultRequestCharacterEncoding() {
        return defaultRequestCharacterEncoding;
    }

    public void setDefaultRequestCharacterEncoding(String defaultRequestCharacterEncoding) {
        this.defaultRequestCharacterEncoding = defaultRequestCharacterEncoding;
    }

    public String getDefaultResponseCharacterEncoding() {
        return defaultResponseCharacterEncoding;
    }

    public void setDefaultResponseCharacterEncoding(String defaultResponseCharacterEncoding) {
        this.defaultResponseCharacterEncoding = defaultResponseCharacterEncoding;
    }

    public String getNotAllowHttpMethods() {
        return notAllowHttpMethods;
    }

    /**
     * Comma separated method names, e.g. "TRACE,OPTIONS"; null allows every method.
     */
    public void setNotAllowHttpMethods(String notAllowHttpMethods) {
        this.notAllowHttpMethods = notAllowHttpMethods;
        this.notAllowedMethods = notAllowHttpMethods == null ? Collections.emptySet()
                : Arrays.stream(notAllowHttpMethods.split(",")).map(String::trim)
                .filter(m -> !m.isEmpty()).map(m -> m.toUpperCase(Locale.ENGLISH)).collect(Collectors.toSet());
    }

    /**
     * Kept for reporting; the upstream request parser takes its part limit from max-parameter-count.
     */
    public int getMaxPartCount() {
        return maxPartCount;
    }

    public void setMaxPartCount(int maxPartCount) {
        this.maxPartCount = maxPartCount;
    }

    /**
     * Kept for reporting; the upstream request parser has no separate part header limit.
     */
    public int getMaxPartHeaderSize() {
        return maxPartHeaderSize;
    }

    public void setMaxPartHeaderSize(int maxPartHeaderSize) {
        this.maxPartHeaderSize = maxPartHeaderSize;
    }

    /**
     * Initial size in bytes of each response's output buffer; zero or below keeps upstream's.
     */
    public void setMaxOutputBufferSize(int maxOutputBufferSize) {
        this.maxOutputBufferSize = maxOutputBufferSize;
    }

    @Override
    public Response createResponse() {
        return maxOutputBufferSize > 0 ? new Response(maxOutputBufferSize) : super.createResponse();
    }

    /**
     * The first listener with a default virtual server also gives the engine its default host, which
     * upstream's mapper uses for connectors that name none.
     */
    @Override
    protected void initInternal() throws LifecycleException {
        Engine engine = getService() == null ? null : getService().getContainer();
        if (engine != null && engine.getDefaultHost() == null && defaultVirtualServer != null) {
            engine.setDefaultHost(defaultVirtualServer);
        }
        super.initInternal();
        // Replaces the CoyoteAdapter that upstream's initInternal has just installed, so every
        // request passes through the listener checks in ListenerAdapter.
        adapter = new ListenerAdapter(this);
        getProtocolHandler().setAdapter(adapter);
    }

    /**
     * True when an engine host answers to this name (its name, an alias or a "*.domain" pattern).
     */
    boolean hasVirtualServer(String serverName) {
        if (serverName == null || serverName.isEmpty() || getService() == null
                || getService().getContainer() == null) {
            return false;
        }
        for (Container child : getService().getContainer().findChildren()) {
            if (matches(child.getName(), serverName)) {
                return true;
            }
            // Tomcat's StandardEngine accepts only Host children, so the cast holds for an engine
            // built by it.
            for (String alias : ((Host) child).findAliases()) {
                if (matches(alias, serverName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matches(String hostName, String serverName) {
        if (hostName.startsWith("*.")) {
            return serverName.toLowerCase(Locale.ENGLISH).endsWith(hostName.substring(1).toLowerCase(Locale.ENGLISH));
        }
        return hostName.equalsIgnoreCase(serverName);
    }

    private static class ListenerAdapter extends CoyoteAdapter {

        private final Connector connector;

        ListenerAdapter(Connector connector) {
            super(connector);
            this.connector = connector;
        }

        @Override
        protected boolean postParseRequest(org.apache.coyote.Request req, Request request,
                org.apache.coyote.Response res, Response response) throws IOException, ServletException {
            if (connector.notAllowedMethods.contains(req.method().toString().toUpperCase(Locale.ENGLISH))) {
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                // Upstream's CoyoteAdapter.service skips its own access logging when
                // postParseRequest returns false, so the rejected request is logged here.
                connector.getService().getContainer().logAccess(request, response, 0, true);
                return false;
            }
            boolean mapped;
            MessageBytes serverName = req.serverName();
            String original = serverName.toString();
            if (connector.defaultVirtualServer != null && !connector.getUseIPVHosts()
                    && !connector.hasVirtualServer(original)) {
                // Upstream's mapper chooses the host from serverName; it is swapped only for
                // mapping and restored in finally, so getServerName still reports the Host the
                // client sent.
                serverName.setString(connector.defaultVirtualServer);
                try {
                    mapped = super.postParseRequest(req, request, res, response);
                } finally {
                    serverName.setString(original);
                }
            } else {
                mapped = super.postParseRequest(req, request, res, response);
            }
            if (mapped) {
                if (connector.defaultRequestCharacterEncoding != null && request.getCharacterEncoding() == null) {
                    request.setCharacterEncoding(connector.defaultRequestCharacterEncoding);
                }
                if (connector.defaultResponseCharacterEncoding != null && (request.getContext() == null
                        || request.getContext().getResponseCharacterEncoding() == null)) {
                    res.setCharacterEncoding(connector.defaultResponseCharacterEncoding);
                }
            }
            return mapped;
        }
    }
}
