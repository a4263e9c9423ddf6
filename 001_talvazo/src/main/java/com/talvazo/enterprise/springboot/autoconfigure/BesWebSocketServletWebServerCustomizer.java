/*
 * Servlet counterpart of the reactive customizer: registers Tomcat's WebSocket initializer on each
 * context the Bes server factory builds, and sets binary and text message buffer sizes as context
 * parameters when they are configured. BesWebSocketServletAutoConfiguration creates it with the
 * bound BesProperties.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.springboot.embedded.ConfigurableBesWebServerFactory;
import org.apache.tomcat.websocket.server.WsSci;

import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;

public class BesWebSocketServletWebServerCustomizer
        implements WebServerFactoryCustomizer<ConfigurableBesWebServerFactory>, Ordered {

    private final BesProperties besProperties;

    public BesWebSocketServletWebServerCustomizer(BesProperties besProperties) {
        this.besProperties = besProperties;
    }

    @Override
    public void customize(ConfigurableBesWebServerFactory factory) {
        factory.addContextCustomizers(context -> context.addServletContainerInitializer(new WsSci(), null));
        // A null property leaves the parameter unset, so the container's default buffer size is
        // used.
        if (besProperties.getBes().getWebSocket().getMaxBinaryMessageBufferSize() != null) {
            factory.addContextCustomizers(context -> context.addParameter("org.apache.tomcat.websocket.binaryBufferSize",
                    String.valueOf(besProperties.getBes().getWebSocket().getMaxBinaryMessageBufferSize())));
        }
        if (besProperties.getBes().getWebSocket().getMaxTextMessageBufferSize() != null) {
            factory.addContextCustomizers(context -> context.addParameter("org.apache.tomcat.websocket.textBufferSize",
                    String.valueOf(besProperties.getBes().getWebSocket().getMaxTextMessageBufferSize())));
        }
    }

    @Override
    public int getOrder() {
        // One step above lowest precedence, so this runs after nearly every other customizer but
        // before those left at the default order.
        return Ordered.LOWEST_PRECEDENCE - 1;
    }
}
