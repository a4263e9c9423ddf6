/*
 * Checks how web modules in server.config become Tomcat contexts and how WEB-INF/bes-web.xml
 * configures a context. serverConfig splices an applications element into the instance template.
 * It registers the parsed root both as the "rootConfig" global and as the server context, and
 * clear removes both after each test. The first test sends a start event to a bare host through
 * BESHostConfig. The second builds a server, service, engine and host chain by hand and calls init
 * on a context with BESContextConfig attached.
 */
package com.talvazo.enterprise.webtier.startup;

import com.talvazo.enterprise.appserver.common.security.RoleMapper;
import com.talvazo.enterprise.appserver.common.security.RoleMapperFactory;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.provider.ConfigProviderGlobals;
import com.talvazo.enterprise.config.provider.ConfigProviderHelper;
import com.talvazo.enterprise.context.ContextHolder;
import com.talvazo.enterprise.context.ServerContextImpl;
import com.talvazo.enterprise.webtier.core.DefaultContext;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.core.StandardService;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.VersionLoggerListener;
import org.apache.catalina.valves.RemoteAddrValve;
import org.apache.tomcat.util.http.Rfc6265CookieProcessor;
import org.apache.tomcat.util.http.SameSiteCookies;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BesWebModuleConfigTest {

    @AfterEach
    void clear() {
        ConfigProviderGlobals.clear();
        ContextHolder.setServerContext(null);
    }

    /**
     * The template path is relative to the working directory, so tests must run where 001_talvazo
     * is visible. The template must contain the literal "<applications/>"; otherwise replace
     * changes nothing and no modules are added.
     */
    private static void serverConfig(String applications) throws Exception {
        String config = Files.readString(Path.of("001_talvazo/src/main/instance/conf/server.config"))
            .replace("<applications/>", applications);
        DomTemplate root = ConfigProviderHelper.parseServer(config);
        ConfigProviderGlobals.addGlobalItem("rootConfig", root);
        ContextHolder.setServerContext(new ServerContextImpl(root));
    }

    @Test
    void enabledWebModulesOfTheHostBecomeContextsWithTheirAttributes(@TempDir Path dir) throws Exception {
        // Only "a" should become a context: "off" is disabled and "elsewhere" targets vs2 instead
        // of host "server".
        serverConfig("<applications>"
                + "<web-module name=\"a\" context-root=\"/a\" location=\"" + dir + "\" delegate=\"true\" version=\"2\">"
                + "<property name=\"swallowOutput\" value=\"true\"/></web-module>"
                + "<web-module name=\"off\" context-root=\"/off\" location=\"" + dir + "\" enabled=\"false\"/>"
                + "<web-module name=\"elsewhere\" context-root=\"/e\" location=\"" + dir + "\" virtual-server=\"vs2\"/>"
                + "</applications>");
        StandardHost host = new StandardHost();
        host.setName("server");

        // A start lifecycle event on the host makes BESHostConfig add contexts for the modules
        // bound to it.
        new BESHostConfig().lifecycleEvent(new LifecycleEvent(host, "start", null));

        assertEquals(1, host.findChildren().length);
        DefaultContext a = (DefaultContext) host.findChild("a");
        assertEquals("/a", a.getPath());
        assertEquals(dir.toString(), a.getDocBase());
        assertTrue(a.getDelegate());
        assertEquals("2", a.getWebappVersion());
        // The swallowOutput property child is applied as a context property.
        assertTrue(a.getSwallowOutput());
    }

    @Test
    void besWebXmlRulesReachTheContextWhenItInitialises(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("WEB-INF"));
        // Each bes-web.xml element here has a matching assertion after init.
        Files.writeString(dir.resolve("WEB-INF/bes-web.xml"), "<bes-web-app>"
            + "<context-root>/from-bes-web</context-root>"
            + "<loader delegate=\"true\"/>"
            + "<listener class-name=\"" + VersionLoggerListener.class.getName() + "\"/>"
            + "<wrapper-listener>org.example.WrapperListener</wrapper-listener>"
            + "<watched-resource>WEB-INF/app.properties</watched-resource>"
            + "<property name=\"swallowOutput\" value=\"true\"/>"
            + "<resource-ref><res-ref-name>jdbc/app</res-ref-name><jndi-name>jdbc/global</jndi-name></resource-ref>"
            + "<valve class-name=\"" + RemoteAddrValve.class.getName() + "\" allow=\"127\\.0\\.0\\.1\"/>"
            + "<manager-properties><property name=\"maxInactiveInterval\" value=\"90\"/></manager-properties>"
            + "<cookie-properties><property name=\"sameSiteCookies\" value=\"strict\"/></cookie-properties>"
            + "<security-role-mapping><role-name>admin</role-name><principal-name>alice</principal-name>"
            + "<group-name>ops</group-name></security-role-mapping>"
            + "</bes-web-app>");
        serverConfig("<applications/>");
        // Name /m, engine e and host h form the role mapper key "/e/h/m" checked at the end.
        DefaultContext ctx = new DefaultContext();
        ctx.setName("/m");
        ctx.setPath("/configured");
        ctx.setDocBase(dir.toString());
        // The chain of server, service, engine and host gives init a catalina base (the temp
        // directory) and the parent names it resolves.
        StandardServer server = new StandardServer();
        server.setCatalinaBase(dir.toFile());
        StandardService service = new StandardService();
        server.addService(service);
        service.setContainer(new StandardEngine());
        service.getContainer().setName("e");
        StandardHost host = new StandardHost();
        host.setName("h");
        service.getContainer().addChild(host);
        ctx.setParent(host);
        ctx.addLifecycleListener(new BESContextConfig());
        // Only init runs, with no start; the assertions show that bes-web.xml rules are applied
        // during initialisation.
        ctx.init();

        // context-root in bes-web.xml replaces the path /configured set above.
        assertEquals("/from-bes-web", ctx.getPath());
        assertTrue(((WebappLoader) ctx.getLoader()).getDelegate());
        assertTrue(Arrays.stream(ctx.findLifecycleListeners()).anyMatch(l -> l instanceof VersionLoggerListener));
        assertArrayEquals(new String[] {"org.example.WrapperListener"}, ctx.findWrapperListeners());
        assertArrayEquals(new String[] {"WEB-INF/app.properties"}, ctx.findWatchedResources());
        assertTrue(ctx.getSwallowOutput());
        assertEquals("jdbc/global", ctx.getNamingResources().findResourceLink("jdbc/app").getGlobal());
        assertTrue(Arrays.stream(ctx.getPipeline().getValves()).anyMatch(v -> v instanceof RemoteAddrValve));
        // maxInactiveInterval is 90 seconds, and the session timeout in minutes is 90 / 60,
        // truncated to 1.
        assertEquals(1, ctx.getSessionTimeout());
        assertEquals(SameSiteCookies.STRICT, ((Rfc6265CookieProcessor) ctx.getCookieProcessor()).getSameSiteCookies());
        // Role mappings are registered under the engine/host/context key, so alice and ops map to
        // role admin.
        RoleMapper roles = RoleMapperFactory.getInstance().getRoleMapper("/e/h/m");
        assertEquals(Set.of("alice"), roles.getPrincipals("admin"));
        assertEquals(Set.of("ops"), roles.getGroups("admin"));
    }
}
