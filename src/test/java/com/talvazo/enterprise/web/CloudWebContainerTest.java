/*
 * Builds a CloudWebContainer from an inline server config through
 * EmbeddedCloudWebContainer.createInstance and inspects the connectors and access-log valve it
 * produced, without starting them. build supplies two thread pools, "plain" and a self-tuning
 * "tuned", and a virtual server rooted in the temporary directory with access-log prefix vs_. The
 * first test checks how io-mode, jk-enabled and security-enabled choose each connector's protocol
 * handler, executor type and names. The second passes invalid rotation values to loadHostAccessLog
 * and checks the defaults used instead.
 */
package com.talvazo.enterprise.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.apache.coyote.ajp.AjpNioProtocol;
import org.apache.coyote.http11.Http11Nio2Protocol;
import org.apache.coyote.http11.Http11NioProtocol;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.provider.ConfigProviderHelper;
import com.talvazo.enterprise.context.ServerContextImpl;
import com.talvazo.enterprise.webtier.core.SelfTuningWorkThreadExecutor;
import com.talvazo.enterprise.webtier.core.WorkThreadExecutor;
import com.talvazo.enterprise.webtier.valves.AccessLogValve;

/** Rules of the container build, without starting a server (nothing is bound). */
class CloudWebContainerTest {

    @TempDir
    Path root;

    private CloudWebContainer build(String listeners, String accessLog) {
        // Listener elements go directly into web-container and the access-log element into
        // http-service; adminport -1 is passed as the admin port.
        DomTemplate server = ConfigProviderHelper.parseServer("<server adminhost=\"127.0.0.1\" adminport=\"-1\" stop=\"S\">"
                + "<thread-pools><thread-pool name=\"plain\"/><thread-pool name=\"tuned\" self-tuning=\"true\"/></thread-pools>"
                + "<web-container>" + listeners + "<http-service>" + accessLog + "</http-service>"
                + "<virtual-server name=\"server\" app-base=\"" + root + "\">"
                + "<property name=\"accessLogPrefix\" value=\"vs_\"/></virtual-server>"
                + "</web-container></server>");
        return (CloudWebContainer) EmbeddedCloudWebContainer.createInstance(new ServerContextImpl(server));
    }

    @Test
    void ioModeAndJkChooseTheProtocolAndThePoolIsNamedAfterPortAndSecurity() {
        // nio has no io-mode, aio asks for AIO, ajp asks for BIO but has jk-enabled, and tls is
        // secure with a keystore path that need not exist.
        CloudWebContainer container = build(
                "<http-listener name=\"nio\" port=\"18081\" thread-pool=\"plain\"/>"
                + "<http-listener name=\"aio\" port=\"18082\" io-mode=\"AIO\" thread-pool=\"tuned\"/>"
                + "<http-listener name=\"ajp\" port=\"18083\" io-mode=\"BIO\" jk-enabled=\"true\" thread-pool=\"plain\"/>"
                + "<http-listener name=\"tls\" port=\"18443\" security-enabled=\"true\" thread-pool=\"plain\">"
                + "<ssl cert-type=\"CER\" keystore-file=\"" + root.resolve("ks.jks") + "\"/></http-listener>", "");

        // With no io-mode the listener gets the NIO handler, and AIO gives NIO2.
        assertTrue(container.connectorMap.get("nio").getProtocolHandler() instanceof Http11NioProtocol);
        assertTrue(container.connectorMap.get("aio").getProtocolHandler() instanceof Http11Nio2Protocol);
        // jk-enabled yields the AJP handler even though io-mode says BIO.
        assertTrue(container.connectorMap.get("ajp").getProtocolHandler() instanceof AjpNioProtocol);

        // The executor of pool "plain" is named after the port, httpWorkerThread-18081, and its
        // thread prefix adds "-".
        WorkThreadExecutor nio = (WorkThreadExecutor) container.connectorMap.get("nio").getProtocolHandler().getExecutor();
        assertEquals("httpWorkerThread-18081", nio.getName());
        assertEquals("httpWorkerThread-18081-", nio.getNamePrefix());
        // The listener on the self-tuning pool gets a SelfTuningWorkThreadExecutor.
        assertTrue(container.connectorMap.get("aio").getProtocolHandler().getExecutor() instanceof SelfTuningWorkThreadExecutor);
        WorkThreadExecutor tls = (WorkThreadExecutor) container.connectorMap.get("tls").getProtocolHandler().getExecutor();
        // On a security-enabled listener the name gains "SSL": httpSSLWorkerThread-18443.
        assertEquals("httpSSLWorkerThread-18443", tls.getName());
        // the first secure listener is every other listener's redirect port
        assertEquals(18443, container.connectorMap.get("nio").getRedirectPort());
        // The secure listener's connector reports the https scheme.
        assertEquals("https", container.connectorMap.get("tls").getScheme());
    }

    @Test
    void accessLogRotationSettingsFallBackOnInvalidValues() {
        // An empty config; only its virtual server is used below.
        CloudWebContainer container = build("", "");
        // Parsed on its own so that loadHostAccessLog receives an access-log element with invalid
        // values: rotation-time-span "12h", max-history-files "0" and rotation-size "many".
        DomTemplate accessLog = ConfigProviderHelper.parseServer("<server><web-container><http-service>"
                + "<access-log format=\"%h %s\" rotation-enabled-by-time=\"true\" rotation-time-span=\"12h\""
                + " max-history-files=\"0\" rotation-enabled-by-size=\"true\" rotation-size=\"many\"/>"
                + "</http-service></web-container></server>")
                .getElement("web-container").getElement("http-service").getElement("access-log");
        // The virtual server that carries the accessLogPrefix property vs_.
        DomTemplate vs = container.context.getConfigBean().getElement("web-container").getElement("virtual-server");

        AccessLogValve valve = (AccessLogValve) container.loadHostAccessLog(accessLog, vs);

        assertTrue(valve.isRotatable());
        assertTrue(valve.isRotatableBySize());
        // "many" is not a number, so the size falls back to 10485760 bytes, i.e. 10 × 1024 × 1024.
        assertEquals(10485760, valve.getRotationSize());
        // A maximum of 0 history files falls back to 10.
        assertEquals(10, valve.getMaxHistoryFiles());
        assertEquals("%h %s", valve.getPattern());
        // The prefix comes from the virtual server's accessLogPrefix property, not from the
        // access-log element.
        assertEquals("vs_", valve.getPrefix());
    }
}
