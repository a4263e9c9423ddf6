/*
 * Finds the server configuration text and turns it into a parsed template. The source is picked in
 * order: a provider class named in the factory's config properties; else a file under the install
 * root's config directory, if that file exists; else a classpath resource with the same file name.
 * Both public entry points run that same lookup on every call and differ only in the parser. One
 * uses a StAX reader with a freshly built context of per-path attribute defaults and required
 * flags, and the other hands the text to ConfigProviderHelper.parseServer. Nothing is cached
 * between calls.
 */
package com.talvazo.enterprise.server.builder;

import com.talvazo.enterprise.appserver.common.util.CommonUtils;
import com.talvazo.enterprise.appserver.common.util.ServerLayoutConstants;
import com.talvazo.enterprise.config.miniparser.ConfigBindingException;
import com.talvazo.enterprise.config.miniparser.DomParserContext;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.DomTemplateParser;
import com.talvazo.enterprise.config.provider.ConfigProvider;
import com.talvazo.enterprise.config.provider.ConfigProviderException;
import com.talvazo.enterprise.config.provider.ConfigProviderFactory;
import com.talvazo.enterprise.config.provider.ConfigProviderHelper;
import com.talvazo.enterprise.config.provider.FileConfigProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Holds only static methods and no fields, so no state carries over between calls. The one
 * exception is whatever the property map returned by ConfigProviderFactory keeps after
 * getConfigProvider writes into it.
 */
public class ConfigHelper {

    /**
     * Returns the configuration parsed by parseConfig with the embedded attribute context, so the
     * declared defaults and required flags take part in the parse. Failures in lookup, reading or
     * parsing propagate through the broad throws clause, such as ConfigProviderException,
     * RuntimeException from the classpath fallback, ConfigBindingException or XMLStreamException.
     */
    public static DomTemplate
    getDomTemplate() throws Exception {
        // Resolved first because its result decides the source; a null provider sends control to
        // the classpath resource instead.
        ConfigProvider provider = getConfigProvider();
        // Stays null only until one of the two branches assigns it. Both branches throw rather
        // than leave it null, so parseConfig never receives null.
        String configText = null;
        // Branches on whether a provider was built; the file-existence check for the default file
        // already happened inside getConfigProvider, so none is repeated here.
        if (provider != null) {
            // Written to standard output rather than a logger, and only on the provider branch.
            // The classpath fallback prints nothing, so a missing message shows that the classpath
            // resource was used.
            System.out.println("Loading configuration from: " + provider.getIdentifier() + ".");
            // getConfigText turns a null text into ConfigProviderException carrying the same
            // identifier, so a provider that returns no text fails here rather than inside the XML
            // parser.
            configText = getConfigText(provider);
        } else {
            // Throws RuntimeException when the resource is missing or cannot be read. With no
            // provider and no resource, the call ends here with an unchecked exception.
            configText = getConfigTextFromClassLoader();
        }
        // Each call builds a new parser context, so repeated calls repeat the full attribute
        // registration as well as the lookup.
        return parseConfig(configText);
    }

    /**
     * Runs the same provider lookup and text loading as getDomTemplate but parses with
     * ConfigProviderHelper.parseServer. The attribute context built in
     * getEmbeddedServerConfigParserContext is not passed to it, so changing the defaults there
     * affects only getDomTemplate.
     */
    public static DomTemplate
    getServerConfig() throws Exception {
        String configText = null;
        // Same lookup as getDomTemplate, so calling both entry points in one run resolves the
        // provider twice, repeats the file-existence check and reads the source twice.
        ConfigProvider provider = getConfigProvider();
        // Same branch rule as getDomTemplate: an existing provider is read through getConfigText,
        // whose null check guarantees parseServer receives text.
        if (provider != null) {
            // Prints the same message as getDomTemplate, so calling both entry points prints it
            // twice.
            System.out.println("Loading configuration from: " + provider.getIdentifier() + ".");
            configText = getConfigText(provider);
        } else {
            // Falls back to the classpath resource and throws RuntimeException if it is absent.
            configText = getConfigTextFromClassLoader();
        }
        // parseServer receives the raw text unchanged, and any exception it raises propagates
        // through the throws Exception clause.
        return ConfigProviderHelper.parseServer(configText);
    }



    /**
     * Builds a ConfigProvider from the factory's properties. When no provider class is configured,
     * it fills in FileConfigProvider and the absolute path of the default config file, then
     * creates the provider only if that file exists; otherwise it returns null so callers fall
     * back to the classpath. When a class is configured, the factory is called unconditionally and
     * no existence check is done here.
     */
    private static ConfigProvider getConfigProvider() throws ConfigProviderException {
        // The returned map is written to below with put, so it must be mutable. An unmodifiable
        // map would throw at the first put whenever no provider class is set.
        Map<String, String> configProperties = ConfigProviderFactory.getConfigProperites();
        // Only a missing key, giving null, selects the default-file branch. Any value that is
        // present goes to the factory as is.
        String provider = configProperties.get(ConfigProvider.PROVIDER_CLASS);
        // Stays null when the default file is missing, and that null is the signal callers use to
        // try the classpath resource.
        ConfigProvider configProvider = null;
        // provider here is the class name string taken from the map, not a ConfigProvider object.
        if (provider == null) {
            // May be null when the system property is unset. java.io.File then treats the parent
            // as absent, so the config directory resolves relative to the current working
            // directory.
            String installRoot = System.getProperty(ServerLayoutConstants.INSTALL_ROOT_PROPERTY);
            File confDir = new File(installRoot, ServerLayoutConstants.CONFIG_DIR);
            // The default path is the install root, then CONFIG_DIR, then CONFIG_FILENAME. The
            // classpath fallback looks up the same CONFIG_FILENAME, so both default sources share
            // one file name.
            File configFile = new File(confDir, ServerLayoutConstants.CONFIG_FILENAME);
            // Both entries are written before the existence check, so they stay in the map even
            // when the file is missing and null is returned.
            configProperties.put(ConfigProvider.PROVIDER_CLASS, FileConfigProvider.class.getCanonicalName());
            // getAbsolutePath resolves a relative path, such as the one produced by a null install
            // root, against the working directory, so the provider is given a full path.
            configProperties.put(FileConfigProvider.FILE_URI, configFile.getAbsolutePath());
            // A missing file yields a null provider, and the caller then reads the classpath
            // resource instead.
            if (configFile.exists()) {
                // The factory receives the map with the class name and file path just put into it.
                configProvider = ConfigProviderFactory.getConfigProvider(configProperties);
            }
        } else {
            // No existence or validity check is made here. Any failure to build the configured
            // provider propagates from the factory, declared by this method as
            // ConfigProviderException.
            configProvider = ConfigProviderFactory.getConfigProvider(configProperties);
        }
        // A null result leads both public methods to the classpath resource.
        return configProvider;
    }

    /**
     * Reads CONFIG_FILENAME from the classpath into a string, one line at a time, adding a newline
     * after each line. It prefers the thread's context class loader and uses the system class
     * loader when none is set. A missing resource or an IOException becomes a RuntimeException, so
     * this method never returns null.
     */
    private static String getConfigTextFromClassLoader() {
        // Declared outside the try so the finally block can close the reader.
        BufferedReader br = null;
        InputStream in = null;
        try {
            // The context loader is tried first, so a loader set on the current thread takes
            // precedence over the system class loader.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // getContextClassLoader returns null when no loader was set for the thread, which is
            // why the system loader is used as a fallback.
            if (loader == null)
                loader = ClassLoader.getSystemClassLoader();
            in = loader.getResourceAsStream(ServerLayoutConstants.CONFIG_FILENAME);
            // getResourceAsStream reports a missing resource as null rather than by throwing, so
            // this check turns it into an explicit error that names the resource.
            if (in == null)
                throw new RuntimeException("Config resource not found on the classpath: " + ServerLayoutConstants.CONFIG_FILENAME);
            // InputStreamReader without a charset decodes with the platform default charset, so
            // how non-ASCII characters in the resource are read depends on the JVM's default
            // encoding.
            br = new BufferedReader(new InputStreamReader(in));
            // Collects the lines with line endings normalised. Two lines a and b separated by CRLF
            // come out as a, newline, b, newline, so a trailing newline is present even if the
            // resource had none.
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips the line terminators, so each line is appended followed by a
            // newline to keep tokens on adjacent lines apart.
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
            // An empty resource yields an empty string, which is returned and passed to the parser
            // as is.
            return sb.toString();
        } catch (IOException ioEx) {
            // IOException is wrapped as unchecked, keeping the original as the cause. Callers see
            // the same RuntimeException type as for a missing resource, but with a different
            // message.
            throw new RuntimeException("Failure to load the config from context classloader!", ioEx);
        } finally {
            // br is null when the resource was missing, because the throw at the null check
            // happens before the reader is created. Closing br also closes the wrapped
            // InputStreamReader and its stream.
            if (br != null)
                try {
                    // Errors while closing are swallowed, so they neither replace the returned
                    // text nor mask an exception already being thrown.
                    br.close();
                } catch (IOException e) {}
        }
    }


    /**
     * Fetches the text from a provider and converts a null result into a checked
     * ConfigProviderException that names the provider, so callers never receive null. An empty
     * string is not treated as a failure and goes on to the parser.
     */
    private static String
    getConfigText(ConfigProvider provider) throws ConfigProviderException {
        // The provider alone decides how the text is obtained. Nothing here caches it, so each
        // public call fetches it again.
        String configText = provider.getConfigText();
        // The message repeats the identifier the caller printed just before, so the output shows
        // which source failed.
        if (configText == null)
            throw new ConfigProviderException("Failure to load configuration from: " + provider.getIdentifier() + "!");
        // Any non-null string passes, including one that is not XML; malformed content fails
        // later, during parsing.
        return configText;
    }

    /**
     * Parses the text into a DomTemplate, using a DomTemplateParser that reads a StAX stream
     * reader together with the embedded attribute context. The context and parser are created anew
     * on each call, so parses share no state. The reader is closed in finally whether parsing
     * succeeds or fails.
     */
    private static DomTemplate
    parseConfig(String configText) throws ConfigBindingException, XMLStreamException {
        // Declared outside the try so finally can close it. It stays null if building the context
        // or creating the reader throws first.
        XMLStreamReader reader = null;
        try {
            // Built before the reader, so all attribute registrations exist before parse reads any
            // element.
            DomParserContext parseContext = getEmbeddedServerConfigParserContext();
            // A new local parser for each call, never reused across calls or threads.
            DomTemplateParser parser = new DomTemplateParser();
            // The whole text is already in memory, so this StringReader holds no external
            // resource.
            StringReader sr = new StringReader(configText);
            // Reader settings come from CommonUtils.newXMLInputFactory, not from this method. An
            // XMLStreamException thrown here happens before parse is called and leaves reader null
            // for the finally block.
            reader = CommonUtils.newXMLInputFactory().createXMLStreamReader(sr);
            // The parse result is computed and held for return before finally closes the reader,
            // so closing cannot affect the returned template.
            return parser.parse(reader, parseContext);
        } catch (ConfigBindingException bindEx) {
            // Both catches rethrow as is, so callers see the original ConfigBindingException or
            // XMLStreamException. Runtime exceptions bypass these catches and still pass through
            // finally.
            throw bindEx;
        } catch (XMLStreamException ex) {
            // An XMLStreamException can come from creating the reader or from parsing, and both
            // reach the caller unchanged.
            throw ex;
        } finally {
            // The reader is null when its creation failed, leaving nothing to close.
            if (reader != null)
                try {
                    // XMLStreamReader.close frees the reader's resources but does not close the
                    // underlying StringReader. Any exception from close is ignored, so it cannot
                    // replace the parse result or the parse error.
                    reader.close();
                } catch (Exception e) {}
        }
    }


    /**
     * Declares, per slash-separated element path starting at "server", which attributes are known,
     * what default each one takes when absent, and which ones must be present. Attributes declared
     * with neither a default nor a required flag are only registered by name. The same attribute
     * name may appear under several paths with different defaults. For example, "ciphers" has its
     * own default under ssl, gmssl, ssl-host-config and jmx-connector/ssl. Paths such as
     * "${com.talvazo.instanceRoot}" inside defaults are left as literal text here, and any
     * substitution is up to the parser or its consumers.
     */
    private static DomParserContext
    getEmbeddedServerConfigParserContext() {
        // A fresh context for each call, so registrations never carry over between parses; every
        // registration below goes into this one instance.
        DomParserContext parserContext = new DomParserContext();
        // PasswordEncryptedHandler is the only template handler this method registers. The
        // registrations that follow are chained on the value addAttributeConfig returns, and each
        // group starts again from parserContext with a new path.
        parserContext.addDomTemplateHandlers(new DomParserContext.PasswordEncryptedHandler());

        // server
        parserContext.addAttributeConfig("server",
            new DomParserContext.AttributeConfig().name("adminhost").defaultValue("127.0.0.1")).
            addAttributeConfig("server",
            new DomParserContext.AttributeConfig().name("adminport").defaultValue("-1")).
            addAttributeConfig("server",
                new DomParserContext.AttributeConfig().name("stop").defaultValue("stop")).
            addAttributeConfig("server",
                new DomParserContext.AttributeConfig().name("graceful-shutdown").defaultValue("true"));

        // server/system-property
        parserContext.addAttributeConfig("server/system-property",
            new DomParserContext.AttributeConfig().name("name").required(true));

        // server/transaction-service
        parserContext.addAttributeConfig("server/transaction-service",
            new DomParserContext.AttributeConfig().name("support-multi-xaresources").defaultValue("true")).
            addAttributeConfig("server/transaction-service",
                new DomParserContext.AttributeConfig().name("support-none-xaresource").defaultValue("true"));

        // server/resources/jdbc-resource
        parserContext.addAttributeConfig("server/resources/jdbc-resource",
            new DomParserContext.AttributeConfig().name("enabled").defaultValue("true")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("jta-managed").defaultValue("false")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("driver-class-path")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("initial-pool-size").defaultValue("8")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("min-idle").defaultValue("8")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("max-pool-size").defaultValue("32")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("max-wait-time-in-millis").defaultValue("60000")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("validation-query")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("validation-query-timeout").defaultValue("0")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("test-on-borrow").defaultValue("true")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("test-while-idle").defaultValue("false")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("time-between-eviction-runs-millis")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("num-tests-per-eviction-run")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("idle-timeout").defaultValue("300")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("max-evictable-idle-timeout").defaultValue("-1")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("pool-prepared-statements").defaultValue("false")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("statement-cache-size").defaultValue("10")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("statement-timeout-in-seconds").defaultValue("-1")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("fetch-size").defaultValue("0")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("fail-all-connection").defaultValue("false")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("max-connection-age").defaultValue("0")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("isolation-level")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("access-to-underlying-connection-allowed").defaultValue("false")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("connection-leak-timeout-in-seconds").defaultValue("0")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("validate-atmost-once-period-in-seconds").defaultValue("120")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("enable-leakage-recovery").defaultValue("false")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("log-abandoned").defaultValue("true")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("rollback-on-return").defaultValue("true")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("enable-auto-commit-on-return").defaultValue("true")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("pool-statements").defaultValue("false")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("default-catalog")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("sql-trace").defaultValue("false")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("max-queries").defaultValue("1000")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("log-slow").defaultValue("false")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("log-failed").defaultValue("false")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("using-trace").defaultValue("false")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("connection-init-sqls")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("enable-sharing-resources").defaultValue("false")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("fairness").defaultValue("false")).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("registry-compatible-mbean").defaultValue("true"));

        // A second statement for the same path adds the jdbc-resource attributes marked
        // required(true), none of which has a default. A jdbc-resource element must therefore
        // supply driver-class-name, resource-type, url, username and password, or fail the
        // parser's required check. Starting again from parserContext means these land in the same
        // context as the defaulted attributes above.
        parserContext.addAttributeConfig("server/resources/jdbc-resource",
            new DomParserContext.AttributeConfig().name("driver-class-name").required(true)).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("resource-type").required(true)).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("url").required(true)).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("username").required(true)).
            addAttributeConfig("server/resources/jdbc-resource",
                new DomParserContext.AttributeConfig().name("password").required(true));

        // server/web-container
        parserContext.addAttributeConfig("server/web-container",
            new DomParserContext.AttributeConfig().name("default-virtual-server").defaultValue("server"));

        // server/web-container/http-service
        parserContext.addAttributeConfig("server/web-container/http-service",
            new DomParserContext.AttributeConfig().name("global-access-log-enabled").defaultValue("false")).
            addAttributeConfig("server/web-container/http-service",
                new DomParserContext.AttributeConfig().name("hostname-verifier-class-name").defaultValue("com.talvazo.enterprise.appserver.common.ssl.DefaultHostnameVerifier"));

        // server/web-container/http-service/access-log
        parserContext.addAttributeConfig("server/web-container/http-service/access-log",
            new DomParserContext.AttributeConfig().name("format").defaultValue("%h %l %u %t \"%r\" %s %b %D")).
            addAttributeConfig("server/web-container/http-service/access-log",
                new DomParserContext.AttributeConfig().name("rotation-enabled-by-time").defaultValue("false")).
            addAttributeConfig("server/web-container/http-service/access-log",
                new DomParserContext.AttributeConfig().name("rotation-enabled-by-size").defaultValue("true")).
            addAttributeConfig("server/web-container/http-service/access-log",
                new DomParserContext.AttributeConfig().name("file-date-format").defaultValue("yyyy-MM-dd"));

        // server/web-container/http-service/http-file
        parserContext.addAttributeConfig("server/web-container/http-service/http-file",
                new DomParserContext.AttributeConfig().name("allow-linking").defaultValue("false")).
                addAttributeConfig("server/web-container/http-service/http-file",
                        new DomParserContext.AttributeConfig().name("cache-max-size").defaultValue("262144")).
                addAttributeConfig("server/web-container/http-service/http-file",
                    new DomParserContext.AttributeConfig().name("caching-allowed").defaultValue("true")).
                addAttributeConfig("server/web-container/http-service/http-file",
                   new DomParserContext.AttributeConfig().name("cache-ttl").defaultValue("5000"));

        // server/thread-pools/thread-pool
        parserContext.addAttributeConfig("server/thread-pools/thread-pool",
            new DomParserContext.AttributeConfig().name("class-name").
                defaultValue("com.talvazo.enterprise.webtier.core.WorkThreadExecutor")).
            addAttributeConfig("server/thread-pools/thread-pool",
                new DomParserContext.AttributeConfig().name("min-spare-threads").defaultValue("8")).
            addAttributeConfig("server/thread-pools/thread-pool",
                new DomParserContext.AttributeConfig().name("max-threads").defaultValue("200")).
            addAttributeConfig("server/thread-pools/thread-pool",
                new DomParserContext.AttributeConfig().name("max-queue-size").defaultValue("4096")).
            addAttributeConfig("server/thread-pools/thread-pool",
                new DomParserContext.AttributeConfig().name("max-idle-time").defaultValue("60000"));

        // server/web-container/http-listener
        parserContext.addAttributeConfig("server/web-container/http-listener",
            new DomParserContext.AttributeConfig().name("enabled").defaultValue("true")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("security-enabled").defaultValue("false")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("io-mode").defaultValue("NIO")).
             addAttributeConfig("server/web-container/http-listener",
                 new DomParserContext.AttributeConfig().name("gmssl-enabled").defaultValue("false")).
             addAttributeConfig("server/web-container/http-listener",
                 new DomParserContext.AttributeConfig().name("http2-enabled").defaultValue("false")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("address").defaultValue("0.0.0.0")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("use-ip-vhosts").defaultValue("false")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("accept-count").defaultValue("100")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("acceptor-thread").defaultValue("1")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("acceptor-thread-priority").defaultValue("5")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("bind-on-init").defaultValue("false")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("connection-linger").defaultValue("-1")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("connection-timeout").defaultValue("60000")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("max-connections").defaultValue("10000")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("processor-cache").defaultValue("200")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("socket-buffer").defaultValue("9000")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("tcp-no-delay").defaultValue("true")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("thread-priority").defaultValue("5")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("upgrade-async-write-buffer-size").defaultValue("8192")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("app-read-buf-size").defaultValue("8192")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("app-write-buf-size").defaultValue("8192")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("default-virtual-server").defaultValue("server")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("jk-enabled").defaultValue("false")).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("io-independent").defaultValue("false"));

        // port and thread-pool are the listener's only required attributes, and neither has a
        // default. The thread-pool value is registered here as a plain attribute name; this method
        // does not link it to any server/thread-pools/thread-pool element.
        parserContext.addAttributeConfig("server/web-container/http-listener",
            new DomParserContext.AttributeConfig().name("thread-pool").required(true)).
            addAttributeConfig("server/web-container/http-listener",
                new DomParserContext.AttributeConfig().name("port").required(true));

        // server/web-container/http-listener/http-protocol
        parserContext.addAttributeConfig("server/web-container/http-listener/http-protocol",
            new DomParserContext.AttributeConfig().name("allow-trace").defaultValue("false")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("async-timeout").defaultValue("30000")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("dns-lookup-enabled").defaultValue("false")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("max-parameter-count").defaultValue("10000")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("max-post-size").defaultValue("2097152")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("xpowered-by").defaultValue("false")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("uri-encoding").defaultValue("UTF-8")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("compressible-mime-type").defaultValue("text/html,text/xml,text/plain,text/css,text/javascript,application/javascript")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("compression").defaultValue("off")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("compression-min-size").defaultValue("2048")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("no-compression-user-agents").defaultValue("")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("connection-upload-timeout").defaultValue("300000")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("disable-upload-timeout").defaultValue("true")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("restricted-user-agents").defaultValue("")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("use-keep-alive-response-header").defaultValue("true")).
            addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("response-character-encoding").defaultValue("ISO-8859-1")).
         	addAttributeConfig("server/web-container/http-listener/http-protocol",
                new DomParserContext.AttributeConfig().name("request-character-encoding").defaultValue("ISO-8859-1"));

        // server/web-container/http-listener/http2-protocol
        parserContext.addAttributeConfig("server/web-container/http-listener/http2-protocol",
            new DomParserContext.AttributeConfig().name("enabled").defaultValue("false")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("class-name").defaultValue("org.apache.coyote.http2.Http2Protocol")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("compressible-mime-type").defaultValue("text/html,text/xml,text/plain,text/css,text/javascript,application/javascript")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("compression").defaultValue("off")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("compression-min-size").defaultValue("2048")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("initial-window-size").defaultValue("65535")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("max-concurrent-stream-execution").defaultValue("200")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("max-concurrent-stream").defaultValue("200")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("max-header-count").defaultValue("100")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("max-header-size").defaultValue("8192")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("max-trailer-count").defaultValue("100")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("max-trailer-size").defaultValue("8192")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("no-compression-user-agents").defaultValue("")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("read-timeout").defaultValue("10000")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("write-timeout").defaultValue("10000")).
            addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new DomParserContext.AttributeConfig().name("keep-alive-timeout").defaultValue("-1"));

        // server/web-container/http-listener/ssl
        parserContext.addAttributeConfig("server/web-container/http-listener/ssl",
            new DomParserContext.AttributeConfig().name("keystore-file").defaultValue("${com.talvazo.instanceRoot}/conf/security/keystore.jks")).
            addAttributeConfig("server/web-container/http-listener/ssl",
                new DomParserContext.AttributeConfig().name("truststore-file").defaultValue("${com.talvazo.instanceRoot}/conf/security/cacerts.jks")).
            addAttributeConfig("server/web-container/http-listener/ssl",
                new DomParserContext.AttributeConfig().name("keystore-type").defaultValue("JKS")).
            addAttributeConfig("server/web-container/http-listener/ssl",
                new DomParserContext.AttributeConfig().name("keystore-pass").defaultValue("changeit")).
            addAttributeConfig("server/web-container/http-listener/ssl",
                new DomParserContext.AttributeConfig().name("truststore-type").defaultValue("JKS")).
            addAttributeConfig("server/web-container/http-listener/ssl",
                new DomParserContext.AttributeConfig().name("cert-type").defaultValue("CER")).
            addAttributeConfig("server/web-container/http-listener/ssl",
                new DomParserContext.AttributeConfig().name("truststore-pass").defaultValue("changeit")).
            addAttributeConfig("server/web-container/http-listener/ssl",
                new DomParserContext.AttributeConfig().name("key-alias").defaultValue("bes")).
            addAttributeConfig("server/web-container/http-listener/ssl",
                new DomParserContext.AttributeConfig().name("key-pass").defaultValue("changeit")).
            addAttributeConfig("server/web-container/http-listener/ssl",
                new DomParserContext.AttributeConfig().name("client-auth").defaultValue("false")).
            addAttributeConfig("server/web-container/http-listener/ssl",
                new DomParserContext.AttributeConfig().name("ssl-protocol").defaultValue("TLS")).
          	addAttributeConfig("server/web-container/http-listener/ssl",
            	new DomParserContext.AttributeConfig().name("ssl3-enabled").defaultValue("false")).
          	addAttributeConfig("server/web-container/http-listener/ssl",
                new DomParserContext.AttributeConfig().name("tls-enabled").defaultValue("false")).
          	addAttributeConfig("server/web-container/http-listener/ssl",
            	new DomParserContext.AttributeConfig().name("tls11-enabled").defaultValue("false")).
          	addAttributeConfig("server/web-container/http-listener/ssl",
            	new DomParserContext.AttributeConfig().name("tls12-enabled").defaultValue("true")).
          	addAttributeConfig("server/web-container/http-listener/ssl",
          		new DomParserContext.AttributeConfig().name("tls13-enabled").defaultValue("false")).
          	addAttributeConfig("server/web-container/http-listener/ssl",
                new DomParserContext.AttributeConfig().name("ciphers").defaultValue("HIGH:!aNULL:!eNULL:!EXPORT:!DES:!RC4:!MD5:!DHE:!kRSA")).
          	addAttributeConfig("server/web-container/http-listener/ssl",
            	new DomParserContext.AttributeConfig().name("certificate-file").defaultValue("${com.talvazo.instanceRoot}/conf/security/cert.pem")).
            addAttributeConfig("server/web-container/http-listener/ssl",
                new DomParserContext.AttributeConfig().name("ssl-mode").defaultValue("JSSE")).
          	addAttributeConfig("server/web-container/http-listener/ssl",
            	new DomParserContext.AttributeConfig().name("certificate-key-file").defaultValue("${com.talvazo.instanceRoot}/conf/security/key.pem")).
          	addAttributeConfig("server/web-container/http-listener/ssl",
            	new DomParserContext.AttributeConfig().name("certificate-chain-file").defaultValue("${com.talvazo.instanceRoot}/conf/security/chain.pem"));

         //  server/web-container/http-listener/gmssl
         parserContext.addAttributeConfig("server/web-container/http-listener/gmssl",
             new DomParserContext.AttributeConfig().name("truststore-pass").defaultValue("changeit")).
         	addAttributeConfig("server/web-container/http-listener/gmssl",
             	new DomParserContext.AttributeConfig().name("truststore-file").defaultValue("${com.talvazo.instanceRoot}/conf/security/gmcacerts.jks")).
         	addAttributeConfig("server/web-container/http-listener/gmssl",
             	new DomParserContext.AttributeConfig().name("tls12-enabled").defaultValue("false")).
         	addAttributeConfig("server/web-container/http-listener/gmssl",
             	new DomParserContext.AttributeConfig().name("truststore-type").defaultValue("JKS")).
         	addAttributeConfig("server/web-container/http-listener/gmssl",
             	new DomParserContext.AttributeConfig().name("truststore-provider").defaultValue("BESCryptoProvider")).
         	addAttributeConfig("server/web-container/http-listener/gmssl",
             	new DomParserContext.AttributeConfig().name("gmtls-enabled").defaultValue("true")).
         	addAttributeConfig("server/web-container/http-listener/gmssl",
             	new DomParserContext.AttributeConfig().name("cert-type").defaultValue("CER")).
         	addAttributeConfig("server/web-container/http-listener/gmssl",
             	new DomParserContext.AttributeConfig().name("client-auth").defaultValue("false")).
         	addAttributeConfig("server/web-container/http-listener/gmssl",
             	new DomParserContext.AttributeConfig().name("ciphers").defaultValue("ECC_SM4_CBC_SM3:ECDHE_SM4_CBC_SM3:ECC_SM4_GCM_SM3:ECDHE_SM4_GCM_SM3")).
         	addAttributeConfig("server/web-container/http-listener/gmssl",
             	new DomParserContext.AttributeConfig().name("keystore-provider").defaultValue("BESCryptoProvider"));

          // server/web-container/http-listener/gmssl/certificate
          parserContext.addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
             new DomParserContext.AttributeConfig().name("keystore-type").defaultValue("JKS")).
             addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                new DomParserContext.AttributeConfig().name("key-pass").defaultValue("changeit")).
             addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                new DomParserContext.AttributeConfig().name("certificate-chain-file")).
             addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                new DomParserContext.AttributeConfig().name("key-alias")).
             addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                new DomParserContext.AttributeConfig().name("certificate-file")).
             addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                new DomParserContext.AttributeConfig().name("keystore-file").defaultValue("${com.talvazo.instanceRoot}/conf/security/gmkeystore.jks")).
             addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                new DomParserContext.AttributeConfig().name("certificate-key-file")).
             addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                 new DomParserContext.AttributeConfig().name("keystore-pass").defaultValue("changeit"));

        // server/web-container/http-listener/ssl-host-config
        parserContext.addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new DomParserContext.AttributeConfig().name("certificate-verification").defaultValue("none")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new DomParserContext.AttributeConfig().name("certificate-verification-depth").defaultValue("10")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new DomParserContext.AttributeConfig().name("ciphers").defaultValue("HIGH:!aNULL:!eNULL:!EXPORT:!DES:!RC4:!MD5:!DHE:!kRSA")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new DomParserContext.AttributeConfig().name("disable-compression").defaultValue("true")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new DomParserContext.AttributeConfig().name("disable-session-tickets").defaultValue("false")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new DomParserContext.AttributeConfig().name("honor-cipher-order").defaultValue("false")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new DomParserContext.AttributeConfig().name("insecure-renegotiation").defaultValue("false")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new DomParserContext.AttributeConfig().name("revocation-enabled").defaultValue("false")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new DomParserContext.AttributeConfig().name("session-cache-size").defaultValue("-1")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new DomParserContext.AttributeConfig().name("session-timeout").defaultValue("86400")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new DomParserContext.AttributeConfig().name("ssl-protocol").defaultValue("TLS")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new DomParserContext.AttributeConfig().name("truststore-file").defaultValue("${com.talvazo.instanceRoot}/conf/security/cacerts.jks")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new DomParserContext.AttributeConfig().name("truststore-password").defaultValue("changeit")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new DomParserContext.AttributeConfig().name("truststore-type").defaultValue("JKS"));

        // server/web-container/http-listener/ssl-host-config/certificate
        parserContext.addAttributeConfig("server/web-container/http-listener/ssl-host-config/certificate",
                new DomParserContext.AttributeConfig().name("certificate-key-alias").defaultValue("bes")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config/certificate",
                new DomParserContext.AttributeConfig().name("certificate-key-password").defaultValue("changeit")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config/certificate",
                new DomParserContext.AttributeConfig().name("certificate-keystore-password").defaultValue("changeit")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config/certificate",
                new DomParserContext.AttributeConfig().name("certificate-keystore-type").defaultValue("JKS")).
            addAttributeConfig("server/web-container/http-listener/ssl-host-config/certificate",
                new DomParserContext.AttributeConfig().name("type").defaultValue("UNDEFINED"));

        // server/web-container/http-listener/keep-alive
        parserContext.addAttributeConfig("server/web-container/http-listener/keep-alive",
                new DomParserContext.AttributeConfig().name("keep-alive-timeout").defaultValue("60")).
            addAttributeConfig("server/web-container/http-listener/keep-alive",
                new DomParserContext.AttributeConfig().name("max-keep-alive-requests").defaultValue("1024"));

        // server/web-container/virtual-server
        parserContext.addAttributeConfig("server/web-container/virtual-server",
            new DomParserContext.AttributeConfig().name("app-base").defaultValue("hotdeploy")).
            addAttributeConfig("server/web-container/virtual-server",
                new DomParserContext.AttributeConfig().name("error-report-valve-class").defaultValue("com.talvazo.enterprise.webtier.valves.ErrorReportValve")).
            addAttributeConfig("server/web-container/virtual-server",
                new DomParserContext.AttributeConfig().name("state").defaultValue("on")).
            addAttributeConfig("server/web-container/virtual-server",
                new DomParserContext.AttributeConfig().name("state").defaultValue("on")).
            addAttributeConfig("server/web-container/virtual-server",
                new DomParserContext.AttributeConfig().name("create-dirs").defaultValue("true")).
            addAttributeConfig("server/web-container/virtual-server",
                new DomParserContext.AttributeConfig().name("auto-deploy").defaultValue("true")).
            addAttributeConfig("server/web-container/virtual-server",
                new DomParserContext.AttributeConfig().name("background-processor-delay").defaultValue("-1")).
            addAttributeConfig("server/web-container/virtual-server",
                new DomParserContext.AttributeConfig().name("deploy-on-startup").defaultValue("true")).
            addAttributeConfig("server/web-container/virtual-server",
                new DomParserContext.AttributeConfig().name("fail-ctx-if-servlet-start-fails").defaultValue("false")).
            addAttributeConfig("server/web-container/virtual-server",
                new DomParserContext.AttributeConfig().name("start-stop-threads").defaultValue("1")).
            addAttributeConfig("server/web-container/virtual-server",
                new DomParserContext.AttributeConfig().name("undeploy-old-versions").defaultValue("false")).
            addAttributeConfig("server/web-container/virtual-server",
                new DomParserContext.AttributeConfig().name("copy-xml").defaultValue("false")).
            addAttributeConfig("server/web-container/virtual-server",
                new DomParserContext.AttributeConfig().name("unpack-wars").defaultValue("true")).
            addAttributeConfig("server/web-container/virtual-server",
                new DomParserContext.AttributeConfig().name("stuck-thread-max-time").defaultValue("0")).
            addAttributeConfig("server/web-container/virtual-server",
                new DomParserContext.AttributeConfig().name("stuck-thread-timer-interval").defaultValue("10"));

        // server/jmx-connector
        parserContext.addAttributeConfig("server/jmx-connector",
            new DomParserContext.AttributeConfig().name("enabled").defaultValue("false")).
            addAttributeConfig("server/jmx-connector",
                new DomParserContext.AttributeConfig().name("address").defaultValue("127.0.0.1")).
            addAttributeConfig("server/jmx-connector",
                new DomParserContext.AttributeConfig().name("security-enabled").defaultValue("true"));

        // server/jmx-connector/ssl
        parserContext.addAttributeConfig("server/jmx-connector/ssl",
            new DomParserContext.AttributeConfig().name("keystore-file").defaultValue("${com.talvazo.instanceRoot}/conf/security/keystore.jks")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("truststore-file").defaultValue("${com.talvazo.instanceRoot}/conf/security/cacerts.jks")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("keystore-type").defaultValue("JKS")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("keystore-pass").defaultValue("changeit")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("truststore-type").defaultValue("JKS")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("truststore-pass").defaultValue("changeit")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("key-alias").defaultValue("bes")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("key-pass").defaultValue("changeit")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("client-auth").defaultValue("false")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("ssl-protocol").defaultValue("TLS")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("ssl3-enabled").defaultValue("false")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("tls-enabled").defaultValue("false")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("tls11-enabled").defaultValue("false")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("tls12-enabled").defaultValue("true")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("tls13-enabled").defaultValue("false")).
            addAttributeConfig("server/jmx-connector/ssl",
                new DomParserContext.AttributeConfig().name("ciphers").defaultValue("HIGH:!aNULL:!eNULL:!EXPORT:!DES:!RC4:!MD5:!DHE:!kRSA"));
        // The context now holds every registration made above. The same attribute name often falls
        // back to different defaults under different paths. For example, enabled defaults to true
        // for jdbc-resource and http-listener but false for http2-protocol and jmx-connector, and
        // tls12-enabled is true under ssl but false under gmssl. Moving an attribute to another
        // element therefore changes what it defaults to.
        return parserContext;
    }
}
