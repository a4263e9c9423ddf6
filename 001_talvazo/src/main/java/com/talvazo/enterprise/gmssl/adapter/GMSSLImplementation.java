package com.talvazo.enterprise.gmssl.adapter;

import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.net.SSLUtil;
import org.apache.tomcat.util.net.jsse.JSSEImplementation;

/**
 * SSL implementation of the GM-SSL listeners (national-algorithm TLS, protocol GMTLS). The TLS work is
 * done by the JSSE providers that {@link GmtlsProviderLoader} installs; the listener's certificates
 * (a signing and an encryption certificate, their settings joined with
 * {@code SystemPropertyConstants.GMSSL_SEPARATOR}) are read by {@link GMSSLUtil}.
 */
public class GMSSLImplementation extends JSSEImplementation {

    static {
        GmtlsProviderLoader.initBesProvider();
        GmtlsProviderLoader.initExternalProvider();
    }

    @Override
    public SSLUtil getSSLUtil(SSLHostConfigCertificate certificate) {
        SSLHostConfig config = certificate.getSSLHostConfig();
        certificate.setCertificateKeystoreProvider(
                GMSSLUtil.installed(certificate.getCertificateKeystoreProvider(), "the keystore"));
        config.setTruststoreProvider(GMSSLUtil.installed(config.getTruststoreProvider(), "the truststore"));
        return new GMSSLUtil(certificate);
    }
}
