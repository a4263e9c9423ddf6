/*
 * Applies a BesProperties configuration to a BesServletWebServerFactory when Spring Boot runs its
 * web server factory customizers. customize casts the factory, copies the plain values (port,
 * address, context path, session, SSL, HTTP/2, shutdown and others) straight onto it, and then
 * queues connector and context customizer lambdas that take effect only when the factory later
 * builds its connectors and contexts. Connector settings travel as strings through
 * Connector.setProperty, using "socket."-prefixed names for socket options. The GM SSL branch sets
 * TLS properties from BesProperties.Bes.Gmssl, passing stored passwords through
 * PasswordUtil.decrypt. All fields are final and set once by a constructor, so customize reads no
 * state that it changes itself.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.appserver.common.util.PasswordUtil;
import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.appserver.common.util.SystemPropertyConstants;
import com.talvazo.enterprise.springboot.embedded.BesCookieSameSiteSupplier;
import com.talvazo.enterprise.springboot.embedded.BesServletWebServerFactory;
import org.apache.coyote.ProtocolHandler;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.apache.tomcat.util.IntrospectionUtils;
import org.apache.catalina.connector.Connector;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.web.server.MimeMappings;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.WebListenerRegistrar;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.core.Ordered;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Bes servlet web server factory customizer
 */
public class BesServletWebServerFactoryCustomizer implements WebServerFactoryCustomizer<ConfigurableServletWebServerFactory>, Ordered {

	/**
	 * Source of every value that customize copies or queues; it is read again inside some deferred
	 * lambdas.
	 */
	private final BesProperties besProperties;
	
	/**
	 * Applied to the factory only when it is non-null and non-empty.
	 */
	private final  List<BesCookieSameSiteSupplier> besCookieSameSiteSuppliers;
	
	/**
	 * Each registrar is handed the factory, in list order; null means none.
	 */
	private final List<WebListenerRegistrar> webListenerRegistrars;
	
	/**
	 * Typed as Object so this class can load without SslBundles on the classpath; it is handed to
	 * setSslBundles by reflection.
	 */
	private final Object sslBundles;

	/**
	 * Leaves registrars, cookie suppliers and SSL bundles null, and customize skips each of them
	 * when null.
	 */
	public BesServletWebServerFactoryCustomizer(BesProperties besProperties) {
		this(besProperties, null);
	}
	
	public BesServletWebServerFactoryCustomizer(BesProperties besProperties, List<WebListenerRegistrar> webListenerRegistrars) {
		this(besProperties, webListenerRegistrars, null, null);
	}
	
	/**
	 * Package-private full constructor; any argument except besProperties may be null.
	 */
	BesServletWebServerFactoryCustomizer(BesProperties besProperties, List<WebListenerRegistrar> webListenerRegistrars,
			List<BesCookieSameSiteSupplier> besCookieSameSiteSuppliers , Object sslBundles) {
		this.besProperties = besProperties;
		this.webListenerRegistrars = webListenerRegistrars;
		this.besCookieSameSiteSuppliers = besCookieSameSiteSuppliers;
		this.sslBundles = sslBundles;
	}

	@Override
	public int getOrder() {
		// Runs after every customizer with a lower order, so values set here override earlier ones
		// on the same factory; BesHttpsWebServerFactoryCustomizer runs after it, so server.bes.https wins.
		return Ordered.LOWEST_PRECEDENCE - 1;
	}

	@Override
	public void customize(ConfigurableServletWebServerFactory factory) {
		// Any factory that is not a BesServletWebServerFactory fails here with ClassCastException.
		BesServletWebServerFactory besFactory = (BesServletWebServerFactory) factory;
		// With alwaysApplyingWhenNonNull, a mapping whose source returns null is skipped, so unset
		// properties keep the factory's own defaults.
		var map = PropertyMapper.get().alwaysApplyingWhenNonNull();
		map.from(besProperties::getPort).to(besFactory::setPort);
		map.from(besProperties::getAddress).to(besFactory::setAddress);
		map.from(besProperties.getServlet()::getContextPath).to(besFactory::setContextPath);
		map.from(besProperties.getServlet()::getApplicationDisplayName).to(besFactory::setDisplayName);
		map.from(besProperties.getServlet()::isRegisterDefaultServlet).to(besFactory::setRegisterDefaultServlet);
		map.from(besProperties.getServlet()::getSession).to(besFactory::setBesSession);
		map.from(besProperties::getSsl).to(besFactory::setSsl);
		map.from(besProperties.getServlet()::getJsp).to(besFactory::setJsp);
		map.from(besProperties::getHttp2).to(besFactory::setHttp2);
		map.from(besProperties::getServerHeader).to(besFactory::setServerHeader);
		map.from(besProperties.getServlet()::getContextParameters).to(besFactory::setInitParameters);
		// Unlike the lines above, this passes the value itself rather than a supplier, so
		// getShutdown() is read immediately.
		map.from(besProperties.getShutdown()).to(besFactory::setShutdown);
		if (this.sslBundles != null) {
			// set through reflection, since SslBundles may be missing from the classpath
			try {
				// If SslBundles is absent the ClassNotFoundException is swallowed and SSL bundles
				// are simply not applied.
				Class<?> clazz = this.getClass().getClassLoader().loadClass("org.springframework.boot.ssl.SslBundles");
				Method method = ReflectionUtils.findMethod(besFactory.getClass(), "setSslBundles", new Class[] {clazz});
				ReflectionUtils.invokeMethod(method, besFactory, sslBundles);
			} catch (ClassNotFoundException e) {
			}
		}
		// When the list is null or empty, setBesCookieSameSiteSuppliers is not called and the
		// factory keeps its current suppliers.
		map.from(() -> this.besCookieSameSiteSuppliers).whenNot(CollectionUtils::isEmpty).to(besFactory::setBesCookieSameSiteSuppliers);
		// addMimeMappings is looked up reflectively; when the factory class has no such method,
		// the call is skipped.
		Method addMimeMappingsMethod = ReflectionUtils.findMethod(besFactory.getClass(), "addMimeMappings", new Class[] {MimeMappings.class});
		if (addMimeMappingsMethod != null) {
			ReflectionUtils.invokeMethod(addMimeMappingsMethod, besFactory, besProperties.getMimeMappings());
		}
		
		if (!CollectionUtils.isEmpty(webListenerRegistrars)) {
			webListenerRegistrars.forEach(r -> r.register(besFactory));
		}
		
		// bes configure
		map.from(besProperties::getIoMode).whenNonNull().to(ioModel -> customizeProtocol(besFactory, ioModel));

		// Only positive sizes are applied; for example, 8192 becomes the connector property
		// socket.appReadBufSize="8192". The socket block at the end can queue another customizer
		// for the same key.
		map.from(besProperties::getAppReadBufSize).when(i -> i > 0).to(appReadBufSize -> 
				customizeConnectorProperty(besFactory, "socket.appReadBufSize", String.valueOf(appReadBufSize)));
		
		map.from(besProperties::getAppWriteBufSize).when(i -> i > 0).to(appWriteBufSize -> 
				customizeConnectorProperty(besFactory, "socket.appWriteBufSize", String.valueOf(appWriteBufSize)));
		
		// This top-level flag sets the connector property "tcpNoDelay", while the socket block
		// sets "socket.tcpNoDelay".
		map.from(this.besProperties::getTcpNoDelay).whenNonNull().to(
				tcpNoDelay -> customizeConnectorProperty(besFactory, "tcpNoDelay", String.valueOf(tcpNoDelay)));
		
		// The lambda ignores its argument and reads getCompression() again; the enabled check
		// itself is deferred to connector creation.
		map.from(besProperties::getCompression)
				.to(besCompression -> customizeBesCompression(besFactory, besProperties.getCompression()));
		
		// The JSSE provider logger is set to WARN on every call, whether or not GM SSL is enabled.
		LoggingSystem loggingSystem = LoggingSystem.get(Thread.currentThread().getContextClassLoader());
		loggingSystem.setLogLevel("com.talvazo.enterprise.cipher.jsse.provider", LogLevel.WARN);
		// Runs only when getGmsslEnabled() is TRUE; null and false both skip GM SSL setup.
		map.from(besProperties::getGmsslEnabled).whenTrue().to(gmsslEnabled -> customizeGmSSL(besFactory, besProperties.getBes().getGmssl()));
	
		map.from(besProperties.getBes()::getAdditionalTldSkipPatterns).to(patterns -> besFactory.addTldSkipPatterns(patterns.toArray(new String[] {})));
		
		map.from(besProperties.getBes()::getRedirectContextRoot).to(value -> customizeMapperContextRootRedirectEnabled(besFactory, value));
		map.from(besProperties.getBes()::isUseRelativeRedirects).to(value -> customizeUseRelativeRedirects(besFactory, value));
		
		// The factory takes a "disable" flag, so the enabled setting is inverted.
		besFactory.setDisableMBeanRegistry(!besProperties.getBes().getMbeanregistry().isEnabled());
		
		// Called last, with the uncast factory; customizeSocket returns at once when the socket
		// settings are null.
		customizeSocket(factory, besProperties.getBes().getSocket());
	}
	
	/**
	 * Matching is case-sensitive: "AIO" selects Http11Nio2Protocol, while "NIO", "aio" or any
	 * other string falls to Http11NioProtocol. A null protocol would fail in the switch, but the
	 * only caller filters nulls.
	 */
	private void customizeProtocol(ConfigurableServletWebServerFactory factory, String protocol) {
		switch(protocol) {
			case "AIO":
				protocol = "org.apache.coyote.http11.Http11Nio2Protocol";
				break;
			case "NIO":
			default:
				protocol = "org.apache.coyote.http11.Http11NioProtocol";
		}
		((BesServletWebServerFactory) factory).setProtocol(protocol);
	}
	
	/**
	 * Nothing is set now: each call adds one more connector customizer that captures name and
	 * value and sets the property on every connector the factory creates.
	 */
	private void customizeConnectorProperty(ConfigurableServletWebServerFactory factory, String name, String value) {
		((BesServletWebServerFactory) factory).addConnectorCustomizers(connector -> connector.setProperty(name, value));
	}
	
	/**
	 * Every non-null socket field becomes one connector property named "socket." plus the field
	 * name, with its value turned into a string, e.g. rxBufSize 65536 -> socket.rxBufSize="65536".
	 */
	private void customizeSocket(ConfigurableServletWebServerFactory factory, BesSocketProperties socket) {
		if (Objects.isNull(socket)) {
			return;
		}
		var map = PropertyMapper.get().alwaysApplyingWhenNonNull();
		map.from(socket::getProcessorCache).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.processorCache", String.valueOf(value)));
		
		map.from(socket::getEventCache).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.eventCache", String.valueOf(value)));
		
		map.from(socket::getDirectBuffer).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.directBuffer", String.valueOf(value)));
		
		map.from(socket::getDirectSslBuffer).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.directSslBuffer", String.valueOf(value)));
		
		map.from(socket::getRxBufSize).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.rxBufSize", String.valueOf(value)));
		
		map.from(socket::getTxBufSize).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.txBufSize", String.valueOf(value)));
		
		map.from(socket::getAppReadBufSize).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.appReadBufSize", String.valueOf(value)));
		
		map.from(socket::getAppWriteBufSize).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.appWriteBufSize", String.valueOf(value)));
		
		map.from(socket::getBufferPool).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.bufferPool", String.valueOf(value)));
		
		map.from(socket::getBufferPoolSize).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.bufferPoolSize", String.valueOf(value)));
		
		map.from(socket::getTcpNoDelay).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.tcpNoDelay", String.valueOf(value)));
		
		map.from(socket::getSoKeepAlive).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.soKeepAlive", String.valueOf(value)));
		
		map.from(socket::getOoBInline).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.ooBInline", String.valueOf(value)));
		
		map.from(socket::getSoReuseAddress).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.soReuseAddress", String.valueOf(value)));
		
		map.from(socket::getSoLingerOn).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.soLingerOn", String.valueOf(value)));
		
		map.from(socket::getSoLingerTime).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.soLingerTime", String.valueOf(value)));
		
		map.from(socket::getSoTimeout).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.soTimeout", String.valueOf(value)));
		
		map.from(socket::getPerformanceConnectionTime).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.performanceConnectionTime", String.valueOf(value)));
		
		map.from(socket::getPerformanceLatency).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.performanceLatency", String.valueOf(value)));
		
		map.from(socket::getPerformanceBandwidth).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.performanceBandwidth", String.valueOf(value)));
		
		map.from(socket::getTimeoutInterval).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.timeoutInterval", String.valueOf(value)));
		
		map.from(socket::getUnlockTimeout).whenNonNull().to(value ->
			customizeConnectorProperty(factory, "socket.unlockTimeout", String.valueOf(value)));
		
	}
	
	/**
	 * Queues a single connector customizer that marks each connector as https, secure and
	 * SSLEnabled, then copies each non-blank GM SSL string as a connector property before handling
	 * certificates and free-form properties.
	 */
	private void customizeGmSSL(ConfigurableServletWebServerFactory factory, BesProperties.Bes.Gmssl gmssl) {
		((BesServletWebServerFactory) factory).addConnectorCustomizers(connector -> {
			connector.setScheme("https");
			connector.setSecure(true);
			connector.setProperty("SSLEnabled", "true");
			
			if (StringUtils.isNotBlank(gmssl.getSslImplementationName())) {
				connector.setProperty("sslImplementationName", String.valueOf(gmssl.getSslImplementationName()));
			}
			if (StringUtils.isNotBlank(gmssl.getCiphers())) {
				connector.setProperty("ciphers", String.valueOf(gmssl.getCiphers()));
			}
			if (StringUtils.isNotBlank(gmssl.getClientAuth())) {
				connector.setProperty("clientAuth", String.valueOf(gmssl.getClientAuth()));
			}
			if (StringUtils.isNotBlank(gmssl.getSslProtocol())) {
				connector.setProperty("sslProtocol", String.valueOf(gmssl.getSslProtocol()));
			}
			if (StringUtils.isNotBlank(gmssl.getSslEnabledProtocols())) {
				connector.setProperty("sslEnabledProtocols", String.valueOf(gmssl.getSslEnabledProtocols()));
			} else if(gmssl.getGmtlsEnabled() != null || gmssl.getTls12Enabled() != null) {
				StringBuilder protocols = new StringBuilder();
				if(Boolean.TRUE.equals(gmssl.getGmtlsEnabled())) protocols.append("GMTLS");
				if(Boolean.TRUE.equals(gmssl.getTls12Enabled())) {
					protocols.append("+").append("TLSv1.2");
				}
				if(protocols.length()>0 && protocols.charAt(0)=='+') {
					protocols.deleteCharAt(0);
				}
				connector.setProperty("sslEnabledProtocols", protocols.toString());
			}
			if (StringUtils.isNotBlank(gmssl.getKeystoreProvider())) {
				connector.setProperty("keystoreProvider", String.valueOf(gmssl.getKeystoreProvider()));
			}
			if (StringUtils.isNotBlank(gmssl.getTruststoreFile())) {
				connector.setProperty("truststoreFile", gmssl.getTruststoreFile());
			}
			if (StringUtils.isNotBlank(gmssl.getTruststoreType())) {
				connector.setProperty("truststoreType", String.valueOf(gmssl.getTruststoreType()));
			}
			if (StringUtils.isNotBlank(gmssl.getTruststorePass())) {
				// The truststore password is decrypted as one string, while keystore and key
				// passwords go through decryptKeyPwd, which handles comma-separated lists.
				connector.setProperty("truststorePass", PasswordUtil.decrypt(gmssl.getTruststorePass()));
			}
			if (StringUtils.isNotBlank(gmssl.getTruststoreProvider())) {
				connector.setProperty("truststoreProvider", String.valueOf(gmssl.getTruststoreProvider()));
			}
			
			// Certificate settings are dereferenced without a null check, so a Gmssl with no
			// certificate fails when a connector is customized.
			configureCertificate(connector, gmssl.getCertificate(), gmssl.getCertType());
			
			// Applied last, so a free-form property replaces any same-named setting made above.
			applyProperties(gmssl.getProperties(), connector);
		});
		
	}
	
	/**
	 * certType "CER" selects the keystore properties; any other value, including null, selects the
	 * SSLCertificate file properties. Each comma in a value is replaced by
	 * SystemPropertyConstants.GMSSL_SEPARATOR before it reaches the connector.
	 */
	private void configureCertificate(Connector connector, BesProperties.Bes.Certificate certificate, String certType) {
		if("CER".equals(certType)) {
			String keystoreFile = certificate.getKeystoreFile();
			if (StringUtils.isNotBlank(keystoreFile)) {
				connector.setProperty("keystoreFile", keystoreFile.replaceAll(",", SystemPropertyConstants.GMSSL_SEPARATOR));
			}
			String keystorePass = certificate.getKeystorePass();
			if (StringUtils.isNotBlank(keystorePass)) {
				// The password is decrypted first, part by part on commas, and only the decrypted
				// result has its commas replaced by the separator.
				keystorePass = decryptKeyPwd(keystorePass);
				connector.setProperty("keystorePass", keystorePass.replaceAll(",", SystemPropertyConstants.GMSSL_SEPARATOR));
			}
			String keystoreType = certificate.getKeystoreType();
			if (StringUtils.isNotBlank(keystoreType)) {
				connector.setProperty("keystoreType", keystoreType.replaceAll(",", SystemPropertyConstants.GMSSL_SEPARATOR));
			}
		} else {
			String certificateFile = certificate.getCertificateFile();
			if (StringUtils.isNotBlank(certificateFile)) {
				connector.setProperty("SSLCertificateFile", certificateFile.replaceAll(",", SystemPropertyConstants.GMSSL_SEPARATOR));
			}
			String certificateKeyFile = certificate.getCertificateKeyFile();
			if (StringUtils.isNotBlank(certificateKeyFile)) {
				connector.setProperty("SSLCertificateKeyFile", certificateKeyFile.replaceAll(",", SystemPropertyConstants.GMSSL_SEPARATOR));
			}
			String certificateChainFile = certificate.getCertificateChainFile();
			if (StringUtils.isNotBlank(certificateChainFile)) {
				connector.setProperty("SSLCertificateChainFile", certificateChainFile.replaceAll(",", SystemPropertyConstants.GMSSL_SEPARATOR));
			}
		}
		// keyAlias and keyPass are set for both certificate types.
		if (StringUtils.isNotBlank(certificate.getKeyAlias())) {
			connector.setProperty("keyAlias", certificate.getKeyAlias().replaceAll(",", SystemPropertyConstants.GMSSL_SEPARATOR));
		}

		String keyPass = certificate.getKeyPass();
		if (StringUtils.isNotBlank(keyPass)) {
			keyPass = decryptKeyPwd(keyPass);
			connector.setProperty("keyPass", keyPass.replaceAll(",", SystemPropertyConstants.GMSSL_SEPARATOR));
		}
	}
	
	/**
	 * Empty keys and values are skipped, and each value is passed as its string form. Keys
	 * containing '-' are first converted with strikeToCamel. Any exception from setProperty is
	 * caught, so one bad entry does not stop the others.
	 */
	private static void applyProperties(HashMap<String, Object> properties , Object instance) {
		if(properties == null) return;
		properties.forEach((k,v)->{
			if (!org.springframework.util.StringUtils.isEmpty(k) && !org.springframework.util.StringUtils.isEmpty(v)) {
				try {
					if(k.contains("-"))
						IntrospectionUtils.setProperty(instance, StringUtils.strikeToCamel(k), String.valueOf(v));
					else IntrospectionUtils.setProperty(instance, k, String.valueOf(v));
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * Splits on commas, decrypts each part with PasswordUtil.decrypt and rejoins with commas:
	 * "a,b" gives decrypt("a") + "," + decrypt("b"). String.split drops trailing empty parts, so
	 * "a," yields just decrypt("a").
	 */
	private static String decryptKeyPwd(String password) {
		String[] parts = password.split(",");
		StringBuilder encodedResult = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			String encoded = PasswordUtil.decrypt(part);
			encodedResult.append(encoded);
			if (i < parts.length - 1) {
				encodedResult.append(",");
			}
		}
		return encodedResult.toString();
	}
	
	/**
	 * The null and enabled checks run when each connector is customized. Connectors whose protocol
	 * handler is not an AbstractHttp11Protocol are left unchanged.
	 */
	private void customizeBesCompression(ConfigurableServletWebServerFactory factory,
			BesCompression besCompression) {
		((BesServletWebServerFactory) factory).addConnectorCustomizers(connector -> {
			if (besCompression == null || !besCompression.getEnabled()) {
				return;
			}
			ProtocolHandler protocolHandler = connector.getProtocolHandler();
			if (protocolHandler instanceof AbstractHttp11Protocol) {
				customize((AbstractHttp11Protocol<?>) protocolHandler, besCompression);
			}
		});
	}

	/**
	 * Turns compression on and joins the MIME types with commas, e.g. {"text/html","text/css"} ->
	 * "text/html,text/css". Excluded user agents are set only when the array is non-null.
	 */
	private void customize(AbstractHttp11Protocol<?> protocol, BesCompression besCompression) {
		protocol.setCompression("on");
		protocol.setCompressionMinSize(besCompression.getMinResponseSize());
		protocol.setCompressibleMimeType(org.springframework.util.StringUtils.arrayToCommaDelimitedString(besCompression.getMimeTypes()));
		if (besCompression.getExcludedUserAgents() != null) {
			protocol.setNoCompressionUserAgents(org.springframework.util.StringUtils.arrayToCommaDelimitedString(besCompression.getExcludedUserAgents()));
		}
	}
	
	/**
	 * Queues a context customizer, so the flag is applied to each context the factory creates
	 * rather than immediately.
	 */
	private void customizeMapperContextRootRedirectEnabled(ConfigurableServletWebServerFactory factory,
			boolean mapperContextRootRedirectEnabled) {
		((BesServletWebServerFactory) factory)
				.addContextCustomizers(context -> context.setMapperContextRootRedirectEnabled(mapperContextRootRedirectEnabled));
	}
	
	/**
	 * Same deferral as above: the relative-redirect flag is captured now and set on each created
	 * context.
	 */
	private void customizeUseRelativeRedirects(ConfigurableServletWebServerFactory factory,
			boolean useRelativeRedirects) {
		((BesServletWebServerFactory) factory)
				.addContextCustomizers(context -> context.setUseRelativeRedirects(useRelativeRedirects));
	}
}
