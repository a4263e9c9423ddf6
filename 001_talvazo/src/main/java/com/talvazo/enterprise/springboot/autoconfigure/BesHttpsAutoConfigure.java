/*
 * Registers a customizer that applies the HTTPS properties to the BES servlet web server factory,
 * but only when server.bes.https.enabled is "true". Before the bean method builds the customizer,
 * it overwrites the HTTPS HTTP/2 flag with the general BES HTTP/2 flag, so both bound property
 * beans must already be injected.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.springboot.embedded.BesServletWebServerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@AutoConfigureAfter(BesServletWebServerFactoryConfiguration.class)
@EnableConfigurationProperties({BesHttpsProperties.class, BesProperties.class})
@ConditionalOnProperty(name = {"server.bes.https.enabled"},havingValue = "true")
public class BesHttpsAutoConfigure {

    @Autowired
    private BesHttpsProperties besHttpsProperties;

    @Autowired
    private BesProperties besProperties;

    /**
     * Copies the HTTP/2 setting into the HTTPS properties and creates the HTTPS customizer.
     */
    @Bean
    public WebServerFactoryCustomizer<BesServletWebServerFactory> besHttpsWebServerFactoryCustomizer(){
        // This changes the shared HTTPS properties bean: if the BES HTTP/2 flag is true, the HTTPS
        // HTTP/2 flag becomes true, whatever value it was bound to.
        besHttpsProperties.getHttp2().setEnabled(besProperties.getHttp2().isEnabled());
        return new BesHttpsWebServerFactoryCustomizer(besHttpsProperties);
    }
}
