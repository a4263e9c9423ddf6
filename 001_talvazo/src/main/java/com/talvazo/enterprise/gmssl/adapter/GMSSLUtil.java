package com.talvazo.enterprise.gmssl.adapter;

import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.appserver.common.util.SystemPropertyConstants;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.file.ConfigFileLoader;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.net.jsse.JSSEUtil;
import org.apache.tomcat.util.net.jsse.PEMFile;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * SSL utility of a GM-SSL listener. All of its certificates go to one key manager, so that the
 * handshake finds the signing and the encryption key; cipher names are GM-TLS suite names
 * (ECC_SM4_CBC_SM3, ...), taken as listed.
 */
public class GMSSLUtil extends JSSEUtil {

    private static final Log log = LogFactory.getLog(GMSSLUtil.class);

    private final boolean constructed;

    public GMSSLUtil(SSLHostConfigCertificate certificate) {
        super(certificate);
        constructed = true;
    }

    /**
     * None while the base class matches the OpenSSL-style cipher list, which knows no GM-TLS suite
     * and would refuse the listener; {@link #getEnabledCiphers()} matches the listed names instead.
     */
    @Override
    protected Set<String> getImplementedCiphers() {
        return constructed ? super.getImplementedCiphers() : Collections.emptySet();
    }

    /**
     * The listed suites the provider implements, in the listed order; names after '!', '-' or '+'
     * exclude or reorder and are not suites. Without such a name, what the OpenSSL-style list gives.
     */
    @Override
    public String[] getEnabledCiphers() {
        Set<String> implemented = getImplementedCiphers();
        List<String> ciphers = new ArrayList<>();
        String configured = sslHostConfig.getCiphers();
        for (String name : configured == null ? new String[0] : configured.split("[:,]")) {
            name = name.trim();
            if (implemented.contains(name) && !ciphers.contains(name)) {
                ciphers.add(name);
            }
        }
        return ciphers.isEmpty() ? super.getEnabledCiphers() : ciphers.toArray(new String[0]);
    }

    /**
     * One key store holding the key of every certificate the settings name; the n-th part of each
     * joined setting belongs to the n-th certificate.
     */
    @Override
    public KeyManager[] getKeyManagers() throws Exception {
        List<String> keystoreFiles = parts(certificate.getCertificateKeystoreFile());
        List<String> certificateFiles = parts(certificate.getCertificateFile());
        boolean keystores = certificateFiles.isEmpty();
        int count = keystores ? keystoreFiles.size() : certificateFiles.size();
        List<String> types = parts(certificate.getCertificateKeystoreType());
        List<String> passwords = parts(certificate.getCertificateKeystorePassword());
        List<String> aliases = parts(certificate.getCertificateKeyAlias());
        List<String> keyPasswords = parts(certificate.getCertificateKeyPassword());
        List<String> keyFiles = parts(certificate.getCertificateKeyFile());
        List<String> chainFiles = parts(certificate.getCertificateChainFile());
        char[] storePassword = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        for (int i = 0; i < count; i++) {
            String keyPassword = part(keyPasswords, i, part(passwords, i, null));
            Key key;
            Certificate[] chain;
            String alias = part(aliases, i, null);
            if (keystores) {
                String file = keystoreFiles.get(i);
                KeyStore source = load(part(types, i, "JKS"), certificate.getCertificateKeystoreProvider(),
                        file, part(passwords, i, null));
                if (alias == null) {
                    alias = Collections.list(source.aliases()).stream().filter(a -> isKeyEntry(source, a))
                            .findFirst().orElseThrow(() -> new IllegalArgumentException("No key in keystore " + file));
                }
                key = source.getKey(alias, keyPassword == null ? null : keyPassword.toCharArray());
                chain = source.getCertificateChain(alias);
            } else {
                PEMFile pem = new PEMFile(certificateFiles.get(i), keyPassword, part(keyFiles, i, null),
                        part(chainFiles, i, null));
                key = pem.getPrivateKey();
                chain = pem.getCertificates().toArray(new Certificate[0]);
            }
            if (key == null) {
                throw new IllegalArgumentException("No key " + alias + " for certificate " + (i + 1));
            }
            String entry = (alias != null && !keyStore.containsAlias(alias)) ? alias : "gmssl-" + (i + 1);
            keyStore.setKeyEntry(entry, key, storePassword, chain);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(sslHostConfig.getKeyManagerAlgorithm());
        factory.init(keyStore, storePassword);
        return factory.getKeyManagers();
    }

    private static boolean isKeyEntry(KeyStore store, String alias) {
        try {
            return store.isKeyEntry(alias);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The provider when it is installed; else, with a warning, none (the first that has the type).
     */
    static String installed(String provider, String what) {
        if (StringUtils.isNotBlank(provider) && Security.getProvider(provider) == null) {
            log.warn("Provider " + provider + " of " + what + " is not installed; the first provider of its type reads it");
            return null;
        }
        return StringUtils.isBlank(provider) ? null : provider;
    }

    private static KeyStore load(String type, String provider, String file, String password) throws Exception {
        KeyStore store = (provider == null) ? KeyStore.getInstance(type) : KeyStore.getInstance(type, provider);
        try (InputStream in = ConfigFileLoader.getSource().getResource(file).getInputStream()) {
            store.load(in, password == null ? null : password.toCharArray());
        }
        return store;
    }

    private static List<String> parts(String joined) {
        if (StringUtils.isBlank(joined)) {
            return Collections.emptyList();
        }
        return Arrays.asList(joined.split(SystemPropertyConstants.GMSSL_SEPARATOR, -1));
    }

    private static String part(List<String> parts, int index, String otherwise) {
        if (index < parts.size() && !parts.get(index).isEmpty()) {
            return parts.get(index);
        }
        return parts.size() == 1 && !parts.get(0).isEmpty() ? parts.get(0) : otherwise;
    }
}
