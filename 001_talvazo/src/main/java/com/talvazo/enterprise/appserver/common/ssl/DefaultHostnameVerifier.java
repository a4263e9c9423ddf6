package com.talvazo.enterprise.appserver.common.ssl;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * The JVM-wide host name verifier that http-service names by default. It accepts a connection only when a subject
 * alternative name of the server certificate names the host: a DNS name (a leading "*." stands for one label) or an
 * IP address.
 */
public class DefaultHostnameVerifier implements HostnameVerifier {

    private static final int DNS_NAME = 2;

    private static final int IP_ADDRESS = 7;

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            Certificate[] peer = session.getPeerCertificates();
            if (peer.length == 0 || !(peer[0] instanceof X509Certificate)) {
                return false;
            }
            Collection<List<?>> names = ((X509Certificate) peer[0]).getSubjectAlternativeNames();
            if (names == null) {
                return false;
            }
            String host = hostname.toLowerCase(Locale.ROOT);
            for (List<?> name : names) {
                int type = (Integer) name.get(0);
                String value = String.valueOf(name.get(1)).toLowerCase(Locale.ROOT);
                if ((type == IP_ADDRESS || type == DNS_NAME) && value.equals(host)) {
                    return true;
                }
                if (type == DNS_NAME && value.startsWith("*.") && host.endsWith(value.substring(1))
                    && host.indexOf('.') == host.length() - value.length() + 1) {
                    return true;
                }
            }
            return false;
        } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
            return false;
        }
    }
}
