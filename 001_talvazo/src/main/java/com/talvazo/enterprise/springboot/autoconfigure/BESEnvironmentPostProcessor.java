/*
 * Copies key=value pairs from the server.bes.system.properties setting into JVM system properties,
 * unless that key was itself supplied as a system property. Entries are separated by | or , with
 * the whitespace around each separator trimmed. A system property that is already set is never
 * overwritten.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;

public class BESEnvironmentPostProcessor implements EnvironmentPostProcessor {

	private static final String BES_SYSTEM_PROPERTY_KEY = "server.bes.system.properties";

	private static final String SYSTEM_PROPERTIES_SOURCE_NAME = "systemProperties";

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment env, SpringApplication application) {
		PropertySource<?> systemProperties = env.getPropertySources().get(SYSTEM_PROPERTIES_SOURCE_NAME);
		// When the setting itself arrives as a system property, its pairs are not expanded.
		if (systemProperties != null && systemProperties.containsProperty(BES_SYSTEM_PROPERTY_KEY)) {
			return;
		}

		String besProperties = env.getProperty(BES_SYSTEM_PROPERTY_KEY);
		if ((besProperties == null) || (besProperties.trim().length() <= 0)) {
			return;
		}

		processSystemProperties(besProperties);
	}

	private void processSystemProperties(String value) {
		// For example, "a=1 | b = 2" splits into "a=1" and "b = 2". Whitespace around '=' is not
		// trimmed, so the second entry sets key "b " to " 2".
		String[] values = value.split("\\s*[|,]\\s*");
		for (String val : values) {
			// Only the first '=' splits: "k=x=y" sets k to "x=y". An entry with no '=' is ignored.
			String[] kv = val.split("=", 2);
			// A property that is already set, for example one passed on the command line, keeps
			// its value.
			if ((kv.length >= 2) && (System.getProperty(kv[0]) == null)) {
				System.setProperty(kv[0], kv[1]);
			}
		}
	}
}
