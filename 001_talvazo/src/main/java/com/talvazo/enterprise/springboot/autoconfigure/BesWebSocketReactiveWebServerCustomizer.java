/*
 * Registers Tomcat's WebSocket container initializer on each context the reactive Bes server
 * factory creates, and passes the configured binary and text message buffer sizes to it as context
 * parameters.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.springboot.embedded.BesReactiveWebServerFactory;
import org.apache.tomcat.websocket.server.WsSci;

import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;

public class BesWebSocketReactiveWebServerCustomizer implements WebServerFactoryCustomizer<BesReactiveWebServerFactory>, Ordered {

    private final BesProperties besProperties;

    public BesWebSocketReactiveWebServerCustomizer(BesProperties besProperties) {
        this.besProperties = besProperties;
    }

    @Override
    public void customize(BesReactiveWebServerFactory factory) {
        factory.addContextCustomizers(context -> context.addServletContainerInitializer(new WsSci(), null));

        // Each size is added only when its property is set. When it is null, no parameter is added
        // and the container's default applies. The lambda reads the property again when the
        // context is built.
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
        // Order 0 runs this before customizers with higher order values.
        return 0;
    }
}
