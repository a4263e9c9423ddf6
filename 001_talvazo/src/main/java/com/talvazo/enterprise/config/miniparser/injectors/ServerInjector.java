/*
 * Registers the defaults for the root "server" element: six child elements (hotdeploy-config,
 * resources, naming-service, log-service, transaction-service and security-service), plus default
 * attribute values for log-service, transaction-service and security-service. Every registration
 * goes into the shared DomParserContext and is keyed by a path string.
 * SingleElementInjector.buildElementsForTemplate later reads the element defaults back with
 * getDefaultElements and adds each tag the template does not already contain.
 */
package com.talvazo.enterprise.config.miniparser.injectors;

import com.talvazo.enterprise.config.miniparser.DomParserContext;
import com.talvazo.enterprise.config.miniparser.DomParserContext.AttributeConfig;
import com.talvazo.enterprise.config.miniparser.DomTemplate;

/**
 * 缺省注入Server的相关元素
 * <p>
 */
public class ServerInjector extends SingleElementInjector {

    @Override
    protected void prepareDefaultElements(DomParserContext parserContext, DomTemplate domTemplate, String navigatorPath) {
        // Every path here comes from supportNavigatorPath(), so these defaults land under "server"
        // whatever navigatorPath is passed in. Attribute configs are keyed by the child's full
        // path, for example "server" + "/transaction-service" = "server/transaction-service".
        // SingleElementInjector builds the same string as navigatorPath + "/" + tagName and hands
        // it to postFillAttributes, so the two must stay spelled alike. Each attribute gets its
        // own AttributeConfig with a string default. The chain works only because each add call
        // returns an object that accepts the next call.
        parserContext.addDefaultElement(supportNavigatorPath(), "hotdeploy-config")
            .addDefaultElement(supportNavigatorPath(), "resources")
            .addDefaultElement(supportNavigatorPath(), "naming-service")
            .addDefaultElement(supportNavigatorPath(), "log-service")
            .addAttributeConfig(supportNavigatorPath() + "/log-service",
                new AttributeConfig().name("rotation-enabled").defaultValue("true"))
            .addDefaultElement(supportNavigatorPath(), "transaction-service")
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("enabled").defaultValue("false"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("adler32-checksum").defaultValue("true"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("checksum-enabled").defaultValue("true"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("flush-sleep-time-milliseconds").defaultValue("50"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("default-transaction-timeout-seconds").defaultValue("600"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("threads-waiting-force-threshold").defaultValue("-1"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("max-blocks-per-files").defaultValue("-1"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("max-log-files").defaultValue("2"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("log-file-ext").defaultValue("log"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("log-file-name").defaultValue("tx"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("log-file-dir").defaultValue("txlog"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("buffer-size-kb").defaultValue("4"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("max-buffers").defaultValue("0"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("min-buffers").defaultValue("4"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("tm-id").defaultValue("BESTXID"))
            .addAttributeConfig(supportNavigatorPath() + "/transaction-service",
                new AttributeConfig().name("tx-recovery").defaultValue("false"))
            .addDefaultElement(supportNavigatorPath(), "security-service")
            .addAttributeConfig(supportNavigatorPath() + "/security-service",
                new AttributeConfig().name("default-realm").defaultValue("file"));
    }

    /**
     * Root of the path tree. SingleElementInjector builds child paths from it, such as "server" +
     * "/" + "web-container", which is the path WebContainerInjector answers to.
     */
    @Override
    public String supportNavigatorPath() {
        return "server";
    }

}
