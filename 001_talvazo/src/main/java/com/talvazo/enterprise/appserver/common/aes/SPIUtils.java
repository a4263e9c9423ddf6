package com.talvazo.enterprise.appserver.common.aes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Reads provider class names from META-INF/services files without loading the classes.
 */
public class SPIUtils {

    /**
     * Class names listed in every META-INF/services/serviceName the loader sees, in order, without
     * duplicates or '#' comments. An unreadable file is skipped.
     */
    public static List<String> findAllServiceProviders(String serviceName, ClassLoader classLoader) {
        List<String> names = new ArrayList<>();
        ClassLoader loader = classLoader != null ? classLoader : ClassLoader.getSystemClassLoader();
        try {
            Enumeration<URL> urls = loader.getResources("META-INF/services/" + serviceName);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        int comment = line.indexOf('#');
                        String name = (comment >= 0 ? line.substring(0, comment) : line).trim();
                        if (!name.isEmpty() && !names.contains(name)) {
                            names.add(name);
                        }
                    }
                } catch (IOException ignore) {
                    // skip this file
                }
            }
        } catch (IOException ignore) {
            // no providers
        }
        return names;
    }
}
