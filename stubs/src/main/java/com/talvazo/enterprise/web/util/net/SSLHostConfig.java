// Stands in for the fork's SSL host config: org.apache.tomcat.util.net.SSLHostConfig plus the certificate
// shortcuts upstream moved to SSLHostConfigCertificate. They fill one default certificate of this host
// config (its first, created on first use). A truststore with no entries is left out while clients are not verified.
package com.talvazo.enterprise.web.util.net;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import org.apache.tomcat.util.net.SSLHostConfigCertificate;

public class SSLHostConfig extends org.apache.tomcat.util.net.SSLHostConfig {

    private static final long serialVersionUID = 1L;

    private SSLHostConfigCertificate defaultCertificate;

    private SSLHostConfigCertificate defaultCertificate() {
        if (defaultCertificate == null) {
            defaultCertificate = getCertificates(true).iterator().next();
        }
        return defaultCertificate;
    }

    public void setCertificateKeystoreFile(String file) {
        defaultCertificate().setCertificateKeystoreFile(file);
    }

    public void setCertificateKeystoreType(String type) {
        defaultCertificate().setCertificateKeystoreType(type);
    }

    public void setCertificateKeystorePassword(String password) {
        defaultCertificate().setCertificateKeystorePassword(password);
    }

    public void setCertificateKeyAlias(String alias) {
        defaultCertificate().setCertificateKeyAlias(alias);
    }

    public void setCertificateKeyPassword(String password) {
        defaultCertificate().setCertificateKeyPassword(password);
    }

    public void setCertificateFile(String file) {
        defaultCertificate().setCertificateFile(file);
    }

    public void setCertificateKeyFile(String file) {
        defaultCertificate().setCertificateKeyFile(file);
    }

    public void setCertificateChainFile(String file) {
        defaultCertificate().setCertificateChainFile(file);
    }

    /**
     * The truststore, or none while it has no entries and clients are not verified: the JDK's PKIX trust manager
     * refuses a truststore without trust anchors, such as the one the instance layout ships.
     */
    @Override
    public KeyStore getTruststore() throws IOException {
        KeyStore store = super.getTruststore();
        try {
            return store != null && store.size() == 0 && getCertificateVerification() == CertificateVerification.NONE
                ? null : store;
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
    }
}
