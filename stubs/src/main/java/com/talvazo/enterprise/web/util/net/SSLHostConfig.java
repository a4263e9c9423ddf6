// Stands in for the fork's SSL host config: org.apache.tomcat.util.net.SSLHostConfig plus the certificate
// shortcuts upstream moved to SSLHostConfigCertificate. They fill one default certificate of this host
// config (its first, created on first use).
package com.talvazo.enterprise.web.util.net;

import org.apache.tomcat.util.net.SSLHostConfigCertificate;

public class SSLHostConfig extends org.apache.tomcat.util.net.SSLHostConfig {

    private static final long serialVersionUID = 1L;

    private SSLHostConfigCertificate defaultCertificate;

    private SSLHostConfigCertificate defaultCertificate() {
        if (defaultCertificate == null) {
            // getCertificates(true) makes Tomcat add a default certificate when none exists, so
            // next() finds one; the first found stays cached even if more are added later.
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
}
