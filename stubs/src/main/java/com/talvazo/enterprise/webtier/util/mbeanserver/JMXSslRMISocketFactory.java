// Stands in for the forked web tier's JMXSslRMISocketFactory: the SSL server sockets of the JMX connector's RMI
// registry and connections, bound to one address, presenting one key alias, with the TLS versions, the cipher
// suites (an OpenSSL-style expression, as the ssl element gives it) and the client authentication configured.
package com.talvazo.enterprise.webtier.util.mbeanserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import org.apache.tomcat.util.net.openssl.ciphers.OpenSSLCipherConfigurationParser;

import com.talvazo.enterprise.appserver.common.ssl.SecuritySupport;

public class JMXSslRMISocketFactory implements RMIServerSocketFactory {

    private final String alias;
    private final String[] protocols;
    private final String[] ciphers;
    private final String clientAuth;
    private final InetAddress address;
    private SecuritySupport securitySupport;

    public JMXSslRMISocketFactory(String alias, boolean ssl3Enabled, boolean tlsEnabled, boolean tls11Enabled,
            boolean tls12Enabled, boolean tls13Enabled, String clientAuth, String ciphers, InetAddress address,
            SecuritySupport securitySupport) {
        this.alias = alias;
        List<String> enabled = new ArrayList<>();
        String[] names = {"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};
        boolean[] flags = {ssl3Enabled, tlsEnabled, tls11Enabled, tls12Enabled, tls13Enabled};
        for (int i = 0; i < names.length; i++) {
            if (flags[i]) {
                enabled.add(names[i]);
            }
        }
        this.protocols = enabled.toArray(new String[0]);
        this.ciphers = OpenSSLCipherConfigurationParser.parseExpression(ciphers).toArray(new String[0]);
        this.clientAuth = clientAuth;
        this.address = address;
        this.securitySupport = securitySupport;
    }

    public String getEnabledProtocolsAsString() {
        return String.join(",", protocols);
    }

    public String getCiphersAsString() {
        return String.join(",", ciphers);
    }

    public void setSecuritySupport(SecuritySupport securitySupport) {
        this.securitySupport = securitySupport;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(securitySupport.getKeyManagers(alias), securitySupport.getTrustManagers(), null);
            SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 0, address);
            socket.setEnabledProtocols(protocols);
            List<String> supported = Arrays.asList(socket.getSupportedCipherSuites());
            socket.setEnabledCipherSuites(Arrays.stream(ciphers).filter(supported::contains).toArray(String[]::new));
            if ("true".equalsIgnoreCase(clientAuth) || "required".equalsIgnoreCase(clientAuth)) {
                socket.setNeedClientAuth(true);
            } else if ("want".equalsIgnoreCase(clientAuth) || "optional".equalsIgnoreCase(clientAuth)) {
                socket.setWantClientAuth(true);
            }
            return socket;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
