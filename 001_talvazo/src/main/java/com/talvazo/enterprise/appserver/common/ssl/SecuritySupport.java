/*
 * Keeps the store locations and passwords given at construction. init must run first: before it,
 * getKeystore returns null and getKeyManagers fails on the missing store. getKeyManagers copies
 * one entry into a fresh in-memory PKCS12 store and builds key managers over that copy.
 * getTrustManagers builds trust managers over the loaded trust store.
 */
package com.talvazo.enterprise.appserver.common.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The key store and trust store of an SSL configuration, and the key and trust managers made from
 * them.
 */
public class SecuritySupport {

    private final String keyStoreType;
    private final String keyStoreFile;
    /**
     * The caller's array is kept, not copied, and serves as both the store password and the
     * password of the key entry.
     */
    private final char[] keyStorePass;
    private final String trustStoreType;
    private final String trustStoreFile;
    private final char[] trustStorePass;

    private KeyStore keystore;
    private KeyStore truststore;

    public SecuritySupport(String keyStoreType, String keyStoreFile, char[] keyStorePass,
            String trustStoreType, String trustStoreFile, char[] trustStorePass) {
        this.keyStoreType = keyStoreType;
        this.keyStoreFile = keyStoreFile;
        this.keyStorePass = keyStorePass;
        this.trustStoreType = trustStoreType;
        this.trustStoreFile = trustStoreFile;
        this.trustStorePass = trustStorePass;
    }

    /**
     * Loads both stores; a store type left out is the JVM's default type.
     */
    public void init() throws GeneralSecurityException {
        // The key store loads first; if it fails, the trust store is not loaded and keeps its
        // earlier value.
        keystore = load(keyStoreType, keyStoreFile, keyStorePass);
        truststore = load(trustStoreType, trustStoreFile, trustStorePass);
    }

    private static KeyStore load(String type, String file, char[] pass) throws GeneralSecurityException {
        KeyStore store = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
        // I/O errors, including a wrong password that load reports as IOException, are rethrown as
        // GeneralSecurityException carrying the file name.
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, pass);
        } catch (IOException e) {
            throw new GeneralSecurityException("Failed to load " + file, e);
        }
        return store;
    }

    public KeyStore getKeystore() {
        return keystore;
    }

    /**
     * Key managers that present only the key under the alias (its password is the key store's).
     */
    public KeyManager[] getKeyManagers(String alias) throws GeneralSecurityException {
        KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(keyStorePass);
        // The single-entry store leaves the key manager no other alias to pick, so only this key
        // is presented.
        KeyStore single = KeyStore.getInstance("PKCS12");
        try {
            // load(null, null) initializes an empty store; setEntry on a store that was never
            // loaded would throw KeyStoreException.
            single.load(null, null);
        } catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
        // The same store password protects both the read and the write of the entry, so the key's
        // own password must equal it.
        single.setEntry(alias, keystore.getEntry(alias, protection), protection);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // This password must match the protection used in setEntry, or the factory cannot recover
        // the key.
        factory.init(single, keyStorePass);
        return factory.getKeyManagers();
    }

    public TrustManager[] getTrustManagers() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null trust store, as before init, makes the factory fall back to the JVM's default
        // trust material.
        factory.init(truststore);
        return factory.getTrustManagers();
    }
}
