/*
 * Turns server configuration text, given as XML or as JSON, into a DomTemplate, using a
 * DomParserContext that carries attribute defaults, required-attribute marks, template injectors
 * and a handler. The public parse methods first build a context and then pass the text to parse,
 * which takes the JSON route when isJsonConfig sees the text wrapped in braces and the StAX XML
 * route otherwise. The JSON route finds a helper class by name at run time and calls its static
 * fromJson method by reflection, so this class has no compile-time link to it. Failures on either
 * route reach the caller as ConfigBindingException. Nothing is kept between calls, and each
 * context getter builds a new context.
 */
package com.talvazo.enterprise.config.provider;

import com.talvazo.enterprise.appserver.common.util.CommonUtils;
import com.talvazo.enterprise.config.miniparser.ConfigBindingException;
import com.talvazo.enterprise.config.miniparser.DomParserContext;
import com.talvazo.enterprise.config.miniparser.DomParserContext.AttributeConfig;
import com.talvazo.enterprise.config.miniparser.DomParserContext.PasswordEncryptedHandler;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.DomTemplateParser;
import com.talvazo.enterprise.config.miniparser.injectors.CertificateInjector;
import com.talvazo.enterprise.config.miniparser.injectors.HttpListenerInjector;
import com.talvazo.enterprise.config.miniparser.injectors.HttpServiceInjector;
import com.talvazo.enterprise.config.miniparser.injectors.JarScannerInjector;
import com.talvazo.enterprise.config.miniparser.injectors.JmxConnectorInjector;
import com.talvazo.enterprise.config.miniparser.injectors.LogServiceInjector;
import com.talvazo.enterprise.config.miniparser.injectors.ManagerPropertiesInjector;
import com.talvazo.enterprise.config.miniparser.injectors.SecurityServiceInjector;
import com.talvazo.enterprise.config.miniparser.injectors.ServerInjector;
import com.talvazo.enterprise.config.miniparser.injectors.SessionConfigInjector;
import com.talvazo.enterprise.config.miniparser.injectors.SessionManagerInjector;
import com.talvazo.enterprise.config.miniparser.injectors.SessionManagersInjector;
import com.talvazo.enterprise.config.miniparser.injectors.VirtualServerInjector;
import com.talvazo.enterprise.config.miniparser.injectors.WebContainerInjector;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * All members are static and the class declares no fields. Each context getter returns a newly
 * built DomParserContext, so a caller can add to or change the returned context without affecting
 * later calls.
 */
public class ConfigProviderHelper {

    /**
     * Parses a full server configuration. getServerConfigParserContext already registers the
     * password handler and the injectors, so nothing more is added to the context here before the
     * text is parsed.
     */
    public static DomTemplate parseServer(final String configContent) {
        // Builds the large server context with every attribute default and required mark declared
        // in getServerConfigParserContext.
        DomParserContext parseContext = getServerConfigParserContext();
        // A null configContent fails inside parse with a NullPointerException from isJsonConfig,
        // before either parser route is reached.
        return parse(configContent, parseContext);
    }

    /**
     * Parses configuration text with the narrower log-service context. It uses the same parse
     * dispatch as parseServer, so JSON and XML input are both accepted here as well.
     */
    public static DomTemplate parseLogService(final String configContent) {
        // The log-service context declares include paths and log-service attribute rules, but it
        // does not register injectors.
        DomParserContext parseContext = getLogServiceParserContext();
        // getLogServiceParserContext adds no injectors, so the shared set is attached here.
        // Without this call the log-service template would be parsed without any injectors.
        setupInjectorsForDomParser(parseContext);
        // The whole parsed template is what this method returns. Parse failures propagate as
        // ConfigBindingException from the XML or JSON route.
        DomTemplate server = parse(configContent, parseContext);
        server.getElement("log-service");
        // The template returned is the one that parse produced, with no further changes made in
        // this method.
        return server;
    }

    /**
     * Chooses the parser route from the outer characters of the text. The format check runs before
     * any parsing, so a null text fails here and no reader or helper class is created.
     */
    private static DomTemplate parse(String configContent, 
                                     DomParserContext parseContext) {
        // Text such as "{ ... }" with optional surrounding whitespace goes to the JSON helper.
        // Text starting with '<' fails the brace check and goes to the XML parser.
        if (isJsonConfig(configContent)) {
            // The same context object is passed to the JSON helper, so both routes see the same
            // defaults and injectors.
            return parseJsonConfig(configContent, parseContext);
        } else {
            // Any text whose first and last non-whitespace characters are not '{' and '}' lands
            // here and is read as XML.
            return parseXmlConfig(configContent, parseContext);
        }
    }

    /**
     * Reads the text with a StAX stream reader and hands the reader and context to a new
     * DomTemplateParser. Only XMLStreamException is turned into ConfigBindingException here. Other
     * runtime exceptions from the parser pass through unchanged, and the reader is closed in every
     * case where it was created.
     */
    private static DomTemplate parseXmlConfig(String configContent, 
                                              DomParserContext parseContext) {
        // Declared outside the try block so the finally block can close it. It stays null when
        // creating the reader throws.
        XMLStreamReader reader = null;
        try {
            // The text is read from memory, so the StringReader holds no file or socket that would
            // need closing.
            StringReader sReader = new StringReader(configContent);
            // The factory comes from CommonUtils, so reader settings such as entity handling
            // depend on that helper and are not set here.
            reader = CommonUtils.newXMLInputFactory().createXMLStreamReader(sReader);
            // A new parser per call, so parses share no parser state with one another.
            DomTemplateParser parser = new DomTemplateParser();
            // Returning inside the try block still runs the finally block, so the reader is closed
            // after a successful parse and after a failed one.
            return parser.parse(reader, parseContext);
        } catch (XMLStreamException ex) {
            // Wraps the StAX error with its cause kept, so the position and message from the XML
            // reader stay available to the caller.
            throw new ConfigBindingException("Failure to parse config file!", ex);
        } finally {
            // Guards against the case where createXMLStreamReader itself threw and no reader
            // exists to close.
            if (reader != null) {
                // Errors on close are swallowed so they can neither replace a successful result
                // nor mask the exception already being thrown from the try block.
                try {
                    // Closing an XMLStreamReader releases the reader's own resources; the
                    // StringReader underneath needs no closing.
                    reader.close();
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Hands the text to the JSON helper class, loaded by name so no compile-time dependency
     * exists. It first tries this class's own loader, then the calling thread's context loader.
     * The helper must declare a static fromJson(String, String, DomParserContext) that returns a
     * DomTemplate. Errors thrown inside the helper are unwrapped from the reflection layer so
     * callers see them as ConfigBindingException.
     */
    private static DomTemplate parseJsonConfig(String configContent, 
                                               DomParserContext parseContext) {
        // First choice is the loader that loaded this helper class.
        ClassLoader loader = ConfigProviderHelper.class.getClassLoader();
        // Raw Class type; it is only used for the reflective lookup below.
        Class jsonHelperClass = null;
        try {
            // A ClassNotFoundException from this first attempt does not end the method; the catch
            // block retries with another loader.
            jsonHelperClass = loader.loadClass("com.talvazo.enterprise.config.json.DomTemplateJsonHelper");
        } catch (ClassNotFoundException cfEx) {
            // Yes, ignore this exception!
            loader = Thread.currentThread().getContextClassLoader();
            // The context class loader of the current thread can see classes the first loader
            // cannot, so it is tried as a fallback.
            try {
                // Same class name as the first attempt; only the loader differs.
                jsonHelperClass = loader.loadClass("com.talvazo.enterprise.config.json.DomTemplateJsonHelper");
            } catch (ClassNotFoundException ex) {
                // Reached when neither loader finds the helper. The exception carries no cause, so
                // the two lookup failures are not reported.
                throw new ConfigBindingException("Json formed config not support yet!");
            }
        }
        // Finds and calls the helper's entry point. The catch blocks below map each reflection
        // failure to ConfigBindingException.
        try {
            // getDeclaredMethod matches only a method declared in the helper class itself with
            // exactly these three parameter types; an inherited method or one with other parameter
            // types is not found.
            Method method = jsonHelperClass.getDeclaredMethod("fromJson", String.class, String.class, DomParserContext.class);
            // The null receiver works only for a static method. The literal "server" is passed as
            // the second argument. The cast throws ClassCastException, which is not caught here,
            // if fromJson returns some other type.
            return (DomTemplate) method.invoke(null, configContent, "server", parseContext);
        } catch (NoSuchMethodException nmEx) {
            // A helper class without a matching fromJson is reported with the same message as a
            // missing helper class.
            throw new ConfigBindingException("Json formed config not support yet!");
        } catch (IllegalAccessException illEx) {
            // Raised when fromJson is found but not accessible from here, since getDeclaredMethod
            // can return a private method and setAccessible is not called.
            throw new ConfigBindingException("Failure to parse json formed config!", illEx);
        } catch (InvocationTargetException invEx) {
            // InvocationTargetException only wraps what fromJson threw; the real failure is its
            // target exception.
            Throwable cause = invEx.getTargetException();
            // A ConfigBindingException from the helper is rethrown as it is, so its own message
            // reaches the caller without a second wrapper.
            if (cause instanceof ConfigBindingException) {
                // The cast is safe because the instanceof test just above guarantees the type.
                throw (ConfigBindingException) cause;
            }
            // Any other cause, including an Error thrown inside fromJson, is wrapped with the
            // generic JSON failure message and kept as the cause.
            throw new ConfigBindingException("Failure to parse json formed config!", cause);
        }
    }

    /**
     * Decides the format by the outer characters only: after skipping leading and trailing
     * whitespace, the text must start with '{' and end with '}'. Tabs, newlines and carriage
     * returns are skipped as well, so "\n{...}" or "{...}\n" counts as JSON. A
     * null argument throws NullPointerException from length().
     */
    public static boolean isJsonConfig(final String content) {
        // The backward scan starts at the last index, length - 1.
        int length = content.length();
        // start moves forward from the first character and end moves backward from the last, each
        // skipping whitespace.
        int start = 0, end = length - 1;
        // Forward scan: stops at the first non-whitespace character. For "  {\"a\":1}\n" it skips
        // two spaces and breaks at index 2 on '{'.
        while (start < length) {
            // charAt is safe here because the loop condition keeps start below length.
            char c = content.charAt(start);
            // Character.isWhitespace covers spaces, tabs, line breaks and other Java whitespace,
            // but not the non-breaking space U+00A0, so a leading U+00A0 makes the text count as
            // XML.
            if (Character.isWhitespace(c)) {
                // Moves past leading whitespace such as a byte-order-free newline before the
                // opening brace.
                start++;
            } else if ('{' == c) {
                // The first real character is an opening brace, so the check moves on to the
                // trailing end.
                break;
            } else {
                // Returns at the first non-whitespace character that is not '{', so for
                // "<server/>" the answer is false at index 0 and the backward scan never runs.
                return false;
            }
        }
        // Backward scan over trailing whitespace. For "  {\"a\":1}\n" it steps from index 9 over
        // the newline to index 8 and breaks on '}'.
        while (end > 0) {
            // charAt is safe because end starts at length - 1 and the loop stops before going
            // below 1.
            char c = content.charAt(end);
            // Same whitespace rule as the forward scan, so trailing newlines or tabs do not change
            // the answer.
            if (Character.isWhitespace(c)) {
                // Steps back over trailing whitespace toward the closing brace.
                end--;
            } else if ('}' == c) {
                // The last real character is a closing brace, which completes the JSON check.
                break;
            } else {
                // Text such as "{a} x" returns false here because its last non-whitespace
                // character is 'x', and so it is parsed as XML.
                return false;
            }
        }
        // Only the outer characters are checked; inner content and brace balance are not, so "{
        // <x/> }" counts as JSON and goes to fromJson.
        return true;
    }

    /**
     * Builds the context used by parseLogService: four include paths plus the log-service and
     * module-log-level attribute rules. It registers no injectors and no handlers; parseLogService
     * adds the injectors itself.
     */
    public static DomParserContext getLogServiceParserContext() {
        // A new context per call, so rules added by a caller do not leak into later contexts.
        DomParserContext parserContext = new DomParserContext();
        // The server root is listed along with its descendants, so the log-service paths below
        // hang from a listed parent.
        parserContext.addIncludePaths("server");
        // Each include path names an element by its slash-separated chain from the server root.
        parserContext.addIncludePaths("server/log-service");
        parserContext.addIncludePaths("server/log-service/module-log-level");
        // The property element is listed as an include path but has no attribute rules in this
        // context.
        parserContext.addIncludePaths("server/log-service/property");
        // These five log-service defaults are the same values that getServerConfigParserContext
        // registers for the same path; the two copies are separate, so a change to one is not
        // picked up by the other.
        parserContext.addAttributeConfig("server/log-service",
                        new AttributeConfig()
                        .name("log-file")
                        .defaultValue("${com.talvazo.instanceRoot}/logs/server.log"))
                .addAttributeConfig("server/log-service",
                        new AttributeConfig()
                        .name("rotation-enabled")
                        .defaultValue("true"))
                .addAttributeConfig("server/log-service",
                        new AttributeConfig()
                        .name("rotation-time")
                        .defaultValue("0"))
                .addAttributeConfig("server/log-service",
                        new AttributeConfig()
                        .name("rotation-size")
                        .defaultValue("104857600"))
                .addAttributeConfig("server/log-service",
                        new AttributeConfig()
                        .name("max-history-files")
                        .defaultValue("10"));
        // A module-log-level element that omits level gets "INFO" from this rule.
        parserContext.addAttributeConfig("server/log-service/module-log-level",
                new AttributeConfig()
                .name("level")
                .defaultValue("INFO"));
        // logger-names gets no default and is marked required, unlike level above.
        parserContext.addAttributeConfig("server/log-service/module-log-level",
                new AttributeConfig()
                .name("logger-names")
                .required(true));
        
        // The returned context is not shared; the caller owns it.
        return parserContext;
    }

    /**
     * Builds the full server context: a password handler, the shared injectors, and attribute
     * rules for each configured element path, keyed by a slash-separated path from the server
     * root. Rules at different paths are independent even when the attribute names match, such as
     * keep-alive-timeout under keep-alive and under http2-protocol. Every default is given as a
     * string, such as "true", "-1" or "4096"; turning it into a number or flag is left to the code
     * that reads the template.
     */
    public static DomParserContext getServerConfigParserContext() {
        // A new context per call, so callers may change it freely.
        DomParserContext parserContext = new DomParserContext();
        // The password handler is registered before the injectors and attribute rules that follow.
        parserContext.addDomTemplateHandlers(new PasswordEncryptedHandler());
        setupInjectorsForDomParser(parserContext);

        /**
         * Server attributes configuration
         */
        parserContext.addAttributeConfig("server",
                        new AttributeConfig()
                        .name("log-version")
                        .defaultValue("true"))
                .addAttributeConfig("server",
                        new AttributeConfig()
                        .name("memory-leak-prevention")
                        .defaultValue("true"))
                .addAttributeConfig("server",
                        new AttributeConfig()
                        .name("threadlocal-leak-prevention")
                        .defaultValue("true"))
                .addAttributeConfig("server",
                        new AttributeConfig()
                        .name("adminhost")
                        .defaultValue("127.0.0.1"))
                .addAttributeConfig("server",
                        new AttributeConfig()
                        .name("adminport")
                        .defaultValue("-1"))
                .addAttributeConfig("server",
                        new AttributeConfig()
                        .name("stop")
                        .defaultValue("stop"))
                .addAttributeConfig("server",
                        new AttributeConfig()
                        .name("graceful-shutdown")
                        .defaultValue("true"));

        /**
         * Security service configuration
         */
        parserContext.addAttributeConfig("server/security-service",
                new AttributeConfig()
                .name("lock-enabled")
                .defaultValue("false"));
        // A security-service element gets lock-enabled "false" from the rule above, while
        // default-realm has no default and is marked required.
        parserContext.addAttributeConfig("server/security-service",
                new AttributeConfig()
                .name("default-realm")
                .required(true));
        // An auth-realm must name its class-name; no class is defaulted at this level.
        parserContext.addAttributeConfig("server/security-service/auth-realm",
                new AttributeConfig()
                .name("class-name")
                .required(true));
        // A realm nested directly in another realm matches this separate, longer path, so it needs
        // its own required class-name rule.
        parserContext.addAttributeConfig("server/security-service/auth-realm/auth-realm",
                new AttributeConfig()
                .name("class-name")
                .required(true));
        // Unlike the realm rules, a credential-handler under an auth-realm gets a default class
        // name when class-name is omitted.
        parserContext.addAttributeConfig("server/security-service/auth-realm/credential-handler",
                new AttributeConfig()
                .name("class-name")
                .defaultValue("org.apache.catalina.realm.MessageDigestCredentialHandler"));
        
        /**
         * System propertries configuration
         */
        parserContext.addAttributeConfig("server/system-property",
                new AttributeConfig()
                .name("name")
                .required(true));

        /**
         * Web-container configuration
         */
        parserContext.addAttributeConfig("server/web-container",
                new AttributeConfig()
                .name("default-virtual-server")
                .defaultValue("server"));
        // The system-property rule above requires a name, and web-container gets
        // default-virtual-server "server". The same literal "server" is also the default virtual
        // server for http-listener, hotdeploy-config and web-module, each as a separate rule.
        parserContext.addAttributeConfig("server/web-container/http-service",
                new AttributeConfig()
                .name("global-access-log-enabled")
                .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-service",
                        new AttributeConfig()
                        .name("hostname-verifier-class-name")
                        .defaultValue(
                                "com.talvazo.enterprise.appserver.common.ssl.DefaultHostnameVerifier"));
        // Access-log defaults are literal strings; the format tokens and the date pattern are read
        // by whatever consumes the template.
        parserContext.addAttributeConfig("server/web-container/http-service/access-log",
                new AttributeConfig()
                .name("format")
                .defaultValue("%h %l %u %t \"%r\" %s %b %D"))
                .addAttributeConfig("server/web-container/http-service/access-log",
                        new AttributeConfig()
                        .name("rotation-enabled-by-time")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-service/access-log",
                        new AttributeConfig()
                        .name("rotation-enabled-by-size")
                        .defaultValue("true"))
                .addAttributeConfig("server/web-container/http-service/access-log",
                        new AttributeConfig()
                        .name("file-date-format")
                        .defaultValue("yyyy-MM-dd"));
        // Default scanner class for a jar-scanner element under http-service.
        parserContext.addAttributeConfig("server/web-container/http-service/jar-scanner",
                new AttributeConfig()
                .name("class-name")
                .defaultValue("org.apache.tomcat.util.scan.StandardJarScanner"));
        // http-file defaults, all given as strings, such as cache-max-size "262144" and cache-ttl
        // "5000".
        parserContext.addAttributeConfig("server/web-container/http-service/http-file",
                new AttributeConfig()
                .name("allow-linking")
                .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-service/http-file",
                        new AttributeConfig()
                        .name("cache-max-size")
                        .defaultValue("262144"))
                .addAttributeConfig("server/web-container/http-service/http-file",
                        new AttributeConfig()
                        .name("caching-allowed")
                        .defaultValue("true"))
                .addAttributeConfig("server/web-container/http-service/http-file",
                        new AttributeConfig()
                        .name("cache-ttl")
                        .defaultValue("5000"));
        // The scan filter is nested inside jar-scanner, so its path extends the jar-scanner path
        // and has its own class-name default.
        parserContext.addAttributeConfig("server/web-container/http-service/jar-scanner/jar-scan-filter",
                new AttributeConfig()
                .name("class-name")
                .defaultValue("org.apache.tomcat.util.scan.StandardJarScanFilter"));
        // This path sits under server/thread-pools, not under web-container, although it appears
        // among the web-container rules. An http-listener must name a thread-pool, as required
        // further down.
        parserContext.addAttributeConfig("server/thread-pools/thread-pool",
                new AttributeConfig()
                .name("class-name")
                .defaultValue("com.talvazo.enterprise.webtier.core.WorkThreadExecutor"))
                .addAttributeConfig("server/thread-pools/thread-pool",
                        new AttributeConfig()
                        .name("min-spare-threads")
                        .defaultValue("8"))
                .addAttributeConfig("server/thread-pools/thread-pool",
                        new AttributeConfig()
                        .name("max-threads")
                        .defaultValue("200"))
                .addAttributeConfig("server/thread-pools/thread-pool",
                        new AttributeConfig()
                        .name("max-queue-size")
                        .defaultValue("4096"))
                .addAttributeConfig("server/thread-pools/thread-pool",
                        new AttributeConfig()
                        .name("max-idle-time")
                        .defaultValue("60000"));
        // Default manager class for a session-manager inside session-managers.
        parserContext.addAttributeConfig("server/web-container/session-managers/session-manager",
                new AttributeConfig()
                .name("class-name")
                .defaultValue("org.apache.catalina.session.StandardManager"));
        // The store element nested in a session-manager gets its own class-name default.
        parserContext.addAttributeConfig("server/web-container/session-managers/session-manager/store",
                new AttributeConfig()
                .name("class-name")
                .defaultValue("org.apache.catalina.session.FileStore"));
        // The session-id-generator is another child of session-manager with an independent
        // class-name default.
        parserContext.addAttributeConfig("server/web-container/session-managers/session-manager/session-id-generator",
                new AttributeConfig()
                .name("class-name")
                .defaultValue(
                        "org.apache.catalina.util.StandardSessionIdGenerator"));
        // Cookie-processor defaults sit under session-config, a separate branch from
        // session-managers.
        parserContext.addAttributeConfig("server/web-container/session-config/cookie-processor",
                new AttributeConfig()
                .name("class-name")
                .defaultValue("org.apache.tomcat.util.http.Rfc6265CookieProcessor"))
                .addAttributeConfig("server/web-container/session-config/cookie-processor",
                        new AttributeConfig()
                        .name("allow-equals-in-value")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/session-config/cookie-processor",
                        new AttributeConfig()
                        .name("allow-http-seps-in-v0")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/session-config/cookie-processor",
                        new AttributeConfig()
                        .name("allow-name-only")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/session-config/cookie-processor",
                        new AttributeConfig()
                        .name("always-add-expires")
                        .defaultValue("true"))
                .addAttributeConfig("server/web-container/session-config/cookie-processor",
                        new AttributeConfig()
                        .name("forward-slash-is-separator")
                        .defaultValue("false"));
        // Defaults for each http-listener element. gmssl-enabled and http2-enabled here are
        // separate from the enabled attributes on the gmssl-related and http2-protocol children
        // below, which have their own rules.
        parserContext.addAttributeConfig("server/web-container/http-listener",
                new AttributeConfig()
                .name("enabled")
                .defaultValue("true"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("security-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("io-mode")
                        .defaultValue("NIO"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("gmssl-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("http2-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("address")
                        .defaultValue("0.0.0.0"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("use-ip-vhosts")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("accept-count")
                        .defaultValue("4096"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("acceptor-thread")
                        .defaultValue("1"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("acceptor-thread-priority")
                        .defaultValue("5"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("bind-on-init")
                        .defaultValue("true"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("connection-linger")
                        .defaultValue("-1"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("connection-timeout")
                        .defaultValue("60000"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("max-connections")
                        .defaultValue("10000"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("processor-cache")
                        .defaultValue("200"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("socket-buffer")
                        .defaultValue("9000"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("tcp-no-delay")
                        .defaultValue("true"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("thread-priority")
                        .defaultValue("5"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("upgrade-async-write-buffer-size")
                        .defaultValue("8192"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("app-read-buf-size")
                        .defaultValue("8192"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("app-write-buf-size")
                        .defaultValue("8192"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("default-virtual-server")
                        .defaultValue("server"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("jk-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("io-independent")
                        .defaultValue("false"));
        // Unlike the defaults above, thread-pool and port get no defaults and are marked required
        // on every http-listener.
        parserContext.addAttributeConfig("server/web-container/http-listener",
                new AttributeConfig()
                .name("thread-pool")
                .required(true))
                .addAttributeConfig("server/web-container/http-listener",
                        new AttributeConfig()
                        .name("port")
                        .required(true));
        // http-protocol defaults under each listener. compressible-mime-type, compression and
        // compression-min-size carry the same values as the matching http2-protocol rules, but the
        // two sets are separate copies.
        parserContext.addAttributeConfig("server/web-container/http-listener/http-protocol",
                new AttributeConfig()
                .name("allow-trace")
                .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("async-timeout")
                        .defaultValue("30000"))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("dns-lookup-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("max-parameter-count")
                        .defaultValue("10000"))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("max-post-size")
                        .defaultValue("2097152"))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("xpowered-by")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("uri-encoding")
                        .defaultValue("UTF-8"))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                .name("compressible-mime-type")
                .defaultValue("text/html,text/xml,text/plain,text/css,text/javascript,application/javascript"))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("compression")
                        .defaultValue("off"))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("compression-min-size")
                        .defaultValue("2048"))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("no-compression-user-agents")
                        .defaultValue(""))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("connection-upload-timeout")
                        .defaultValue("300000"))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("disable-upload-timeout")
                        .defaultValue("true"))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("restricted-user-agents")
                        .defaultValue(""))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("use-keep-alive-response-header")
                        .defaultValue("true"))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("response-character-encoding")
                        .defaultValue("ISO-8859-1"))
                .addAttributeConfig("server/web-container/http-listener/http-protocol",
                        new AttributeConfig()
                        .name("request-character-encoding")
                        .defaultValue("ISO-8859-1"));
        // http2-protocol has its own enabled "false" and a default class-name, plus frame, header
        // and timeout limits as string defaults, such as initial-window-size "65535" and
        // read-timeout "10000".
        parserContext.addAttributeConfig("server/web-container/http-listener/http2-protocol",
                new AttributeConfig()
                .name("enabled")
                .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                        .name("class-name")
                        .defaultValue("org.apache.coyote.http2.Http2Protocol"))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                .name("compressible-mime-type")
                .defaultValue("text/html,text/xml,text/plain,text/css,text/javascript,application/javascript"))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                        .name("compression")
                        .defaultValue("off"))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                        .name("compression-min-size")
                        .defaultValue("2048"))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                        .name("initial-window-size")
                        .defaultValue("65535"))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                        .name("max-concurrent-stream-execution")
                        .defaultValue("200"))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                        .name("max-concurrent-stream")
                        .defaultValue("200"))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                        .name("max-header-count")
                        .defaultValue("100"))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                        .name("max-header-size")
                        .defaultValue("8192"))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                        .name("max-trailer-count")
                        .defaultValue("100"))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                        .name("max-trailer-size")
                        .defaultValue("8192"))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                        .name("no-compression-user-agents")
                        .defaultValue(""))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                        .name("read-timeout")
                        .defaultValue("10000"))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                        .name("write-timeout")
                        .defaultValue("10000"))
                .addAttributeConfig("server/web-container/http-listener/http2-protocol",
                        new AttributeConfig()
                        .name("keep-alive-timeout")
                        .defaultValue("-1"));
        // Store and PEM file defaults are written relative to ${com.talvazo.instanceRoot}. Expanding
        // that placeholder is left to later code.
        parserContext.addAttributeConfig("server/web-container/http-listener/ssl",
                new AttributeConfig()
                .name("keystore-file")
                .defaultValue("${com.talvazo.instanceRoot}/conf/security/keystore.jks"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("truststore-file")
                        .defaultValue("${com.talvazo.instanceRoot}/conf/security/cacerts.jks"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("keystore-type")
                        .defaultValue("JKS"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("keystore-pass")
                        .defaultValue("changeit"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("truststore-type")
                        .defaultValue("JKS"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("cert-type")
                        .defaultValue("CER"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("truststore-pass")
                        .defaultValue("changeit"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("key-alias")
                        .defaultValue("bes"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("key-pass")
                        .defaultValue("changeit"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("client-auth")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("ssl-protocol")
                        .defaultValue("TLS"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("ssl3-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("tls-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("tls11-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("tls12-enabled")
                        .defaultValue("true"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("tls13-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("ciphers")
                        .defaultValue(
                                "HIGH:!aNULL:!eNULL:!EXPORT:!DES:!RC4:!MD5:!DHE:!kRSA"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("certificate-file")
                        .defaultValue("${com.talvazo.instanceRoot}/conf/security/cert.pem"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("ssl-mode")
                        .defaultValue("JSSE"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("certificate-key-file")
                        .defaultValue("${com.talvazo.instanceRoot}/conf/security/key.pem"))
                .addAttributeConfig("server/web-container/http-listener/ssl",
                        new AttributeConfig()
                        .name("certificate-chain-file")
                        .defaultValue("${com.talvazo.instanceRoot}/conf/security/chain.pem"));
        // gmssl rules under a listener. tls12-enabled defaults to "false" here, while the ssl
        // rules above default it to "true"; the provider attributes take the literal values shown.
        parserContext.addAttributeConfig("server/web-container/http-listener/gmssl",
                new AttributeConfig()
                .name("truststore-pass")
                .defaultValue("changeit"))
                .addAttributeConfig("server/web-container/http-listener/gmssl",
                        new AttributeConfig()
                        .name("truststore-file")
                        .defaultValue("${com.talvazo.instanceRoot}/conf/security/gmcacerts.jks"))
                .addAttributeConfig("server/web-container/http-listener/gmssl",
                        new AttributeConfig()
                        .name("tls12-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/gmssl",
                        new AttributeConfig()
                        .name("truststore-type")
                        .defaultValue("JKS"))
                .addAttributeConfig("server/web-container/http-listener/gmssl",
                        new AttributeConfig()
                        .name("truststore-provider")
                        .defaultValue("BESCryptoProvider"))
                .addAttributeConfig("server/web-container/http-listener/gmssl",
                        new AttributeConfig()
                        .name("gmtls-enabled")
                        .defaultValue("true"))
                .addAttributeConfig("server/web-container/http-listener/gmssl",
                        new AttributeConfig()
                        .name("cert-type")
                        .defaultValue("CER"))
                .addAttributeConfig("server/web-container/http-listener/gmssl",
                        new AttributeConfig()
                        .name("client-auth")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/gmssl",
                        new AttributeConfig()
                        .name("ciphers")
                        .defaultValue(
                                "ECC_SM4_CBC_SM3:ECDHE_SM4_CBC_SM3:ECC_SM4_GCM_SM3:ECDHE_SM4_GCM_SM3"))
                .addAttributeConfig("server/web-container/http-listener/gmssl",
                        new AttributeConfig()
                        .name("keystore-provider")
                        .defaultValue("BESCryptoProvider"));
        // Certificate rules nested in gmssl. Several attributes, such as certificate-file and
        // key-alias, are registered by name only, with neither a default nor a required mark.
        parserContext.addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                new AttributeConfig()
                .name("keystore-type")
                .defaultValue("JKS"))
                .addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                        new AttributeConfig()
                        .name("key-pass")
                        .defaultValue("changeit"))
                .addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                        new AttributeConfig()
                        .name("certificate-chain-file"))
                .addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                        new AttributeConfig()
                        .name("key-alias"))
                .addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                        new AttributeConfig()
                        .name("certificate-file"))
                .addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                        new AttributeConfig()
                        .name("keystore-file")
                        .defaultValue("${com.talvazo.instanceRoot}/conf/security/gmkeystore.jks"))
                .addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                        new AttributeConfig()
                        .name("certificate-key-file"))
                .addAttributeConfig("server/web-container/http-listener/gmssl/certificate",
                        new AttributeConfig()
                        .name("keystore-pass")
                        .defaultValue("changeit"));
        // ssl-host-config defaults. The attribute here is truststore-password, while the ssl
        // element uses truststore-pass; the names differ, so one element's name gets no default
        // when written on the other.
        parserContext.addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                new AttributeConfig()
                .name("certificate-verification")
                .defaultValue("none"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                        new AttributeConfig()
                        .name("certificate-verification-depth")
                        .defaultValue("10"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                        new AttributeConfig()
                        .name("ciphers")
                        .defaultValue(
                                "HIGH:!aNULL:!eNULL:!EXPORT:!DES:!RC4:!MD5:!DHE:!kRSA"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                        new AttributeConfig()
                        .name("disable-compression")
                        .defaultValue("true"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                        new AttributeConfig()
                        .name("disable-session-tickets")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                        new AttributeConfig()
                        .name("honor-cipher-order")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                        new AttributeConfig()
                        .name("insecure-renegotiation")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                        new AttributeConfig()
                        .name("revocation-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                        new AttributeConfig()
                        .name("session-cache-size")
                        .defaultValue("-1"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                        new AttributeConfig()
                        .name("session-timeout")
                        .defaultValue("86400"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                        new AttributeConfig()
                        .name("ssl-protocol")
                        .defaultValue("TLS"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                        new AttributeConfig()
                        .name("truststore-file")
                        .defaultValue("${com.talvazo.instanceRoot}/conf/security/cacerts.jks"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                        new AttributeConfig()
                        .name("truststore-password")
                        .defaultValue("changeit"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config",
                        new AttributeConfig()
                        .name("truststore-type")
                        .defaultValue("JKS"));
        // Certificate defaults nested in ssl-host-config; certificate-key-alias uses the same
        // literal "bes" as the ssl key-alias default, and type defaults to "UNDEFINED".
        parserContext.addAttributeConfig("server/web-container/http-listener/ssl-host-config/certificate",
                new AttributeConfig()
                .name("certificate-key-alias")
                .defaultValue("bes"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config/certificate",
                        new AttributeConfig()
                        .name("certificate-key-password")
                        .defaultValue("changeit"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config/certificate",
                        new AttributeConfig()
                        .name("certificate-keystore-password")
                        .defaultValue("changeit"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config/certificate",
                        new AttributeConfig()
                        .name("certificate-keystore-type")
                        .defaultValue("JKS"))
                .addAttributeConfig("server/web-container/http-listener/ssl-host-config/certificate",
                        new AttributeConfig()
                        .name("type")
                        .defaultValue("UNDEFINED"));
        // keep-alive-timeout "60" here is a separate rule from the http2-protocol
        // keep-alive-timeout "-1", since the paths differ.
        parserContext.addAttributeConfig("server/web-container/http-listener/keep-alive",
                new AttributeConfig()
                .name("keep-alive-timeout")
                .defaultValue("60"))
                .addAttributeConfig("server/web-container/http-listener/keep-alive",
                        new AttributeConfig()
                        .name("max-keep-alive-requests")
                        .defaultValue("1024"));
        // Virtual-server defaults. app-base defaults to "hotdeploy", and stuck-thread-max-time "0"
        // and background-processor-delay "-1" are plain string defaults.
        parserContext.addAttributeConfig("server/web-container/virtual-server",
                new AttributeConfig()
                .name("app-base")
                .defaultValue("hotdeploy"))
                .addAttributeConfig("server/web-container/virtual-server",
                        new AttributeConfig()
                        .name("error-report-valve-class")
                        .defaultValue(
                                "com.talvazo.enterprise.webtier.valves.ErrorReportValve"))
                .addAttributeConfig("server/web-container/virtual-server",
                        new AttributeConfig()
                        .name("state")
                        .defaultValue("on"))
                .addAttributeConfig("server/web-container/virtual-server",
                        new AttributeConfig()
                        .name("state")
                        .defaultValue("on"))
                .addAttributeConfig("server/web-container/virtual-server",
                        new AttributeConfig()
                        .name("create-dirs")
                        .defaultValue("true"))
                .addAttributeConfig("server/web-container/virtual-server",
                        new AttributeConfig()
                        .name("auto-deploy")
                        .defaultValue("true"))
                .addAttributeConfig("server/web-container/virtual-server",
                        new AttributeConfig()
                        .name("background-processor-delay")
                        .defaultValue("-1"))
                .addAttributeConfig("server/web-container/virtual-server",
                        new AttributeConfig()
                        .name("deploy-on-startup")
                        .defaultValue("true"))
                .addAttributeConfig("server/web-container/virtual-server",
                        new AttributeConfig()
                        .name("fail-ctx-if-servlet-start-fails")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/virtual-server",
                        new AttributeConfig()
                        .name("start-stop-threads")
                        .defaultValue("1"))
                .addAttributeConfig("server/web-container/virtual-server",
                        new AttributeConfig()
                        .name("undeploy-old-versions")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/virtual-server",
                        new AttributeConfig()
                        .name("copy-xml")
                        .defaultValue("false"))
                .addAttributeConfig("server/web-container/virtual-server",
                        new AttributeConfig()
                        .name("unpack-wars")
                        .defaultValue("true"))
                .addAttributeConfig("server/web-container/virtual-server",
                        new AttributeConfig()
                        .name("stuck-thread-max-time")
                        .defaultValue("0"))
                .addAttributeConfig("server/web-container/virtual-server",
                        new AttributeConfig()
                        .name("stuck-thread-timer-interval")
                        .defaultValue("10"));
        // hotdeploy-config defaults. session-manager "default" and virtual-server "server" match
        // the defaults the web-module rules use for the same attribute names.
        parserContext.addAttributeConfig("server/hotdeploy-config",
                new AttributeConfig()
                .name("enabled")
                .defaultValue("true"))
                .addAttributeConfig("server/hotdeploy-config",
                        new AttributeConfig()
                        .name("check-interval")
                        .defaultValue("3"))
                .addAttributeConfig("server/hotdeploy-config",
                        new AttributeConfig()
                        .name("virtual-server")
                        .defaultValue("server"))
                .addAttributeConfig("server/hotdeploy-config",
                        new AttributeConfig()
                        .name("enabled")
                        .defaultValue("true"))
                .addAttributeConfig("server/hotdeploy-config",
                        new AttributeConfig()
                        .name("status-file-creatable")
                        .defaultValue("false"))
                .addAttributeConfig("server/hotdeploy-config",
                        new AttributeConfig()
                        .name("jakarta-converter")
                        .defaultValue(""))
                .addAttributeConfig("server/hotdeploy-config",
                        new AttributeConfig()
                        .name("directory")
                        .defaultValue("${com.talvazo.instanceRoot}/hotdeploy"))
                .addAttributeConfig("server/hotdeploy-config",
                        new AttributeConfig()
                        .name("session-manager")
                        .defaultValue("default"))
                .addAttributeConfig("server/hotdeploy-config",
                        new AttributeConfig()
                        .name("watched-resources")
                        .defaultValue("watched-resources"))
                .addAttributeConfig("server/hotdeploy-config",
                        new AttributeConfig()
                        .name("jsp-precompile")
                        .defaultValue("false"))
                .addAttributeConfig("server/hotdeploy-config",
                        new AttributeConfig()
                        .name("delegate")
                        .defaultValue("false"));
        parserContext.addAttributeConfig("server/jmx-connector",
                new AttributeConfig()
                .name("enabled")
                .defaultValue("false"))
                .addAttributeConfig("server/jmx-connector",
                        new AttributeConfig()
                        .name("address")
                        .defaultValue("127.0.0.1"))
                .addAttributeConfig("server/jmx-connector",
                        new AttributeConfig()
                        .name("security-enabled")
                        .defaultValue("true"));
        // jmx-connector/ssl repeats the store, alias, protocol and cipher defaults of the listener
        // ssl rules, without cert-type, ssl-mode or the PEM file entries; it is a separate copy,
        // so changing the listener values does not change these.
        parserContext.addAttributeConfig("server/jmx-connector/ssl",
                new AttributeConfig()
                .name("keystore-file")
                .defaultValue("${com.talvazo.instanceRoot}/conf/security/keystore.jks"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("truststore-file")
                        .defaultValue("${com.talvazo.instanceRoot}/conf/security/cacerts.jks"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("keystore-type")
                        .defaultValue("JKS"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("keystore-pass")
                        .defaultValue("changeit"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("truststore-type")
                        .defaultValue("JKS"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("truststore-pass")
                        .defaultValue("changeit"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("key-alias")
                        .defaultValue("bes"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("key-pass")
                        .defaultValue("changeit"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("client-auth")
                        .defaultValue("false"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("ssl-protocol")
                        .defaultValue("TLS"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("ssl3-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("tls-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("tls11-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("tls12-enabled")
                        .defaultValue("true"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("tls13-enabled")
                        .defaultValue("false"))
                .addAttributeConfig("server/jmx-connector/ssl",
                        new AttributeConfig()
                        .name("ciphers")
                        .defaultValue(
                                "HIGH:!aNULL:!eNULL:!EXPORT:!DES:!RC4:!MD5:!DHE:!kRSA"));
        /**
         * Transaction-service configuration
         */
        parserContext.addAttributeConfig("server/transaction-service",
                new AttributeConfig()
                .name("support-multi-xaresources")
                .defaultValue("true"))
                .addAttributeConfig("server/transaction-service",
                        new AttributeConfig()
                        .name("support-none-xaresource")
                        .defaultValue("true"));
        /**
         * Configuration for jdbc-resources
         */
        parserContext.addAttributeConfig("server/resources/jdbc-resource",
                new AttributeConfig()
                .name("enabled")
                .defaultValue("true"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("jta-managed")
                        .defaultValue("false"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("driver-class-path"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("initial-pool-size")
                        .defaultValue("8"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("min-idle")
                        .defaultValue("8"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("max-pool-size")
                        .defaultValue("32"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("max-wait-time-in-millis")
                        .defaultValue("60000"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("validation-query"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("validation-query-timeout")
                        .defaultValue("0"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("test-on-borrow")
                        .defaultValue("true"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("test-while-idle")
                        .defaultValue("false"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("time-between-eviction-runs-millis"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("num-tests-per-eviction-run"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("idle-timeout")
                        .defaultValue("300"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("max-evictable-idle-timeout")
                        .defaultValue("-1"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("pool-prepared-statements")
                        .defaultValue("false"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("statement-cache-size")
                        .defaultValue("10"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("statement-timeout-in-seconds")
                        .defaultValue("-1"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("fetch-size")
                        .defaultValue("0"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("fail-all-connection")
                        .defaultValue("false"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("max-connection-age")
                        .defaultValue("0"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("isolation-level"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("access-to-underlying-connection-allowed")
                        .defaultValue("false"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("connection-leak-timeout-in-seconds")
                        .defaultValue("0"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("validate-atmost-once-period-in-seconds")
                        .defaultValue("120"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("enable-leakage-recovery")
                        .defaultValue("false"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("log-abandoned")
                        .defaultValue("true"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("rollback-on-return")
                        .defaultValue("true"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("enable-auto-commit-on-return")
                        .defaultValue("true"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("pool-statements")
                        .defaultValue("false"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("default-catalog"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("sql-trace")
                        .defaultValue("false"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("max-queries")
                        .defaultValue("1000"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("log-slow")
                        .defaultValue("false"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("log-failed")
                        .defaultValue("false"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("using-trace")
                        .defaultValue("false"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("connection-init-sqls"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("enable-sharing-resources")
                        .defaultValue("false"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("fairness")
                        .defaultValue("false"))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("registry-compatible-mbean")
                        .defaultValue("true"));
        // The jdbc-resource rules above give pool sizes such as initial-pool-size "8" and
        // max-pool-size "32", and register several attributes by name only. The five connection
        // essentials here get no defaults and are marked required instead.
        parserContext.addAttributeConfig("server/resources/jdbc-resource",
                new AttributeConfig()
                .name("driver-class-name")
                .required(true))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("resource-type")
                        .required(true))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("url")
                        .required(true))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("username")
                        .required(true))
                .addAttributeConfig("server/resources/jdbc-resource",
                        new AttributeConfig()
                        .name("password")
                        .required(true));
        // The same five log-service defaults that getLogServiceParserContext registers. This
        // context declares no include paths, unlike the log-service one.
        parserContext.addAttributeConfig("server/log-service",
                new AttributeConfig()
                .name("log-file")
                .defaultValue("${com.talvazo.instanceRoot}/logs/server.log"))
                .addAttributeConfig("server/log-service",
                        new AttributeConfig()
                        .name("rotation-enabled")
                        .defaultValue("true"))
                .addAttributeConfig("server/log-service",
                        new AttributeConfig()
                        .name("rotation-time")
                        .defaultValue("0"))
                .addAttributeConfig("server/log-service",
                        new AttributeConfig()
                        .name("rotation-size")
                        .defaultValue("104857600"))
                .addAttributeConfig("server/log-service",
                        new AttributeConfig()
                        .name("max-history-files")
                        .defaultValue("10"));
        // Same level default as in the log-service context.
        parserContext.addAttributeConfig("server/log-service/module-log-level",
                new AttributeConfig()
                .name("level")
                .defaultValue("INFO"));
        // logger-names is required here too, matching the log-service context.
        parserContext.addAttributeConfig("server/log-service/module-log-level",
                new AttributeConfig()
                .name("logger-names")
                .required(true));
        /**
         * Web-modules configuration
         */
        parserContext.addAttributeConfig("server/applications/web-module",
                new AttributeConfig()
                .name("enabled")
                .defaultValue("true"))
                .addAttributeConfig("server/applications/web-module",
                        new AttributeConfig()
                        .name("delegate")
                        .defaultValue("false"))
                .addAttributeConfig("server/applications/web-module",
                        new AttributeConfig()
                        .name("jsp-precompile")
                        .defaultValue("false"))
                .addAttributeConfig("server/applications/web-module",
                        new AttributeConfig()
                        .name("name")
                        .required(true))
                .addAttributeConfig("server/applications/web-module",
                        new AttributeConfig()
                        .name("virtual-server")
                        .defaultValue("server"))
                .addAttributeConfig("server/applications/web-module",
                        new AttributeConfig()
                        .name("session-manager")
                        .defaultValue("default"))
                .addAttributeConfig("server/applications/web-module",
                        new AttributeConfig()
                        .name("version"))
                .addAttributeConfig("server/applications/web-module",
                        new AttributeConfig()
                        .name("context-root")
                        .required(true))
                .addAttributeConfig("server/applications/web-module",
                        new AttributeConfig()
                        .name("location")
                        .required(true));
        /**
         * Naming-service configuration
         */
        parserContext.addAttributeConfig("server/naming-service/jndi-resource",
                new AttributeConfig()
                .name("resource-type")
                .defaultValue("resource"))
                .addAttributeConfig("server/naming-service/jndi-resource",
                        new AttributeConfig()
                        .name("enabled")
                        .defaultValue("true"));
        // The web-module rules above require name, context-root and location, and jndi-resource
        // defaults resource-type to "resource". The finished context is returned to the caller,
        // who owns it.
        return parserContext;
    }

    /**
     * Registers the fourteen injector types on the given context, in the order listed.
     * getServerConfigParserContext and parseLogService both call it; each call builds new injector
     * instances, so two contexts never share an injector object.
     */
    private static void setupInjectorsForDomParser(
            DomParserContext parserContext) {
        // The calls are chained because each addDomTemplateInjectors call returns an object that
        // takes the next one.
        parserContext
                .addDomTemplateInjectors(new HttpListenerInjector())
                .addDomTemplateInjectors(new WebContainerInjector())
                .addDomTemplateInjectors(new ServerInjector())
                .addDomTemplateInjectors(new JmxConnectorInjector())
                .addDomTemplateInjectors(new LogServiceInjector())
                .addDomTemplateInjectors(new SessionConfigInjector())
                .addDomTemplateInjectors(new SessionManagersInjector())
                .addDomTemplateInjectors(new SessionManagerInjector())
                .addDomTemplateInjectors(new ManagerPropertiesInjector())
                .addDomTemplateInjectors(new HttpServiceInjector())
                .addDomTemplateInjectors(new JarScannerInjector())
                .addDomTemplateInjectors(new CertificateInjector())
                .addDomTemplateInjectors(new VirtualServerInjector())
                .addDomTemplateInjectors(new SecurityServiceInjector());
    }

}
