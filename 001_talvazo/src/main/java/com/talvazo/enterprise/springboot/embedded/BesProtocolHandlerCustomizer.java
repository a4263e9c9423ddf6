/*
 * Callback that adjusts a protocol handler of type T; usable as a lambda.
 */
package com.talvazo.enterprise.springboot.embedded;

import org.apache.coyote.ProtocolHandler;

@FunctionalInterface
public interface BesProtocolHandlerCustomizer <T extends ProtocolHandler>{

    void customize(T protocolHandler);
}
