/*
 * Keeps one license per cache directory in the file ".bes.lic.cache", written by save as encoded,
 * AES-encrypted, re-encoded JSON and read back by find through load. The file's last-modified time
 * plus the lifetime from parseExpireTime sets how long it stays usable; touch refreshes that time,
 * and load deletes the file once it is older. A loaded license is returned only when it is bound
 * to this client identity and, in find, matches the request's product name, group, namespace and
 * one of its versions. Read and write errors are logged and become a missing license rather than
 * an exception.
 */
package com.talvazo.appserv.lic.client.handler.cache;

import com.talvazo.appserv.lic.client.crypto.CodecProvider;
import com.talvazo.appserv.lic.client.crypto.JsonCodec;
import com.talvazo.appserv.lic.client.crypto.KeyCipher;
import com.talvazo.appserv.lic.client.crypto.StringUtils2;
import com.talvazo.appserv.lic.client.handler.bean.License;
import com.talvazo.appserv.lic.client.request.RequestSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LicenseCache {

    private static final Logger LOGGER = Logger.getLogger(LicenseCache.class.getName());

    /**
     * Read once when the class loads; the default "3" means three months.
     */
    private static final String cacheExpireTimeText = System.getProperty("com.talvazo.appserv.lic.manager.cacheExpireTime", "3");
    /**
     * 3 × 2,592,000,000 = 7,776,000,000 ms, used whenever the property cannot be parsed.
     */
    private static final long DEFAULT_EXPIRE_MILLIS = 3L * DurationUnit.MONTH.millis;
    private final String cacheDir;
    private final String clientIdentify;

    private static final byte[] secretKey = CodecProvider.getCipherProvider().decode("7WkT8ukRj7gSoaVvC7bykJ==");

    public LicenseCache(String cacheDir, String clientIdentify) {
        this.cacheDir = cacheDir;
        this.clientIdentify = clientIdentify;
    }

    /**
     * Only updates an existing file; resetting its timestamp restarts the lifetime that load
     * counts.
     */
    public final void touch() {
        final File cacheFile = new File(this.cacheDir, ".bes.lic.cache");
        if (cacheFile.exists()) {
            cacheFile.setLastModified(System.currentTimeMillis());
        }
    }

    public final void save(final License license) {
        final String licenseJson = JsonCodec.toJson2(license);
        final File cacheFile = new File(this.cacheDir, ".bes.lic.cache");
        try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
            // The encoded JSON is encrypted with AES and encoded once more before it is written.
            final byte[] dbytes = CodecProvider.getKeyCodec()
                .encode(licenseJson.getBytes(StandardCharsets.UTF_8));
            final Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // Mode 1 is Cipher.ENCRYPT_MODE.
            aes.init(1, new SecretKeySpec(LicenseCache.secretKey, "AES"));
            fos.write(CodecProvider.getKeyCodec().encode(aes.doFinal(dbytes)));
        }
        catch (Exception e) {
            LOGGER.warning("Save local license error: " + e.getMessage());
        }
    }

    private License load() {
        final File cacheFile = new File(this.cacheDir, ".bes.lic.cache");
        if (!cacheFile.exists()) {
            return null;
        }
        // Example: with the default three months, a file last modified at time T is usable until T
        // + 7,776,000,000 ms.
        final long expireTime = cacheFile.lastModified() + this.parseExpireTime();
        if (System.currentTimeMillis() > expireTime) {
            cacheFile.delete();
            return null;
        }
        try (final FileInputStream fis = new FileInputStream(cacheFile)) {
            // The buffer is sized from available(), so the loop fills only as many bytes as the
            // stream reported at open.
            final byte[] bytes = new byte[fis.available()];
            int offset = 0;
            while (offset < bytes.length) {
                final int read = fis.read(bytes, offset, bytes.length - offset);
                if (read == -1) {
                    break;
                }
                offset += read;
            }
            // The stored bytes go through KeyCipher.encryptAes with the same key before being
            // parsed as JSON.
            final byte[] rbytes = KeyCipher.encryptAes(bytes, LicenseCache.secretKey);
            final License license = JsonCodec.fromJson2(new String(rbytes, StandardCharsets.UTF_8), License.class);
            // A cached license is only valid for the client it was bound to.
            if (!StringUtils2.isEmpty(this.clientIdentify) && this.clientIdentify.equals(license.getBindingClientIdentify())) {
                return license;
            }
            // Also reached when StringUtils2.isEmpty reports the client identity empty, so such a
            // cache never yields a license.
            return null;
        }
        catch (Exception e) {
            LOGGER.warning("Load local license error: " + e.getMessage());
        }
        return null;
    }

    public final License find(final RequestSource request) {
        final License license = this.load();
        // The version is checked by membership in the request's version collection; the other
        // three fields must be equal.
        if (license != null && request.getProductName().equals(license.getProductName()) && request.getGroup().equals(license.getGroup()) && request.getNamespace().equals(license.getNamespace()) && request.getProductVersions().contains(license.getProductVersion())) {
            return license;
        }
        return null;
    }

    /**
     * Parses the configured cache lifetime, a number followed by a unit symbol; a bare number means months.
     */
    public final long parseExpireTime() {
        try {
            String expression = cacheExpireTimeText;
            if (expression == null || expression.trim().isEmpty()) {
                throw new IllegalArgumentException("Expression cannot be null or empty");
            }

            String trimmed = expression.trim();

            // Example: "3" becomes "3M", three months, while "12h" gives 12 × 3,600,000 =
            // 43,200,000 ms.
            if (trimmed.matches("\\d+")) {
                trimmed += DurationUnit.MONTH.symbol;
            }

            char unit = trimmed.charAt(trimmed.length() - 1);
            // Trimming lets "3 d" parse; a lone symbol such as "h" leaves no number and falls back
            // to the default.
            String numberPart = trimmed.substring(0, trimmed.length() - 1).trim();

            if (numberPart.isEmpty()) {
                throw new IllegalArgumentException("Missing numeric value in: " + expression);
            }
            long value = parseLongValue(numberPart);
            long result = value * DurationUnit.fromSymbol(unit).millis;

            // A negative number such as "-5d" passes parseLong and is rejected here, giving the
            // default.
            if (result < 0) {
                throw new IllegalArgumentException("Duration cannot be negative: " + result + "ms");
            }

            return result;
        }
        catch (Exception e) {
            LOGGER.warning(String.format("Failed to parse expression %s, using default value (3 months). Error: %s", LicenseCache.cacheExpireTimeText, e.getMessage()));
            return DEFAULT_EXPIRE_MILLIS;
        }
    }

    /**
     * Rewraps NumberFormatException so the message names the text that failed.
     */
    private static long parseLongValue(String value) {
        try {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid number format: " + value, e);
        }
    }
}
