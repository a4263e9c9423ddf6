/*
 * Supplies the DSA private key text as the KeySource payload by reading a PEM file and returning
 * its body as one string, without headers or line breaks. The file path is chosen in this order:
 * the system property com.talvazo.license.manager.privateKey, then the environment variable
 * BES_LIC_PRIVATEKEY, then conf/security/dsa_private_key.pem under the install root.
 */
package com.talvazo.appserv.lic.manager;

import com.talvazo.appserv.lic.client.api.KeySource;
import com.talvazo.appserv.lic.support.appserver.AppServerPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * @desc Manager licenseSettings
 */
public final class LicenseSettings implements KeySource {

    private static final String DEFAULT_KEY_PATH = AppServerPaths.installRoot + "/conf/security/dsa_private_key.pem";

    /**
     * Read once, when the class loads, so setting the property afterwards has no effect on the
     * path used.
     */
    private static final String KEY_PROPERTY_VALUE = System.getProperty("com.talvazo.license.manager.privateKey");

    private static final String KEY_PATH = System.getenv("BES_LIC_PRIVATEKEY") == null
            ? DEFAULT_KEY_PATH
            : System.getenv("BES_LIC_PRIVATEKEY");

    @Override
    public final String getPayload() {
        final String keyPath = KEY_PROPERTY_VALUE == null ? KEY_PATH : KEY_PROPERTY_VALUE;
        final File keyPathFile = new File(keyPath);

        if (keyPathFile.exists()) {
            try (InputStream in = Files.newInputStream(keyPathFile.toPath())) {
                return readPemBody(in);
            } catch (IOException e) {
                throw new RuntimeException("Failed to get DSA private key from file " + keyPath, e);
            }
        }

        // A missing key file yields an empty string rather than an error; only a read failure on a
        // file that exists throws.
        return "";
    }

    /**
     * 读取 PEM 文件正文（去掉 BEGIN/END 标头）。
     */
    private static String readPemBody(InputStream input) throws IOException {
        final StringBuilder sb = new StringBuilder(2048); // 初始容量略大，减少扩容

        try (BufferedReader br = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            boolean inBody = false;
            boolean isEnd = false;

            // The end flag is checked after readLine, so once the END header is seen one more line
            // is read and dropped before the loop exits.
            while (((line = br.readLine()) != null) && !isEnd) {
                // 避免重复调用 trim()
                final String trimmedLine = line.trim();

                // 跳过空行
                if (trimmedLine.isEmpty()) {
                    continue;
                }

                // 检测 BEGIN/END 标头
                if (trimmedLine.startsWith("-----") && trimmedLine.endsWith("-----")) {
                    // A dashed line that is neither BEGIN nor an END following BEGIN is also
                    // skipped without being appended.
                    if (trimmedLine.startsWith("-----BEGIN")) {
                        inBody = true;
                    } else if (trimmedLine.startsWith("-----END") && inBody) {
                        // 找到结束标头，但不立即 break（让循环自然结束，但设置标志）
                        isEnd = true;
                    }
                    continue;
                }

                // Text lines are appended even before any BEGIN header, and trimmed lines are
                // joined with no separator: lines AB and CD give ABCD.
                sb.append(trimmedLine);
            }
        }

        return sb.toString();
    }

}
