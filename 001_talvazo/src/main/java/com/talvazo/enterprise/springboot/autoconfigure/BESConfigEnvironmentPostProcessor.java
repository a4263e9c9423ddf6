/*
 * Loads bes.properties from the classpath, when present, into the Spring environment as a property
 * source named "bes" that has the lowest precedence.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class BESConfigEnvironmentPostProcessor implements EnvironmentPostProcessor {

	private static final Log logger = LogFactory.getLog(BESConfigEnvironmentPostProcessor.class);

	private static final String PROPERTIES_FILE = "bes.properties";

	@Override
	public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
		Resource resource = new ClassPathResource(PROPERTIES_FILE);
		// A missing file is not an error, and the environment is left unchanged.
		if (!resource.exists()) {
			return;
		}

		try {
			Properties properties = PropertiesLoaderUtils.loadProperties(resource);
			// addLast places these values behind every source already registered, so any of those
			// sources that defines the same key wins over this file.
			environment.getPropertySources().addLast(new PropertiesPropertySource("bes", properties));
		}
		catch (Exception e) {
			// A file that exists but cannot be read or parsed is only logged, and startup
			// continues without it.
			if (logger.isWarnEnabled()) {
				logger.warn(String.format("Failed to load %s", PROPERTIES_FILE), e);
			}
		}
	}
}
