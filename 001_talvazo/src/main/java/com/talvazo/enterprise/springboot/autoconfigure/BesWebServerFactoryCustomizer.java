/*
 * Copies values bound in BesProperties onto a ConfigurableBesWebServerFactory when Spring Boot
 * customizes the embedded web server factory. The customize method reads each setting once. Some
 * settings are written straight onto the factory. Others are registered as callbacks (connector,
 * context, executor, virtual server, engine valve or JDBC naming customizers) that the factory
 * runs later against the objects it builds. Several determine* helpers choose between a value in
 * the nested Bes section and a top-level fallback. The static applyProperties helper lets
 * free-form key/value maps set bean properties by reflection on connectors, executors, valves,
 * resources and the property beans themselves.
 */
package com.talvazo.enterprise.springboot.autoconfigure;

import com.talvazo.enterprise.common.request.dispatcher.RequestDispatcher;
import com.talvazo.enterprise.common.request.dispatcher.RequestDispatcherRegistry;
import com.talvazo.enterprise.common.request.dispatcher.config.RequestAllowRuleConfig;
import com.talvazo.enterprise.common.request.dispatcher.config.RequestDispatcherConfig;
import com.talvazo.enterprise.config.provider.CipherAlgorithmProviderFactory;
import com.talvazo.enterprise.gjc.spi.BasicDataSourceFactory;
import com.talvazo.enterprise.server.autoconfig.BesRequestAllowRule;
import com.talvazo.enterprise.server.autoconfig.BesRequestDispatcher;
import com.talvazo.enterprise.server.autoconfig.BesThreadPool;
import com.talvazo.enterprise.server.autoconfig.BesThreadPoolGroup;
import com.talvazo.enterprise.springboot.embedded.BesReactiveWebServerFactory;
import com.talvazo.enterprise.springboot.embedded.BesServletWebServerFactory;
import com.talvazo.enterprise.springboot.embedded.ConfigurableBesWebServerFactory;
import org.apache.tomcat.JarScanner;
import org.apache.coyote.AbstractProtocol;
import org.apache.coyote.ProtocolHandler;
import org.apache.coyote.UpgradeProtocol;
import org.apache.coyote.http11.AbstractHttp11Protocol;
import org.apache.coyote.http2.Http2Protocol;
import org.apache.tomcat.util.IntrospectionUtils;
import com.talvazo.enterprise.web.util.descriptor.besweb.Property;
import org.apache.tomcat.util.descriptor.web.ContextResource;
import com.talvazo.enterprise.web.util.net.NioEndpoint;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.apache.catalina.Valve;
import org.apache.catalina.authenticator.SingleSignOn;
import com.talvazo.enterprise.webtier.valves.AccessLogValve;
import com.talvazo.enterprise.webtier.valves.ErrorReportValve;
import org.apache.catalina.valves.RemoteAddrValve;
import org.apache.catalina.valves.RemoteIpValve;
import org.apache.catalina.valves.StuckThreadDetectionValve;
import com.talvazo.enterprise.webtier.core.DefaultContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ObjIntConsumer;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.web.ErrorProperties;
import org.springframework.boot.cloud.CloudPlatform;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.util.unit.DataSize;

/**
 * {@link WebServerFactoryCustomizer} that applies the configured Bes properties
 * to a {@link ConfigurableBesWebServerFactory}.
 *
 */

public class BesWebServerFactoryCustomizer
        implements WebServerFactoryCustomizer<ConfigurableBesWebServerFactory>, Ordered {

    /**
     * The default order for the customizer.
     */
    public static final int ORDER = 0;

    /**
     * Upper limit, in milliseconds, for the derived JDBC eviction-run interval. It is read once
     * from a system property when the class loads and defaults to the text "60000".
     * Integer.valueOf parses it only on the path where a positive timeout is scaled. The path with
     * no timeout copies the text into the resource unchanged.
     */
    private static final String timeBetweenEvictionRunsMillisUpper = System.getProperty(
            "com.talvazo.enterprise.jdbc.timeBetweenEvictionRunsMillis.UpperLimit", "60000");

    public static final String INCLUDESTACKTRACE = "IncludeStacktrace";

    public static final String INCLUDEATTRIBUTE = "IncludeAttribute";

    /**
     * Read only by getOrDeduceUseForwardHeaders, where it is passed to CloudPlatform.getActive to
     * detect the platform the application runs on.
     */
    private final Environment environment;

    /**
     * Bound configuration root. It is read while customize runs, and again inside some deferred
     * lambdas and helpers. Those lambdas therefore see the state of this object at the moment the
     * factory invokes them, not at registration time.
     */
    private final BesProperties besProperties;


    public BesWebServerFactoryCustomizer(Environment environment,
            BesProperties besProperties) {
        this.environment = environment;
        this.besProperties = besProperties;
    }

    /**
     * Spring sorts the customizers of the same factory type by this value, and lower values run
     * first. This one returns the public ORDER constant, 0.
     */
    @Override
    public int getOrder() {
        return ORDER;
    }

    /**
     * Walks the whole configuration in a fixed order. Plain factory fields are set immediately.
     * Connector, context, executor and valve changes are queued on the factory as customizers, so
     * they take effect only when the factory creates those objects. PropertyMapper filters such as
     * whenNonNull, when(isPositive) and whenHasText decide whether each callback is registered at
     * all. When a filter rejects a value, the setter is never registered and the container keeps
     * its default.
     */
    @Override
    public void customize(ConfigurableBesWebServerFactory factory) {
        // Two similar names follow. "properties" is the top-level BesProperties, and the local
        // "besProperties" is its nested Bes section, which hides the field of the same name inside
        // this method. Most lines below read from the nested section. The license interval,
        // base-directory choice, SSL, GM SSL flag and error settings come from the top level.
        BesProperties properties = this.besProperties;
        BesProperties.Bes besProperties = properties.getBes();
        PropertyMapper propertyMapper = PropertyMapper.get();
        propertyMapper.from(properties::getStoreLicInterval).whenNonNull().to(storeLicInterval -> customizeStoreLicInfoInterval(factory,storeLicInterval));
        propertyMapper.from(besProperties::getLoadLocally).whenNonNull().to(factory::setLoadClassLocally);

        // getEnableBasedir is unboxed here. The base directory comes from the Bes section when the
        // flag is true and from the top-level alternative directory when it is false.
        if (properties.getEnableBasedir()) {
            propertyMapper.from(besProperties::getBasedir).to(factory::setBaseDirectory);
        } else {
            propertyMapper.from(properties::getAlternativeBasedir).to(factory::setBaseDirectory);
        }
        propertyMapper.from(besProperties::getApps).whenNonNull()
                .to(apps -> customizeModules(factory, apps));
        // The delay is reduced to whole seconds and then narrowed to int. For example, PT10S
        // becomes 10 and PT1.5S becomes 1, because Duration.getSeconds drops the fractional part.
        propertyMapper.from(besProperties::getBackgroundProcessorDelay).whenNonNull().as(Duration::getSeconds)
                .as(Long::intValue).to(factory::setBackgroundProcessorDelay);
        // Called without a guard. The method itself decides from header settings and
        // forward-header detection whether an engine valve is added.
        customizeRemoteIpValve(factory);
        propertyMapper.from(besProperties::getSelfTuning).whenNonNull().to(selfTuning -> customizeSelfTuning(factory,besProperties.getSelfTuning()));
        propertyMapper.from(besProperties::getVirtualThread).whenNonNull().to(virtualThread -> customizeVirtualThread(factory,besProperties.getVirtualThread()));
        // The thread settings pass through determine* helpers, which prefer the threads.* values
        // and fall back to the flat Bes values. The isPositive filter drops zero and negative
        // results, so an unset pair leaves the executor's own defaults in place. For example,
        // threads.max=0 with maxThreads=200 registers setMaxThreads(200).
        propertyMapper.from(Integer.valueOf(determineMaxThreads())).when(this::isPositive).
                to(maxThreads -> customizeMaxThreads(factory, maxThreads));
        propertyMapper.from(Integer.valueOf(determineMinSpareThreads())).when(this::isPositive)
                .to(minSpareThreads -> customizeMinThreads(factory, minSpareThreads));
        propertyMapper.from(Integer.valueOf(determineMaxQueueSize())).when(this::isPositive)
                .to(maxQueueSize -> customizeMaxQueueSize(factory, maxQueueSize));
        // The free-form executor map is registered after the max-thread, min-spare, queue-size and
        // max-idle customizers. getThreads() is called directly here, not through a supplier, so
        // it runs as soon as this line is reached.
        propertyMapper.from(besProperties.getThreads().getProperties()).when(custom -> custom != null && !custom.isEmpty()).to(executor -> customizeExecutor(factory,executor));
        propertyMapper.from(besProperties::getMaxIdleTime).when(this::isPositive)
                .to(maxIdleTime -> customizeMaxIdleTime(factory, maxIdleTime));
        // The supplier returns the chosen DataSize, and asInt converts it to a byte count. For
        // example, 8KB becomes 8192. A zero result fails isPositive and registers nothing.
        propertyMapper.from(() -> this.determineMaxHttpRequestHeaderSize()).asInt(DataSize::toBytes)
                .when(this::isPositive)
                .to((maxHttpRequestHeaderSize) -> customizeMaxHttpRequestHeaderSize(factory, maxHttpRequestHeaderSize));
        propertyMapper.from(() -> this.determineMaxHttpResponseHeaderSize()).asInt(DataSize::toBytes)
                .when(this::isPositive)
                .to((maxHttpResponseHeaderSize) -> customizeMaxHttpResponseHeaderSize(factory,
                        maxHttpResponseHeaderSize));
        // Only zero is filtered out here, so a negative byte count still reaches setMaxPostSize.
        // The form-post size at the next mapping registers the same setter, and it is registered
        // after this one.
        propertyMapper.from(besProperties::getMaxHttpPostSize).asInt(DataSize::toBytes)
                .when((maxHttpPostSize) -> maxHttpPostSize != 0)
                .to((maxHttpPostSize) -> customizeMaxHttpFormPostSize(factory, maxHttpPostSize));
        // No filter applies. Any byte count is handed to customizeHandler, which acts only when
        // the connector's handler is an AbstractHttp11Protocol.
        propertyMapper.from(besProperties::getMaxSwallowSize).asInt(DataSize::toBytes)
                .to((maxSwallowSize) -> customizeMaxSwallowSize(factory, maxSwallowSize));
        propertyMapper.from(besProperties::getUseKeepAliveResponseHeader)
                .to((useKeepAliveResponseHeader) -> customizeUseKeepAliveResponseHeader(factory,
                        useKeepAliveResponseHeader));
        propertyMapper.from(besProperties::getMaxHttpFormPostSize).asInt(DataSize::toBytes)
                .when((maxHttpFormPostSize) -> maxHttpFormPostSize != 0)
                .to((maxHttpFormPostSize) -> customizeMaxHttpFormPostSize(factory, maxHttpFormPostSize));
        // The filter tests Accesslog.isEnabled. The lambda receives the Accesslog object but
        // ignores it, because customizeAccessLog reads the section again itself.
        propertyMapper.from(besProperties::getAccesslog).when(BesProperties.Bes.Accesslog::isEnabled)
                .to((enabled) -> customizeAccessLog(factory));
        propertyMapper.from(besProperties::getUriEncoding).whenNonNull().to(factory::setUriEncoding);
        // The value comes from determineConnectionTimeout, which prefers the Bes value over the
        // top-level one. whenNonNull registers nothing when both are unset.
        propertyMapper.from(() -> this.determineConnectionTimeout()).whenNonNull()
                .to((connectionTimeout) -> this.customizeConnectionTimeout(factory, connectionTimeout));
        propertyMapper.from(besProperties::getMaxKeepAliveRequests).whenNonNull()
                .to((maxKeepAliveRequest) -> this.customizeMaxKeepaliveRequests(factory, maxKeepAliveRequest));
        propertyMapper.from(besProperties::getKeepAliveTimeout).whenNonNull()
                .to((keepAliveTimeout) -> this.customizeKeepaliveTimeout(factory, keepAliveTimeout));
        propertyMapper.from(besProperties::getMaxHeaderCount).whenNonNull()
                .to((maxHeaderCount) -> this.customizeMaxHeaderCount(factory, maxHeaderCount));
        propertyMapper.from(besProperties::getMaxOutputBufferSize).whenNonNull()
                .to((maxOutputBufferSize) -> this.customizeMaxOutputBufferSize(factory, maxOutputBufferSize));
        propertyMapper.from(besProperties::getRedirectContextRoot).whenNonNull()
                .to((redirectContextRoot) -> this.customizeRedirectContextRoot(factory, redirectContextRoot));
        propertyMapper.from(besProperties::getMaxConnections).when(this::isPositive)
                .to((maxConnections) -> this.customizeMaxConnections(factory, maxConnections));
        // No filter applies. Zero or negative cache sizes are passed through to
        // AbstractProtocol.setProcessorCache.
        propertyMapper.from(besProperties::getProcessorCache)
                .to((processorCache) -> this.customizeProcessorCache(factory, processorCache));
        propertyMapper.from(besProperties::getAcceptCount).when(this::isPositive)
                .to((acceptCount) -> this.customizeAcceptCount(factory, acceptCount));
        // The configured character list is joined into one string before the text check, so an
        // empty list yields "" and whenHasText drops it. For example, ['|', '{'] becomes "|{".
        propertyMapper.from(besProperties::getRelaxedPathChars).as(this::joinCharacters).whenHasText()
                .to((relaxedChars) -> this.customizeRelaxedPathChars(factory, relaxedChars));
        propertyMapper.from(besProperties::getRelaxedQueryChars).as(this::joinCharacters).whenHasText()
                .to((relaxedChars) -> this.customizeRelaxedQueryChars(factory, relaxedChars));
        propertyMapper.from(besProperties::isRejectIllegalHeader)
                .to((rejectIllegalHeader) -> this.customizeRejectIllegalHeader(factory, rejectIllegalHeader));
        // These section-level customizers take no value from the mapper. Each reads its own
        // section from besProperties and decides internally whether there is anything to do.
        customizeStaticResources(factory);
        customizeVirtualServer(factory);
        customizeJdbcResources(factory);
        customizeErrorReportValve(properties.getError(), factory);
        customizeThreadPoolGroup(factory,properties);
        // Any global request dispatcher is registered during this call, not later. Only the
        // endpoint flag it needs is deferred to a connector customizer.
        buildRequestDispatcherRule(factory,besProperties);
        propertyMapper.from(besProperties::isUseRelativeRedirects).whenNonNull().to(useRelativeRedirects -> customizeUseRelativeRedirects(factory,useRelativeRedirects));
        propertyMapper.from(besProperties::getJspPreCompile).whenNonNull().to(jspPreCompile -> customizeJspPreCompile(factory,jspPreCompile));
        // whenNot(ObjectUtils::isEmpty) skips both a null list and an empty list, so an empty
        // comma suffix is never appended to the TLD skip setting.
        propertyMapper.from(besProperties::getAdditionalTldSkipPatterns).whenNot(ObjectUtils::isEmpty).to(additionalTldSkipPatterns -> customizeAdditionalTldSkipPatterns(factory,additionalTldSkipPatterns));
        propertyMapper.from(besProperties::getXpoweredBy).whenNonNull().to(xpoweredBy -> this.customizeXpoweredBy(factory,xpoweredBy));
        // The async timeout, parameter count, part count and part header size use the same
        // positive-only filter. A zero or negative value leaves the connector default in place.
        propertyMapper.from(besProperties::getAsyncTimeout).when(this::isPositive).to(asyncTimeout -> this.customizeAsyncTimeout(factory,asyncTimeout));
        propertyMapper.from(besProperties::getMaxParameterCount).when(this::isPositive).to(maxParameterCount -> this.customizeMaxParameterCount(factory,maxParameterCount));
        propertyMapper.from(besProperties::getMaxPartCount).when(this::isPositive).to(maxPartCount -> this.customizeMaxPartCount(factory,maxPartCount));
        propertyMapper.from(besProperties::getMaxPartHeaderSize).when(this::isPositive).to(maxPartHeaderSize -> this.customizeMaxPartHeaderSize(factory,maxPartHeaderSize));
        // No filter applies here. The getter's value is handed directly to
        // customizeNotAllowHttpMethods.
        propertyMapper.from(besProperties::getNotAllowHttpMethods).to(notAllowHttpMethods -> this.customizeNotAllowHttpMethods(factory,notAllowHttpMethods));
        propertyMapper.from(besProperties::getRequestCharacterEncoding).whenNonNull().to(requestCharacterEncoding -> this.customizeRequestCharaterEncoding(factory,requestCharacterEncoding));
        propertyMapper.from(besProperties::getResponseCharacterEncoding).whenNonNull().to(responseCharacterEncoding -> this.customizeResponseCharaterEncoding(factory,responseCharacterEncoding));
        propertyMapper.from(besProperties::isUseBodyEncodingForUri).to(useBodyEncodingForURI -> this.customizeUseBodyEncodingForUri(factory,useBodyEncodingForURI));
        propertyMapper.from(besProperties::getConnectionUploadTimeout).whenNonNull().to(connectionUploadTimeout -> this.customizeConnectionUploadTimeout(factory,connectionUploadTimeout));
        propertyMapper.from(besProperties::getDisableUploadTimeout).whenNonNull().to(disableUploadTimeout -> this.customizeDisableUploadTimeout(factory,disableUploadTimeout));
        propertyMapper.from(besProperties::getDnsLookupEnabled).whenNonNull().to(dnsLookupEnabled -> this.customizeDnsLookupEnabled(factory,dnsLookupEnabled));
        propertyMapper.from(besProperties::getUseSendfile).whenNonNull().to(useSendfile -> this.customizeUseSendfile(factory,useSendfile));
        propertyMapper.from(besProperties::isRegisterDefaultServlet).whenNonNull().to(registerDefaultServlet -> this.customizeRegisterBesDefaultServlet(factory,registerDefaultServlet));
        // Only the enabled flag of the SSL object reaches the factory. The whenNonNull check
        // guards the SSL object itself.
        propertyMapper.from(properties::getSsl).whenNonNull().to(ssl -> this.customizeSslEnabled(factory,ssl.isEnabled()));
        propertyMapper.from(properties::getGmsslEnabled).whenNonNull().to(gmsslEnabled-> this.customizeGmsslEnabled(factory,gmsslEnabled));
        // A bound method reference evaluates its receiver right away, so getGmssl() runs as soon
        // as this line is reached. A null Gmssl section throws here instead of being skipped by
        // whenNonNull.
        propertyMapper.from(besProperties.getGmssl()::getCertType).whenNonNull().to(certType -> this.customizeGmCertType(factory,certType));
        propertyMapper.from(besProperties::getUseNaming).whenNonNull().to(useNaming-> this.customizeUseNaming(factory,useNaming));
        propertyMapper.from(besProperties::getIgnoreAnnotations).whenNonNull().to(ignoreAnnotations-> this.customizeIgnoreAnnotations(factory,ignoreAnnotations));
        // Each of these five jar-scanning flags becomes its own context customizer. Each
        // customizer changes the scanner only when it is a StandardJarScanner.
        propertyMapper.from(besProperties::getScanClassPath).whenNonNull().to(scanClassPath-> this.customizeScanClassPath(factory,scanClassPath));
        propertyMapper.from(besProperties::getScanManifest).whenNonNull().to(scanManifest-> this.customizeScanManifest(factory,scanManifest));
        propertyMapper.from(besProperties::getScanAllFiles).whenNonNull().to(scanAllFiles-> this.customizeScanAllFiles(factory,scanAllFiles));
        propertyMapper.from(besProperties::getScanAllDirectories).whenNonNull().to(scanAllDirectories-> this.customizeScanAllDirectories(factory,scanAllDirectories));
        propertyMapper.from(besProperties::getScanBootstrapClassPath).whenNonNull().to(scanBootstrapClassPath-> this.customizeScanBootstrapClassPath(factory,scanBootstrapClassPath));
        propertyMapper.from(besProperties::getSharedContainer).whenNonNull().to(sharedContainer -> customizeSharedContainer(factory,sharedContainer));
        propertyMapper.from(besProperties::getClassPathCheck).whenNonNull().to(classPathCheck -> customizeClassPathCheck(factory,classPathCheck));
        // The free-form connector map is the last connector customizer this method registers. It
        // is registered after every typed connector setting above.
        propertyMapper.from(besProperties::getProperties).when(custom -> custom != null && !custom.isEmpty()).to(connector -> customizeConnector(factory,connector));
    }

    /**
     * Wraps the map in a connector customizer. applyProperties then runs on each connector when
     * the factory builds it.
     */
    private void customizeConnector(ConfigurableBesWebServerFactory factory, HashMap<String, Object> properties) {
        factory.addConnectorCustomizers(connector -> applyProperties(properties, connector));
    }


    /**
     * The flag is applied per context, once the context has its JarScanner. Other JarScanner
     * implementations are left untouched and no error is raised. The four scan methods below
     * follow the same pattern, each for its own flag.
     */
    private void customizeScanClassPath(ConfigurableBesWebServerFactory factory, Boolean scanClassPath) {
        factory.addContextCustomizers(context -> {
            JarScanner jarScanner = context.getJarScanner();
            if (jarScanner instanceof StandardJarScanner) {
                StandardJarScanner standardJarScanner = (StandardJarScanner) jarScanner;
                standardJarScanner.setScanClassPath(scanClassPath);
            }
        });
    }

    /**
     * Sets whether the standard scanner also follows Class-Path entries in jar manifests. As
     * above, it acts only when the context's scanner is a StandardJarScanner.
     */
    private void customizeScanManifest(ConfigurableBesWebServerFactory factory, Boolean scanManifest) {
        factory.addContextCustomizers(context -> {
            JarScanner jarScanner = context.getJarScanner();
            if (jarScanner instanceof StandardJarScanner) {
                StandardJarScanner standardJarScanner = (StandardJarScanner) jarScanner;
                standardJarScanner.setScanManifest(scanManifest);
            }
        });
    }

    /**
     * Sets whether the standard scanner examines every file rather than only jar files, for each
     * context whose scanner is a StandardJarScanner.
     */
    private void customizeScanAllFiles(ConfigurableBesWebServerFactory factory, Boolean scanAllFiles) {
        factory.addContextCustomizers(context -> {
            JarScanner jarScanner = context.getJarScanner();
            if (jarScanner instanceof StandardJarScanner) {
                StandardJarScanner standardJarScanner = (StandardJarScanner) jarScanner;
                standardJarScanner.setScanAllFiles(scanAllFiles);
            }
        });
    }

    /**
     * Sets whether the standard scanner examines every directory on the class path, for each
     * context whose scanner is a StandardJarScanner.
     */
    private void customizeScanAllDirectories(ConfigurableBesWebServerFactory factory, Boolean scanAllDirectories) {
        factory.addContextCustomizers(context -> {
            JarScanner jarScanner = context.getJarScanner();
            if (jarScanner instanceof StandardJarScanner) {
                StandardJarScanner standardJarScanner = (StandardJarScanner) jarScanner;
                standardJarScanner.setScanAllDirectories(scanAllDirectories);
            }
        });
    }

    /**
     * Sets whether the standard scanner includes the bootstrap class path, for each context whose
     * scanner is a StandardJarScanner.
     */
    private void customizeScanBootstrapClassPath(ConfigurableBesWebServerFactory factory, Boolean scanBootstrapClassPath) {
        factory.addContextCustomizers(context -> {
            JarScanner jarScanner = context.getJarScanner();
            if (jarScanner instanceof StandardJarScanner) {
                StandardJarScanner standardJarScanner = (StandardJarScanner) jarScanner;
                standardJarScanner.setScanBootstrapClassPath(scanBootstrapClassPath);
            }
        });
    }

    /**
     * The two instanceof checks are independent. The servlet and reactive factories each receive
     * the list, and any other factory implementation ignores it without error.
     */
    private void customizeModules(ConfigurableBesWebServerFactory factory, List<BesApplication> apps) {
        if (factory instanceof BesServletWebServerFactory) {
            ((BesServletWebServerFactory) factory).setModules(apps);
        }
        if (factory instanceof BesReactiveWebServerFactory) {
            ((BesReactiveWebServerFactory) factory).setModules(apps);
        }
    }

    /**
     * Same dispatch as customizeModules. Only the servlet and reactive factory types accept the
     * interval, and other implementations are skipped.
     */
    private void customizeStoreLicInfoInterval(ConfigurableBesWebServerFactory factory, Integer storeLicInfoInterval) {
        if (factory instanceof BesServletWebServerFactory) {
            ((BesServletWebServerFactory) factory).setStoreLicInfoInterval(storeLicInfoInterval);
        }
        if (factory instanceof BesReactiveWebServerFactory) {
            ((BesReactiveWebServerFactory) factory).setStoreLicInfoInterval(storeLicInfoInterval);
        }
    }

    /**
     * Same dispatch again. The shared-container flag reaches only the servlet and reactive
     * factories.
     */
    private void customizeSharedContainer(ConfigurableBesWebServerFactory factory, Boolean sharedContainer) {
        if (factory instanceof BesServletWebServerFactory) {
            ((BesServletWebServerFactory) factory).setSharedContainer(sharedContainer);
        }
        if (factory instanceof BesReactiveWebServerFactory) {
            ((BesReactiveWebServerFactory) factory).setSharedContainer(sharedContainer);
        }
    }

    private void customizeClassPathCheck(ConfigurableBesWebServerFactory factory, Boolean classPathCheck) {
        factory.setClassPathCheck(classPathCheck);
    }

    /**
     * Registers a context customizer, so the flag is set on each context as the factory creates
     * it.
     */
    private void customizeIgnoreAnnotations(ConfigurableBesWebServerFactory factory, Boolean ignoreAnnotations) {
        factory.addContextCustomizers(context -> {
            context.setIgnoreAnnotations(besProperties.getBes().getIgnoreAnnotations());
        });
    }

    private void customizeUseNaming(ConfigurableBesWebServerFactory factory, Boolean useNaming) {
        factory.setUseNaming(useNaming);
    }

    /**
     * Sets the connector's host-name lookup flag.
     */
    private void customizeDnsLookupEnabled(ConfigurableBesWebServerFactory factory, Boolean dnsLookupEnabled) {
        factory.addConnectorCustomizers(connector -> connector.setEnableLookups(dnsLookupEnabled));
    }

    private void customizeXpoweredBy(ConfigurableBesWebServerFactory factory, Boolean xpoweredBy) {
        factory.addConnectorCustomizers(besWebConnector -> besWebConnector.setXpoweredBy(xpoweredBy));
    }

    private void customizeAsyncTimeout(ConfigurableBesWebServerFactory factory, long asyncTimeout) {
        factory.addConnectorCustomizers(connector -> connector.setAsyncTimeout(asyncTimeout));
    }

    private void customizeNotAllowHttpMethods(ConfigurableBesWebServerFactory factory, String notAllowHttpMethods) {
        factory.addConnectorCustomizers(connector -> connector.setNotAllowHttpMethods(notAllowHttpMethods));
    }

    /**
     * Passed as text under the property name "disableUploadTimeout". Converting it to the real
     * type is left to the connector's setProperty. customizeConnectionUploadTimeout and
     * customizeUseSendfile use the same string path.
     */
    private void customizeDisableUploadTimeout(ConfigurableBesWebServerFactory factory, Boolean disableUploadTimeout) {
        factory.addConnectorCustomizers(besWebConnector -> besWebConnector.setProperty("disableUploadTimeout",String.valueOf(disableUploadTimeout)));
    }

    private void customizeConnectionUploadTimeout(ConfigurableBesWebServerFactory factory, Integer connectionUploadTimeout) {
        factory.addConnectorCustomizers(besWebConnector -> besWebConnector.setProperty("connectionUploadTimeout",String.valueOf(connectionUploadTimeout)));
    }

    private void customizeMaxParameterCount(ConfigurableBesWebServerFactory factory, int maxParameterCount) {
        factory.addConnectorCustomizers(connector -> connector.setMaxParameterCount(maxParameterCount));
    }

    private void customizeMaxPartCount(ConfigurableBesWebServerFactory factory, int maxPartCount) {
        factory.addConnectorCustomizers(connector -> connector.setMaxPartCount(maxPartCount));
    }

    private void customizeMaxPartHeaderSize(ConfigurableBesWebServerFactory factory, int maxPartHeaderSize) {
        factory.addConnectorCustomizers(connector -> connector.setMaxPartHeaderSize(maxPartHeaderSize));
    }

    private void customizeRequestCharaterEncoding(ConfigurableBesWebServerFactory factory, String requestCharaterEncoding) {
        factory.addConnectorCustomizers(connector -> connector.setDefaultRequestCharacterEncoding(requestCharaterEncoding));
    }

    private void customizeResponseCharaterEncoding(ConfigurableBesWebServerFactory factory, String responseCharaterEncoding) {
        factory.addConnectorCustomizers(connector -> connector.setDefaultResponseCharacterEncoding(responseCharaterEncoding));
    }


    /**
     * Registers a connector customizer that sets the body-encoding-for-URI flag. The primitive
     * parameter means a null getter value would fail unboxing when the mapping calls this method.
     */
    private void customizeUseBodyEncodingForUri(ConfigurableBesWebServerFactory factory, boolean useBodyEncodingForUri) {
        factory.addConnectorCustomizers(connector -> {
            connector.setUseBodyEncodingForURI(useBodyEncodingForUri);
        });
    }

    private void customizeUseSendfile(ConfigurableBesWebServerFactory factory, Boolean useSendfile) {
        factory.addConnectorCustomizers(besWebConnector -> besWebConnector.setProperty("useSendfile",String.valueOf(useSendfile)));
    }

    /**
     * Returns early when there is no dispatcher section or when its rule group is empty. Otherwise
     * it builds the dispatcher configuration and rule list, creates a RequestDispatcher, and
     * registers it in the static RequestDispatcherRegistry under the fixed key
     * "global-request-dispatcher". It then queues a connector customizer that switches the
     * connector's endpoint to parse headers on the selector thread. If every rule is disabled, the
     * dispatcher is still created with an empty rule list.
     */
    private void buildRequestDispatcherRule(ConfigurableBesWebServerFactory factory,BesProperties.Bes bes){
        if (bes.getRequestDispatcher() == null || (bes.getRequestDispatcher().getRequestAllowRuleGroup().isEmpty())) {
            return;
        }
        List<RequestAllowRuleConfig> rules = getRequestAllowRuleConfigs(bes);
        RequestDispatcherConfig config = convertToDispatcherConfig(bes.getRequestDispatcher());
        RequestDispatcher globalAllowDispatcher = new RequestDispatcher(config);
        globalAllowDispatcher.configRules(rules);
        RequestDispatcherRegistry.register("global-request-dispatcher", globalAllowDispatcher);
        factory.addConnectorCustomizers(connector -> {
            try {
                // getEndpoint is declared on AbstractProtocol and is not public, so it is looked
                // up with getDeclaredMethod and made accessible before being invoked on the
                // connector's protocol handler.
                Method m = AbstractProtocol.class.getDeclaredMethod("getEndpoint");
                m.setAccessible(true);
                Object invoke = m.invoke(connector.getProtocolHandler());
                // Only the NioEndpoint imported here gets the selector-thread header parsing. Any
                // other endpoint type is left as it is.
                if (invoke instanceof NioEndpoint){
                    NioEndpoint nioEndpoint = (NioEndpoint)invoke;
                    nioEndpoint.setParseHeadersBySelectorThread(true);
                }
            } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException ex) {
                // Reflection failures are wrapped in an unchecked exception. It surfaces when the
                // factory runs its connector customizers, not during customize.
                throw new RuntimeException("Failed to set paramNioEndpoint:" + ex.getMessage(), ex);
            }
        });
    }

    /**
     * Copies only enabled rules, in the order the rule group lists them. The priority is converted
     * to text with String.valueOf, while the URL pattern and request timeout are copied as they
     * are.
     */
    private static List<RequestAllowRuleConfig> getRequestAllowRuleConfigs(BesProperties.Bes bes) {
        List<RequestAllowRuleConfig> rules = new ArrayList<>();
        for (BesRequestAllowRule requestAllowRule : bes.getRequestDispatcher().getRequestAllowRuleGroup()) {
            if (!requestAllowRule.isEnabled()){
                continue;
            }
            RequestAllowRuleConfig ruleConfig = new RequestAllowRuleConfig();
            ruleConfig.setUrlPattern(requestAllowRule.getUrlPattern());
            ruleConfig.setPriority(String.valueOf(requestAllowRule.getPriority()));
            ruleConfig.setRequestTimeout(requestAllowRule.getRequestTimeout());
            rules.add(ruleConfig);
        }
        return rules;
    }

    /**
     * Builds the dispatcher configuration from the bound bean. A cache size of zero or less is
     * replaced by 10240: for example, 0 becomes 10240 and 500 stays 500. A null property list adds
     * nothing, and the properties are added in list order.
     */
    private static RequestDispatcherConfig convertToDispatcherConfig(BesRequestDispatcher requestDispatcherBean){
        RequestDispatcherConfig config = new RequestDispatcherConfig();
        config.setCacheSupport(requestDispatcherBean.isCacheSupport());
        int cacheSize = 10240;
        int value = requestDispatcherBean.getCacheSize();
        if (value > 0) {
            cacheSize = value;
        }
        config.setCacheSize(cacheSize);
        List<Property> properties = requestDispatcherBean.getProperties();
        if(properties != null){
            for (Property property : properties) {
                config.addProperty(property.getName(), property.getValue());
            }
        }
        return config;
    }

    /**
     * Returns without registering anything when the group list is empty or when the first group
     * has no thread-pool references. Only the first group is checked. Groups without a listener
     * name are skipped. Every thread pool in the Bes section is then handed to the factory,
     * whether or not a group references it.
     */
    private void customizeThreadPoolGroup(ConfigurableBesWebServerFactory factory, BesProperties besProperties) {
        BesProperties.Bes bes = besProperties.getBes();
        List<BesThreadPoolGroup> besThreadPoolGroup = bes.getThreadPoolGroups();
        if (besThreadPoolGroup.isEmpty() || besThreadPoolGroup.get(0).getThreadPoolRef().isEmpty()){
            return;
        }
        for(BesThreadPoolGroup threadPoolGroup : besThreadPoolGroup){
            if (!StringUtils.hasLength(threadPoolGroup.getListenerName())){
                continue;
            }
            factory.addThreadPoolGroupExecutor(threadPoolGroup.getListenerName(),threadPoolGroup);
        }

        var besThreadPoolList = bes.getThreadPool();
        for(BesThreadPool besThreadPool : besThreadPoolList){
            factory.addThreadPoolExecutor(besThreadPool);
        }
    }

    /**
     * Overloads for int and long getters used as PropertyMapper predicates. Zero and negative
     * values both count as "not set".
     */
    private boolean isPositive(int value) {
        return value > 0;
    }

    private boolean isPositive(long value) {
        return value > 0;
    }


    /**
     * The Bes-level timeout wins whenever it is non-null. The top-level timeout is used only as a
     * fallback.
     */
    private Duration determineConnectionTimeout() {
        return besProperties.getBes().getConnectionTimeout()==null
                    ? besProperties.getConnectionTimeout() : besProperties.getBes().getConnectionTimeout();
    }

    /**
     * A negative DataSize marks the Bes-level header size as unset. For example, a Bes size of -1B
     * with a top-level size of 16KB yields 16KB. A zero Bes size counts as set and is returned,
     * and customize then drops it through isPositive.
     */
    private DataSize determineMaxHttpRequestHeaderSize() {
        return besProperties.getBes().getMaxHttpHeaderSize().isNegative()
                ? besProperties.getMaxHttpRequestHeaderSize() : besProperties.getBes().getMaxHttpHeaderSize();
    }

    /**
     * This is a three-step fallback. The general Bes header size wins first, then the Bes
     * response-specific size, then the top-level response size. For example, with sizes (-1B, 4KB)
     * the result is 4KB. With (8KB, 4KB) the result is 8KB, because the general size takes
     * precedence over the response-specific one.
     */
    private DataSize determineMaxHttpResponseHeaderSize() {
        BesProperties.Bes bes = besProperties.getBes();
        DataSize maxHttpHeaderSize = bes.getMaxHttpHeaderSize();
        DataSize maxHttpResponseHeaderSize = bes.getMaxHttpResponseHeaderSize();

        if (!maxHttpHeaderSize.isNegative()){
            return maxHttpHeaderSize;
        }else if(!maxHttpResponseHeaderSize.isNegative()){
            return maxHttpResponseHeaderSize;
        }
        return besProperties.getMaxHttpResponseHeaderSize();
    }

    /**
     * Prefers threads.minSpare when it is positive and otherwise returns the flat minSpareThreads
     * value. The result may still be zero or negative, and customize filters it with isPositive.
     */
    private int determineMinSpareThreads() {
        BesProperties.Bes bes = besProperties.getBes();
        int minSpare = bes.getThreads().getMinSpare();
        return minSpare > 0 ? minSpare : bes.getMinSpareThreads();
    }


    /**
     * Prefers threads.max when it is positive and otherwise falls back to the flat maxThreads
     * value. For example, max=0 and maxThreads=150 return 150.
     */
    private int determineMaxThreads() {
        BesProperties.Bes bes = besProperties.getBes();
        int max = bes.getThreads().getMax();
        return max > 0 ? max : bes.getMaxThreads();
    }

    /**
     * Prefers threads.maxQueueCapacity when it is positive and otherwise falls back to the flat
     * maxQueueSize value.
     */
    private int determineMaxQueueSize() {
        BesProperties.Bes bes = besProperties.getBes();
        int maxQueueCapacity = bes.getThreads().getMaxQueueCapacity();
        return maxQueueCapacity > 0 ? maxQueueCapacity : bes.getMaxQueueSize();
    }


    /**
     * The accept backlog is set only when the handler extends AbstractProtocol, and other handlers
     * are skipped. customizeMaxConnections and customizeConnectionTimeout use the same guard.
     */
    private void customizeAcceptCount(ConfigurableBesWebServerFactory factory, int acceptCount) {
        factory.addConnectorCustomizers((connector) -> {
            ProtocolHandler handler = connector.getProtocolHandler();
            if (handler instanceof AbstractProtocol) {
                AbstractProtocol<?> protocol = (AbstractProtocol<?>) handler;
                protocol.setAcceptCount(acceptCount);
            }
        });
    }

    /**
     * Uses the generic customizeHandler so that the int value reaches
     * AbstractProtocol.setProcessorCache only on compatible handlers.
     */
    private void customizeProcessorCache(ConfigurableBesWebServerFactory factory, int processorCache) {
        customizeHandler(factory, processorCache, AbstractProtocol.class, AbstractProtocol::setProcessorCache);
    }


    private void customizeMaxConnections(ConfigurableBesWebServerFactory factory, int maxConnections) {
        factory.addConnectorCustomizers((connector) -> {
            ProtocolHandler handler = connector.getProtocolHandler();
            if (handler instanceof AbstractProtocol) {
                AbstractProtocol<?> protocol = (AbstractProtocol<?>) handler;
                protocol.setMaxConnections(maxConnections);
            }
        });
    }

    private void customizeConnectionTimeout(ConfigurableBesWebServerFactory factory, Duration connectionTimeout) {
        factory.addConnectorCustomizers((connector) -> {
            ProtocolHandler handler = connector.getProtocolHandler();
            if (handler instanceof AbstractProtocol) {
                AbstractProtocol<?> protocol = (AbstractProtocol<?>) handler;
                // The Duration is converted to milliseconds and narrowed to int. For example,
                // PT20S becomes 20000. The cast keeps only the low 32 bits, so durations beyond
                // Integer.MAX_VALUE milliseconds do not keep their value.
                protocol.setConnectionTimeout((int) connectionTimeout.toMillis());
            }
        });
    }

    /**
     * Passed as text under the property name "maxKeepAliveRequests", leaving conversion to the
     * connector's setProperty.
     */
    private void customizeMaxKeepaliveRequests(ConfigurableBesWebServerFactory factory, int maxKeepaliveRequests) {
        factory.addConnectorCustomizers((connector)-> {
            connector.setProperty("maxKeepAliveRequests", String.valueOf(maxKeepaliveRequests));
        });
    }

    /**
     * The keep-alive timeout is written in three places. It is set as a text connector property.
     * It is set as a long in milliseconds on every HTTP/2 upgrade protocol registered with the
     * handler when the customizer runs. It is also set as an int on the handler when the handler
     * extends AbstractProtocol. For example, PT30S sets 30000 in all three places.
     */
    private void customizeKeepaliveTimeout(ConfigurableBesWebServerFactory factory, Duration keepAliveTimeout) {
        factory.addConnectorCustomizers((connector) -> {
            connector.setProperty("keepAliveTimeout", String.valueOf((keepAliveTimeout.toMillis())));
            ProtocolHandler handler = connector.getProtocolHandler();
            for (UpgradeProtocol upgradeProtocol : handler.findUpgradeProtocols()) {
                if (upgradeProtocol instanceof Http2Protocol) {
                    Http2Protocol http2Protocol = (Http2Protocol)upgradeProtocol;
                    http2Protocol.setKeepAliveTimeout(keepAliveTimeout.toMillis());
                }
            }
            if (handler instanceof AbstractProtocol) {
                AbstractProtocol<?> protocol = (AbstractProtocol<?>) handler;
                protocol.setKeepAliveTimeout((int) keepAliveTimeout.toMillis());
            }
        });
    }

    /**
     * Passed as text under the property name "maxHeaderCount", in the same way as the keep-alive
     * request limit.
     */
    private void customizeMaxHeaderCount(ConfigurableBesWebServerFactory factory, int maxHeaderCount) {
        factory.addConnectorCustomizers((connector) -> {
            connector.setProperty("maxHeaderCount", String.valueOf(maxHeaderCount));
        });
    }

    private void customizeMaxOutputBufferSize(ConfigurableBesWebServerFactory factory, Integer maxOutputBufferSize) {
        factory.addConnectorCustomizers(connector -> {
            connector.setMaxOutputBufferSize(maxOutputBufferSize);
        });
    }

    /**
     * Registered per context. It controls whether a request for the bare context root is
     * redirected by the mapper.
     */
    private void customizeRedirectContextRoot(ConfigurableBesWebServerFactory factory, boolean redirectContextRoot) {
        factory.addContextCustomizers((context) -> {
            context.setMapperContextRootRedirectEnabled(redirectContextRoot);
        });
    }

    /**
     * Turns each Character into a one-character string and concatenates them with no separator. An
     * empty list gives "".
     */
    private String joinCharacters(List<Character> content) {
        return content.stream().map(String::valueOf).collect(Collectors.joining());
    }

    /**
     * The joined string is set as a text connector property named "relaxedPathChars".
     * customizeRelaxedQueryChars does the same for "relaxedQueryChars".
     */
    private void customizeRelaxedPathChars(ConfigurableBesWebServerFactory factory, String relaxedChars) {
        factory.addConnectorCustomizers((connector) -> {
        connector.setProperty("relaxedPathChars",relaxedChars);
        });
    }

    private void customizeRelaxedQueryChars(ConfigurableBesWebServerFactory factory, String relaxedChars) {
        factory.addConnectorCustomizers((connector) -> {
            connector.setProperty("relaxedQueryChars",relaxedChars);
        });
    }

    /**
     * Applies only to HTTP/1.1-family handlers. For other handler types the flag is ignored.
     */
    private void customizeRejectIllegalHeader(ConfigurableBesWebServerFactory factory,
            boolean getRejectIllegalHeader) {
        factory.addConnectorCustomizers((connector) -> {
            ProtocolHandler handler = connector.getProtocolHandler();
            if (handler instanceof AbstractHttp11Protocol<?>) {
                ((AbstractHttp11Protocol<?>) handler).setRejectIllegalHeader(getRejectIllegalHeader);
            }
        });
    }

    /**
     * First applies the section's free-form map onto the Remoteip bean itself, so map entries can
     * set bean fields before they are read below. A RemoteIpValve is added only when a protocol
     * header or remote-IP header has text, or when forward headers are enabled or detected. An
     * empty protocol header falls back to "X-Forwarded-Proto". An empty remote-IP header leaves
     * the valve's own default in place. The valve is registered as an engine valve.
     */
    private void customizeRemoteIpValve(ConfigurableBesWebServerFactory factory) {
        BesProperties.Bes.Remoteip remoteIpProperties = besProperties.getBes().getRemoteip();
        applyProperties(remoteIpProperties.getProperties(),remoteIpProperties);
        String protocolHeader = remoteIpProperties.getProtocolHeader();
        String remoteIpHeader = remoteIpProperties.getRemoteIpHeader();
        if (StringUtils.hasText(protocolHeader) || StringUtils.hasText(remoteIpHeader)
                || getOrDeduceUseForwardHeaders()) {
            RemoteIpValve valve = new RemoteIpValve();
            valve.setProtocolHeader(StringUtils.hasLength(protocolHeader) ? protocolHeader : "X-Forwarded-Proto");
            if (StringUtils.hasLength(remoteIpHeader)) {
                valve.setRemoteIpHeader(remoteIpHeader);
            }
            valve.setTrustedProxies(remoteIpProperties.getTrustedProxies());
            valve.setInternalProxies(remoteIpProperties.getInternalProxies());
            try {
                valve.setHostHeader(remoteIpProperties.getHostHeader());
            }
            catch (NoSuchMethodError ex) {
                // ignored when the valve does not provide this method
            }
            valve.setPortHeader(remoteIpProperties.getPortHeader());
            valve.setProtocolHeaderHttpsValue(remoteIpProperties.getProtocolHeaderHttpsValue());

            factory.addEngineValves(valve);
        }
    }

    /**
     * Decides whether forward headers are used, in this order. An explicit useForwardHeaders flag
     * wins. Otherwise a forward-headers strategy decides, and only NATIVE counts as true, so any
     * other strategy yields false. With neither set, it returns true only if a cloud platform is
     * detected from the environment and that platform uses forward headers.
     */
    private boolean getOrDeduceUseForwardHeaders() {
        if (besProperties.isUseForwardHeaders() != null) {
            return besProperties.isUseForwardHeaders();
        }
        if (besProperties.getForwardHeadersStrategy() != null) {
            return besProperties.getForwardHeadersStrategy() == BesProperties.ForwardHeadersStrategy.NATIVE;
        }
        CloudPlatform platform = CloudPlatform.getActive(this.environment);
        return platform != null && platform.isUsingForwardHeaders();
    }

    private void customizeSelfTuning(ConfigurableBesWebServerFactory factory, Boolean selfTuning) {
        factory.setSelfTuning(selfTuning);
    }

    private void customizeVirtualThread(ConfigurableBesWebServerFactory factory, Boolean virtualThread) {
        factory.setVirtualThread(virtualThread);
    }

    private void customizeGmsslEnabled(ConfigurableBesWebServerFactory factory, Boolean gmsslEnabled) {
        factory.setGmsslEnabled(gmsslEnabled);
    }

    private void customizeSslEnabled(ConfigurableBesWebServerFactory factory, Boolean sslEnabled) {
        factory.setSslEnabled(sslEnabled);
    }

    private void customizeRegisterBesDefaultServlet(ConfigurableBesWebServerFactory factory, Boolean registerDefaultServlet) {
        factory.setRegisterBesDefaultServlet(registerDefaultServlet);
    }

    private void customizeGmCertType(ConfigurableBesWebServerFactory factory, String gmCertType) {
        factory.setGmCertType(gmCertType);
    }

    /**
     * Each executor setting is its own executor customizer. The factory applies it to the executor
     * it creates, so nothing is set until then.
     */
    private void customizeMaxThreads(ConfigurableBesWebServerFactory factory, int maxThreads) {
        factory.addExecutorCustomizers(executor -> executor.setMaxThreads(maxThreads));
    }

    private void customizeMinThreads(ConfigurableBesWebServerFactory factory, int minSpareThreads) {
        factory.addExecutorCustomizers(executor -> executor.setMinSpareThreads(minSpareThreads));
    }

    private void customizeMaxQueueSize(ConfigurableBesWebServerFactory factory, int maxQueueSize) {
        factory.addExecutorCustomizers(executor -> executor.setMaxQueueSize(maxQueueSize));
    }

    private void customizeMaxIdleTime(ConfigurableBesWebServerFactory factory, int maxIdleTime) {
        factory.addExecutorCustomizers(executor -> executor.setMaxIdleTime(maxIdleTime));
    }

    /**
     * Runs after the typed executor customizers registered earlier in customize. It maps free-form
     * keys onto the executor through applyProperties.
     */
    private void customizeExecutor(ConfigurableBesWebServerFactory factory,HashMap<String, Object> properties) {
        factory.addExecutorCustomizers(executor -> applyProperties(properties,executor));
    }


    /**
     * Applies the section's free-form map to the VirtualServer bean right away, then registers a
     * customizer for the default host. That customizer reads the bean later. It adds the
     * comma-separated host aliases. It reuses an existing stuck-thread, remote-address or
     * single-sign-on valve from the host pipeline and adds one only where none of that type is
     * present. It always applies the stuck-thread threshold and the background delay.
     */
    private void customizeVirtualServer(ConfigurableBesWebServerFactory factory) {
        BesProperties.Bes bes = besProperties.getBes();
        BesProperties.Bes.VirtualServer virtualServer = bes.getVirtualServer();
        applyProperties(virtualServer.getProperties(),virtualServer);
        factory.addVirtualServerCustomizers(defaultHost -> {
            String hosts = virtualServer.getHosts();
            if (!StringUtils.isEmpty(hosts)) {
                // Trims the whole list, then splits on commas along with any surrounding
                // whitespace. For example, " a.example , b.example " becomes the aliases
                // "a.example" and "b.example".
                String[] aliases = hosts.trim().split("\\s*,\\s*");
                for (String alias : aliases) {
                    defaultHost.addAlias(alias);
                }
            }
            StuckThreadDetectionValve stuckThreadDetectionValve = null;
            RemoteAddrValve remoteAddrValve = null;
            SingleSignOn singleSignOn = null;
            Valve[] valves = defaultHost.getPipeline().getValves();
            // If the pipeline holds more than one valve of the same type, the last one found is
            // kept, because later matches overwrite earlier ones.
            for (Valve valve : valves) {
                if (valve instanceof StuckThreadDetectionValve) {
                    stuckThreadDetectionValve = (StuckThreadDetectionValve) valve;
                } else if (valve instanceof RemoteAddrValve) {
                    remoteAddrValve = (RemoteAddrValve) valve;
                } else if (valve instanceof SingleSignOn) {
                    singleSignOn = (SingleSignOn) valve;
                }
            }
            if (stuckThreadDetectionValve == null) {
                stuckThreadDetectionValve = new StuckThreadDetectionValve();
                defaultHost.getPipeline().addValve(stuckThreadDetectionValve);
            }
            stuckThreadDetectionValve.setThreshold(virtualServer.getStuckThreadMaxTime());
            defaultHost.setBackgroundProcessorDelay(virtualServer.getStuckThreadTimerInterval());
            // A RemoteAddrValve is needed only when an allow or deny pattern is set. Each pattern
            // is then applied separately, so setting only deny leaves the valve's allow pattern as
            // it was.
            if (!(StringUtils.isEmpty(virtualServer.getAllowRemoteAddress()))
                    || !(StringUtils.isEmpty(virtualServer.getDenyRemoteAddress()))) {
                if (remoteAddrValve == null) {
                    remoteAddrValve = new RemoteAddrValve();
                    defaultHost.getPipeline().addValve(remoteAddrValve);
                }
                if (!StringUtils.isEmpty(virtualServer.getAllowRemoteAddress())) {
                    remoteAddrValve.setAllow(virtualServer.getAllowRemoteAddress());
                }
                if (!StringUtils.isEmpty(virtualServer.getDenyRemoteAddress())) {
                    remoteAddrValve.setDeny(virtualServer.getDenyRemoteAddress());
                }
            }
            // Single sign-on is added only when enabled. The cookie domain is copied even when it
            // is empty.
            if (virtualServer.isSingleSignOn()) {
                if (singleSignOn == null) {
                    singleSignOn = new SingleSignOn();
                    defaultHost.getPipeline().addValve(singleSignOn);
                }
                singleSignOn.setCookieDomain(virtualServer.getCookieDomain());
            }
        });
    }

    /**
     * Handles the single jdbc entry, if present, and then every entry in the jdbcx list.
     * getJdbcx() is iterated directly, so it must be non-null.
     */
    private void customizeJdbcResources(ConfigurableBesWebServerFactory factory) {
        BesJdbcResource jdbc = besProperties.getBes().getJdbc();
        if(jdbc != null){
            customizeJdbcResource(jdbc, factory);
        }
        List<BesJdbcResource> jdbcResources = besProperties.getBes().getJdbcx();
        for(BesJdbcResource jdbcResource : jdbcResources){
            customizeJdbcResource(jdbcResource,factory);
        }
    }

    /**
     * Skips the resource unless it has a name and is enabled. Otherwise it registers a naming
     * customizer that builds a Shareable, Container-authenticated, singleton ContextResource. The
     * resource gets a JMX name derived from the resource name and uses BasicDataSourceFactory as
     * its factory, and the pool settings are stored as text properties. Optional values are added
     * only when set. Boolean flags are always written. Everything runs inside the lambda,
     * including password decryption, so it happens when the factory builds its naming resources.
     */
    private void customizeJdbcResource(BesJdbcResource jdbcResource,
            ConfigurableBesWebServerFactory factory) {
        String name = jdbcResource.getName();
        if(StringUtils.hasLength(name) && jdbcResource.isEnabled()){
            factory.addJdbcResourceCustomizers(namingResources -> {
                ContextResource contextResource = new ContextResource();
                contextResource.setName(name);
                contextResource.setType(jdbcResource.getResourceType());
                contextResource.setScope("Shareable");
                contextResource.setAuth("Container");
                contextResource.setSingleton(true);
                contextResource.setProperty("scope","Shareable");
                contextResource.setProperty("auth","Container");
                contextResource.setProperty("name",name);
                contextResource.setProperty("jmxName","com.talvazo.enterprise.management:type=datasources,name=" + name);
                contextResource.setProperty("factory", BasicDataSourceFactory.class.getName());
                String driverClassName = jdbcResource.getDriverClassName();
                if(StringUtils.hasLength(driverClassName)){
                    contextResource.setProperty("driverClassName",driverClassName);
                }
                String url = jdbcResource.getUrl();
                if(StringUtils.hasLength(url)){
                    contextResource.setProperty("url",url);
                }
                String username = jdbcResource.getUsername();
                if(StringUtils.hasLength(username)){
                    contextResource.setProperty("username",username);
                }
                String password = jdbcResource.getPassword();
                if(StringUtils.hasLength(password)){
                    // The password is decrypted only if the cipher provider recognises it as
                    // cipher text, and plain passwords are stored as they are. Any exception from
                    // checking or decrypting is rethrown unchecked and aborts building the naming
                    // resources.
                    CipherAlgorithmProviderFactory algorithmProviderFactory = CipherAlgorithmProviderFactory.getInstance();
                    try {
                        if(algorithmProviderFactory.isCipherText(password)){
                            password = algorithmProviderFactory.decrypt(password);
                        }
                    }catch (Exception e){
                        throw new RuntimeException(e);
                    }
                    contextResource.setProperty("password",password);
                }
                Integer initialPoolSize = jdbcResource.getInitialPoolSize();
                if(initialPoolSize != null){
                    contextResource.setProperty("initialPoolSize",String.valueOf(initialPoolSize));
                }
                Integer minIdle = jdbcResource.getMinIdle();
                if(minIdle !=null){
                    contextResource.setProperty("minIdle",String.valueOf(minIdle));
                }
                Integer maxPoolSize = jdbcResource.getMaxPoolSize();
                if(maxPoolSize != null){
                    contextResource.setProperty("maxPoolSize",String.valueOf(maxPoolSize));
                }
                Long maxWaitTimeInMillis = jdbcResource.getMaxWaitTimeInMillis();
                if(maxWaitTimeInMillis != null){
                    contextResource.setProperty("maxWaitTimeInMillis",String.valueOf(maxWaitTimeInMillis));
                }
                String validationQuery = jdbcResource.getValidationQuery();
                if(StringUtils.hasLength(validationQuery)){
                    contextResource.setProperty("validationQuery",validationQuery);
                }
                boolean testOnBorrow = jdbcResource.isTestOnBorrow();
                contextResource.setProperty("testOnBorrow",String.valueOf(testOnBorrow));
                boolean testWhileIdle = jdbcResource.isTestWhileIdle();
                contextResource.setProperty("testWhileIdle",String.valueOf(testWhileIdle));
                boolean failAllConnection = jdbcResource.isFailAllConnection();
                contextResource.setProperty("failAllConnection",String.valueOf(failAllConnection));
                Integer idleTimeout = jdbcResource.getIdleTimeout();
                if(idleTimeout != null){
                    contextResource.setProperty("idleTimeout",String.valueOf(idleTimeout));
                }
                Integer maxEvictableIdleTimeout = jdbcResource.getMaxEvictableIdleTimeout();
                if(maxEvictableIdleTimeout != null){
                    contextResource.setProperty("maxEvictableIdleTimeout",String.valueOf(maxEvictableIdleTimeout));
                }
                Integer connectionLeakTimeoutInSeconds = jdbcResource.getConnectionLeakTimeoutInSeconds();
                if(connectionLeakTimeoutInSeconds != null ){
                    contextResource.setProperty("connectionLeakTimeoutInSeconds",String.valueOf(connectionLeakTimeoutInSeconds));
                }
                Integer timeBetweenEvictionRunsMillis = jdbcResource.getTimeBetweenEvictionRunsMillis();
                if(timeBetweenEvictionRunsMillis!=null){
                    contextResource.setProperty("timeBetweenEvictionRunsMillis",String.valueOf(timeBetweenEvictionRunsMillis));
                }else{
                    int dataToCalculate;
                    // Runs only when timeBetweenEvictionRunsMillis is unset. If both timeouts are
                    // positive the smaller one wins; otherwise the larger is taken, which is the
                    // single positive one when exactly one is set. An unset timeout counts as
                    // zero.
                    if(idleTimeout != null && connectionLeakTimeoutInSeconds != null && idleTimeout > 0 && connectionLeakTimeoutInSeconds > 0){
                        dataToCalculate = Math.min(idleTimeout,connectionLeakTimeoutInSeconds);
                    }else{
                        dataToCalculate = Math.max(idleTimeout == null ? 0 : idleTimeout,
                                connectionLeakTimeoutInSeconds == null ? 0 : connectionLeakTimeoutInSeconds);
                    }

                    if(dataToCalculate > 0){
                        // Scales the chosen timeout in seconds to one third of it in milliseconds,
                        // then caps it at the system-property limit. For example, idle=300 and
                        // leak=120 choose 120, giving 120*1000/3 = 40000, which stays 40000. With
                        // only idle=600 the result is 200000, which the default limit caps at
                        // 60000.
                        int finalValue = Math.min((dataToCalculate * 1000) / 3, Integer.valueOf(timeBetweenEvictionRunsMillisUpper));
                        contextResource.setProperty("timeBetweenEvictionRunsMillis",String.valueOf(finalValue));
                    }else{
                        // With no positive timeout available, the limit's text is copied as it is,
                        // so the default writes "60000".
                        contextResource.setProperty("timeBetweenEvictionRunsMillis",timeBetweenEvictionRunsMillisUpper);
                    }
                }
                Integer numTestsPerEvictionRun = jdbcResource.getNumTestsPerEvictionRun();
                if(numTestsPerEvictionRun != null ){
                    if(numTestsPerEvictionRun >= 0){
                        contextResource.setProperty("numTestsPerEvictionRun",String.valueOf(numTestsPerEvictionRun));
                    }else if(maxPoolSize != null){
                        // a negative value divides the pool size, rounding up
                        int finalValue = (int)Math.ceil( (double) maxPoolSize / Math.abs(numTestsPerEvictionRun));
                        // Example: maxPoolSize=20 and numTestsPerEvictionRun=-3 give ceil(20/3.0)
                        // = 7. A negative value with no maxPoolSize sets no property at all.
                        contextResource.setProperty("numTestsPerEvictionRun",String.valueOf(finalValue));
                    }
                }else{
                    // With numTestsPerEvictionRun unset, the pool size is copied instead. If
                    // maxPoolSize is also null, String.valueOf produces the text "null".
                    contextResource.setProperty("numTestsPerEvictionRun",String.valueOf(maxPoolSize));
                }
                Integer fetchSize = jdbcResource.getFetchSize();
                if(fetchSize != null){
                    contextResource.setProperty("fetchSize",String.valueOf(fetchSize));
                }
                Integer validationQueryTimeout = jdbcResource.getValidationQueryTimeout();
                if(validationQueryTimeout != null){
                    contextResource.setProperty("validationQueryTimeout",String.valueOf(validationQueryTimeout));
                }
                Integer validateAtmostOncePeriodInSeconds = jdbcResource.getValidateAtmostOncePeriodInSeconds();
                if(validateAtmostOncePeriodInSeconds != null){
                    contextResource.setProperty("validateAtmostOncePeriodInSeconds",String.valueOf(validateAtmostOncePeriodInSeconds));
                }
                Integer statementCacheSize = jdbcResource.getStatementCacheSize();
                if(statementCacheSize != null){
                    contextResource.setProperty("statementCacheSize",String.valueOf(statementCacheSize));
                }
                boolean poolPreparedStatements = jdbcResource.isPoolPreparedStatements();
                contextResource.setProperty("poolPreparedStatements",String.valueOf(poolPreparedStatements));
                boolean poolStatements = jdbcResource.isPoolStatements();
                contextResource.setProperty("poolStatements",String.valueOf(poolStatements));
                Integer statementTimeoutInSeconds = jdbcResource.getStatementTimeoutInSeconds();
                if(statementTimeoutInSeconds != null){
                    contextResource.setProperty("statementTimeoutInSeconds",String.valueOf(statementTimeoutInSeconds));
                }
                Integer maxConnectionAge = jdbcResource.getMaxConnectionAge();
                if(maxConnectionAge != null){
                    contextResource.setProperty("maxConnectionAge",String.valueOf(maxConnectionAge));
                }
                String isolationLevel = jdbcResource.getIsolationLevel();
                if(StringUtils.hasLength(isolationLevel)){
                    contextResource.setProperty("isolationLevel",isolationLevel);
                }
                boolean accessToUnderlyingConnectionAllowed = jdbcResource.isAccessToUnderlyingConnectionAllowed();
                contextResource.setProperty("accessToUnderlyingConnectionAllowed",String.valueOf(accessToUnderlyingConnectionAllowed));
                boolean enableLeakageRecovery = jdbcResource.isEnableLeakageRecovery();
                contextResource.setProperty("enableLeakageRecovery",String.valueOf(enableLeakageRecovery));
                boolean logAbandoned = jdbcResource.isLogAbandoned();
                contextResource.setProperty("logAbandoned",String.valueOf(logAbandoned));
                boolean enableAutoCommitOnReturn = jdbcResource.isEnableAutoCommitOnReturn();
                contextResource.setProperty("enableAutoCommitOnReturn",String.valueOf(enableAutoCommitOnReturn));
                boolean rollbackOnReturn = jdbcResource.isRollbackOnReturn();
                contextResource.setProperty("rollbackOnReturn",String.valueOf(rollbackOnReturn));
                String defaultCatalog = jdbcResource.getDefaultCatalog();
                if(StringUtils.hasLength(defaultCatalog)){
                    contextResource.setProperty("defaultCatalog",defaultCatalog);
                }
                boolean sqlTrace = jdbcResource.isSqlTrace();
                contextResource.setProperty("sqlTrace",String.valueOf(sqlTrace));
                Integer maxQueries = jdbcResource.getMaxQueries();
                if(maxQueries != null){
                    contextResource.setProperty("maxQueries",String.valueOf(maxQueries));
                }
                boolean logFailed = jdbcResource.isLogFailed();
                contextResource.setProperty("logFailed",String.valueOf(logFailed));
                boolean logSlow = jdbcResource.isLogSlow();
                contextResource.setProperty("logSlow",String.valueOf(logSlow));
                boolean usingTrace = jdbcResource.isUsingTrace();
                contextResource.setProperty("usingTrace",String.valueOf(usingTrace));
                String connectionInitSqls = jdbcResource.getConnectionInitSqls();
                if(StringUtils.hasLength(connectionInitSqls)){
                    contextResource.setProperty("connectionInitSqls",connectionInitSqls);
                }
                boolean fairness = jdbcResource.isFairness();
                contextResource.setProperty("fairness",String.valueOf(fairness));
                boolean enableSharingResources = jdbcResource.isEnableSharingResources();
                contextResource.setProperty("enableSharingResources",String.valueOf(enableSharingResources));
                Integer minFailureCountToSuspend = jdbcResource.getMinFailureCountToSuspend();
                if(minFailureCountToSuspend != null){
                    contextResource.setProperty("minFailureCountToSuspend",String.valueOf(minFailureCountToSuspend));
                }
                Integer standbySize = jdbcResource.getStandbySize();
                if(standbySize != null){
                    contextResource.setProperty("standbySize",String.valueOf(standbySize));
                }
                Integer standbyLevel = jdbcResource.getStandbyLevel();
                if(standbyLevel != null){
                    contextResource.setProperty("standbyLevel",String.valueOf(standbyLevel));
                }
                boolean asyncCloseConnection = jdbcResource.isAsyncCloseConnection();
                contextResource.setProperty("asyncCloseConnection",String.valueOf(asyncCloseConnection));
                boolean abandonedUsageTracking = jdbcResource.isAbandonedUsageTracking();
                contextResource.setProperty("abandonedUsageTracking",String.valueOf(abandonedUsageTracking));
                boolean sharingResourcesAfterReturn = jdbcResource.isSharingResourcesAfterReturn();
                contextResource.setProperty("sharingResourcesAfterReturn",String.valueOf(sharingResourcesAfterReturn));
                boolean registryCompatibleMbean = jdbcResource.isRegistryCompatibleMbean();
                contextResource.setProperty("registryCompatibleMbean",String.valueOf(registryCompatibleMbean));
                boolean lifo = jdbcResource.isLifo();
                contextResource.setProperty("lifo",String.valueOf(lifo));
                boolean createOnInitialize = jdbcResource.isCreateOnInitialize();
                contextResource.setProperty("createOnInitialize",String.valueOf(createOnInitialize));
                // Each free-form property is also written as its own resource property. Because
                // these writes come after the typed ones, a property with the same name as a typed
                // setting replaces it. getProperties() is iterated directly, so it must be
                // non-null.
                List<Property> properties = jdbcResource.getProperties();
                for(Property property : properties){
                    String propName = property.getName();
                    String propValue = property.getValue();
                    contextResource.setProperty(propName,propValue);
                }

                // Joins the same entries into one "name=value" string separated by semicolons,
                // with no trailing separator. For example, entries a=1 and b=2 give "a=1;b=2". An
                // empty list leaves connectionProperties unset.
                if(properties.size() > 0){
                    StringBuilder connectionProperties = new StringBuilder();
                    int index = 0;
                    for(Property property : properties){
                        index++;
                        String propName = property.getName();
                        String propValue = property.getValue();
                        connectionProperties.append(propName).append("=").append(propValue);
                        if(index < properties.size()){
                            connectionProperties.append(";");
                        }
                    }
                    contextResource.setProperty("connectionProperties",connectionProperties.toString());
                }
                namingResources.addResource(contextResource);
            });
        }
    }

    /**
     * Sets the general maximum header size, in bytes, on HTTP/1.1-family handlers. It uses the
     * same instanceof guard as the request and response header-size methods.
     */
    private void customizeMaxHttpHeaderSize(ConfigurableBesWebServerFactory factory,int maxHttpHeaderSize) {
        factory.addConnectorCustomizers(connector -> {
            ProtocolHandler handler = connector.getProtocolHandler();
            if (handler instanceof AbstractHttp11Protocol) {
                AbstractHttp11Protocol<?> protocol = (AbstractHttp11Protocol) handler;
                protocol.setMaxHttpHeaderSize(maxHttpHeaderSize);
            }
        });
    }



    /**
     * Affects only HTTP/1.1-family handlers. It sets whether responses carry a Keep-Alive header.
     */
    private void customizeUseKeepAliveResponseHeader(ConfigurableBesWebServerFactory factory, boolean useKeepAliveResponseHeader) {
        factory.addConnectorCustomizers((connector) -> {
            ProtocolHandler handler = connector.getProtocolHandler();
            if (handler instanceof AbstractHttp11Protocol<?>) {
                ((AbstractHttp11Protocol<?>) handler).setUseKeepAliveResponseHeader(useKeepAliveResponseHeader);
            }
        });
    }



    /**
     * The byte count comes from customize after isPositive filtering, so only positive sizes reach
     * setMaxHttpRequestHeaderSize.
     */
    private void customizeMaxHttpRequestHeaderSize(ConfigurableBesWebServerFactory factory,
                                                   int maxHttpRequestHeaderSize) {
        factory.addConnectorCustomizers((connector) -> {
            ProtocolHandler handler = connector.getProtocolHandler();
            if (handler instanceof AbstractHttp11Protocol) {
                AbstractHttp11Protocol<?> protocol = (AbstractHttp11Protocol) handler;
                protocol.setMaxHttpRequestHeaderSize(maxHttpRequestHeaderSize);
            }
        });
    }

    /**
     * Same shape as the request variant. The size comes from determineMaxHttpResponseHeaderSize
     * after conversion to bytes and positive filtering.
     */
    private void customizeMaxHttpResponseHeaderSize(ConfigurableBesWebServerFactory  factory,
                                                    int maxHttpResponseHeaderSize) {
        factory.addConnectorCustomizers((connector) -> {
            ProtocolHandler handler = connector.getProtocolHandler();
            if (handler instanceof AbstractHttp11Protocol) {
                AbstractHttp11Protocol<?> protocol = (AbstractHttp11Protocol) handler;
                protocol.setMaxHttpResponseHeaderSize(maxHttpResponseHeaderSize);
            }
        });
    }

    /**
     * Uses the generic customizeHandler with a method reference, so only AbstractHttp11Protocol
     * handlers receive the swallow size.
     */
    private void customizeMaxSwallowSize(ConfigurableBesWebServerFactory factory, int maxSwallowSize) {
        customizeHandler(factory, maxSwallowSize, AbstractHttp11Protocol.class,
                AbstractHttp11Protocol::setMaxSwallowSize);
    }

    /**
     * Calls the connector's setMaxPostSize directly, with no handler type check. Both post-size
     * mappings in customize end here.
     */
    private void customizeMaxHttpFormPostSize(ConfigurableBesWebServerFactory factory, int maxHttpFormPostSize) {
        factory.addConnectorCustomizers((connector) -> {
            connector.setMaxPostSize(maxHttpFormPostSize);
        });
    }

    /**
     * Creates a new AccessLogValve, copies each access-log setting onto it, and registers it as an
     * engine valve. Time-based rotation is on if either isRotatableByTime or isRotate is true.
     * Encoding and locale are copied only when they contain text. The free-form map is applied
     * last, so its entries replace any typed value set above on the same valve.
     */
    private void customizeAccessLog(ConfigurableBesWebServerFactory factory) {
        BesProperties.Bes besServer = besProperties.getBes();
        AccessLogValve valve = new AccessLogValve();
        PropertyMapper map = PropertyMapper.get();
        BesProperties.Bes.Accesslog accessLogConfig = besServer.getAccesslog();
        map.from(accessLogConfig.getConditionIf()).to(valve::setConditionIf);
        map.from(accessLogConfig.getConditionUnless()).to(valve::setConditionUnless);
        map.from(accessLogConfig.getPattern()).to(valve::setPattern);
        map.from(accessLogConfig.isRotatableByTime()
                || accessLogConfig.isRotate()).to(valve::setRotatableByTime);
        map.from(accessLogConfig.isRotatableBySize()).to(valve::setRotatableBySize);
        map.from(accessLogConfig.getDirectory()).to(valve::setDirectory);
        map.from(accessLogConfig.getPrefix()).to(valve::setPrefix);
        map.from(accessLogConfig.getSuffix()).to(valve::setSuffix);
        map.from(accessLogConfig.getEncoding()).whenHasText().to(valve::setEncoding);
        map.from(accessLogConfig.getLocale()).whenHasText().to(valve::setLocale);
        map.from(accessLogConfig.isCheckExists()).to(valve::setCheckExists);
        map.from(accessLogConfig.isRenameOnRotate()).to(valve::setRenameOnRotate);
        map.from(accessLogConfig.getFileDateFormat()).to(valve::setFileDateFormat);
        map.from(accessLogConfig.isIpv6Canonical()).to(valve::setIpv6Canonical);
        map.from(accessLogConfig.isRequestAttributesEnabled()).to(valve::setRequestAttributesEnabled);
        map.from(accessLogConfig.isBuffered()).to(valve::setBuffered);
        map.from(accessLogConfig.getRotationSize()).to(valve::setRotationSize);
        map.from(accessLogConfig.getMaxHistoryFiles()).to(valve::setMaxHistoryFiles);
        map.from(accessLogConfig.getMaxRetainDays()).to(valve::setMaxRetainDays);
        map.from(accessLogConfig.getCleanupByFileTimestamp()).to(valve::setCleanupByFileTimestamp);
        map.from(accessLogConfig.getRotationTimeSpan()).to(valve::setRotationTimeSpan);
        map.from(accessLogConfig.getRotationStartTime()).to(valve::setRotationStartTime);
        applyProperties(besServer.getAccesslog().getProperties(),valve);
        factory.addEngineValves(valve);
    }

    /**
     * Registers a lifecycle listener on each context that acts only on the "configure_start"
     * event, when the context's resources object is available. A blank cacheObjectMaxSize is
     * skipped. A non-blank value goes through Integer.parseInt, so non-numeric text throws there.
     * The cache TTL becomes milliseconds, for example PT5S gives 5000. The nullable isAllowCaching
     * flag wins over getCachingAllowed. The free-form map is applied last.
     */
    private void customizeStaticResources(ConfigurableBesWebServerFactory factory) {
        BesProperties.Bes.Resource resource = besProperties.getBes().getResource();
        factory.addContextCustomizers(besContext -> {
            besContext.addLifecycleListener(event -> {
                if (event.getType().equals("configure_start")) {
                    besContext.getResources().setAllowLinking(resource.getAllowLinking());
                    String objectMaxSize = resource.getCacheObjectMaxSize();
                    if (objectMaxSize != null && objectMaxSize.trim().length() != 0){
                        besContext.getResources().setCacheObjectMaxSize(Integer.parseInt(objectMaxSize));
                    }
                    if (resource.getCacheTtl() != null) {
                        long ttl = resource.getCacheTtl().toMillis();
                        besContext.getResources().setCacheTtl(ttl);
                    }
                    if (resource.isAllowCaching() != null){
                        besContext.getResources().setCachingAllowed(resource.isAllowCaching());
                    }else{
                        besContext.getResources().setCachingAllowed(resource.getCachingAllowed());
                    }
                    besContext.getResources().setTrackLockedFiles(resource.getTrackLockedFiles());
                    applyProperties(resource.getProperties(),besContext.getResources());
                    }
                });
        });
    }

    /**
     * Acts only when include-stacktrace is NEVER. It then registers a context customizer that
     * works on the context's parent pipeline. A valve whose class name exactly matches this
     * ErrorReportValve (so subclasses do not match) is reused. If none is found, a new one is
     * added, and in both cases server info and the report are switched off. Since every context
     * repeats the search, contexts with the same parent reuse the valve added first.
     */
    private void customizeErrorReportValve(ErrorProperties error, ConfigurableBesWebServerFactory factory) {
        try {
            if(error.getIncludeStacktrace() == ErrorProperties.IncludeAttribute.NEVER){
                factory.addContextCustomizers(besContext -> {
                    boolean found = false;
                    Valve valves[] = besContext.getParent().getPipeline().getValves();
                    for (Valve valve : valves) {
                        if (ErrorReportValve.class.getName().equals(valve.getClass().getName())){
                            ((ErrorReportValve)valve).setShowServerInfo(false);
                            ((ErrorReportValve)valve).setShowReport(false);
                            found = true;
                            break;
                        }
                    }
                    if (!found){
                        ErrorReportValve valve = new ErrorReportValve();
                        valve.setShowServerInfo(false);
                        valve.setShowReport(false);
                        besContext.getParent().getPipeline().addValve(valve);
                    }
                });
            }
        }catch (Exception e){
            //ignore
        }
    }



    /**
     * Registers a context customizer that sets the relative-redirects flag, reading it from the
     * Bes section when each context is customized.
     */
    private void customizeUseRelativeRedirects(ConfigurableBesWebServerFactory factory, boolean useRelativeRedirects) {
        factory.addContextCustomizers(besContext -> {
            besContext.setUseRelativeRedirects(besProperties.getBes().isUseRelativeRedirects());
        });
    }

    /**
     * Only DefaultContext supports JSP precompilation. Other context types are skipped without
     * error.
     */
    private void customizeJspPreCompile(ConfigurableBesWebServerFactory factory, Boolean jspPreCompile) {
        factory.addContextCustomizers(besContext -> {
            if (besContext instanceof DefaultContext) {
                ((DefaultContext) besContext).setJspPreCompile(besProperties.getBes().getJspPreCompile());
            }
        });
    }

    /**
     * Appends the extra patterns to the filter's existing TLD skip list with a comma. For example,
     * "a.jar" plus ["b*.jar", "c.jar"] becomes "a.jar,b*.jar,c.jar". The cast assumes the
     * scanner's filter is a StandardJarScanFilter.
     */
    private void customizeAdditionalTldSkipPatterns(ConfigurableBesWebServerFactory factory, List<String> additionalTldSkipPatterns) {
        factory.addContextCustomizers(besContext -> {
            StandardJarScanFilter jarScanner = (StandardJarScanFilter)besContext.getJarScanner().getJarScanFilter();
            jarScanner.setTldSkip(jarScanner.getTldSkip() + "," + StringUtils.collectionToCommaDelimitedString(additionalTldSkipPatterns));
        });
    }

    /**
     * Generic helper that applies an int setting only when the connector's handler is the given
     * type or a subtype. isAssignableFrom checks the runtime class, and ObjIntConsumer passes the
     * value without boxing.
     */
    private <T extends ProtocolHandler> void customizeHandler(ConfigurableBesWebServerFactory factory, int value,
            Class<T> type, ObjIntConsumer<T> consumer) {
        factory.addConnectorCustomizers((connector) -> {
            ProtocolHandler handler = connector.getProtocolHandler();
            if (type.isAssignableFrom(handler.getClass())) {
                consumer.accept(type.cast(handler), value);
            }
        });
    }

    /**
     * Sets bean properties on the target object from a free-form map. A null map does nothing.
     * Entries with an empty key or value are skipped. Keys containing "-" are passed through
     * strikeToCamel first. Every value is converted with String.valueOf, and
     * IntrospectionUtils.setProperty then finds a matching setter and converts the text to that
     * setter's type. The map is a HashMap, so entries are applied in no fixed order.
     */
    private static void applyProperties(HashMap<String, Object> properties,Object instance) {
        if(properties != null) {
            for (Map.Entry<String, Object> property : properties.entrySet()) {
                String key = property.getKey();
                Object value = property.getValue();
                if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
                    try {
                        if (key.contains("-")) {
                            IntrospectionUtils.setProperty(instance,
                                    com.talvazo.enterprise.appserver.common.util.StringUtils.strikeToCamel(key),
                                    String.valueOf(value));
                        } else {
                            IntrospectionUtils.setProperty(instance, key, String.valueOf(value));
                        }
                    } catch (Exception e) {
                        // properties that cannot be applied are skipped
                    }
                }
            }
        }
    }



}
