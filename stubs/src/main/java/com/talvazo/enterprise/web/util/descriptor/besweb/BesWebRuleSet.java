// Stands in for the forked web tier's digester rules for WEB-INF/bes-web.xml (upstream has ContextRuleSet for
// context.xml). Elements that create an object take their class from a class-name attribute, else the default named.
package com.talvazo.enterprise.web.util.descriptor.besweb;

import org.apache.tomcat.util.digester.Digester;
import org.apache.tomcat.util.digester.RuleSet;

public class BesWebRuleSet implements RuleSet {

    public static final String ROOT = "bes-web-app";

    protected final String prefix;

    public BesWebRuleSet(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public void addRuleInstances(Digester digester) {
        String root = prefix + ROOT + "/";

        // With zero parameters, Digester's addCallMethod passes the element's body text to the
        // named method.
        digester.addCallMethod(root + "context-root", "setContextRoot", 0);

        addObject(digester, root + "loader", "org.apache.catalina.loader.WebappLoader", "setLoader",
            "org.apache.catalina.Loader");
        addObject(digester, root + "listener", null, "addLifecycleListener", "org.apache.catalina.LifecycleListener");
        addObject(digester, root + "valve", null, "addValve", "org.apache.catalina.Valve");
        addObject(digester, root + "resources", "org.apache.catalina.webresources.StandardRoot", "setResources",
            "org.apache.catalina.WebResourceRoot");
        addObject(digester, root + "jar-scanner", "org.apache.tomcat.util.scan.StandardJarScanner", "setJarScanner",
            "org.apache.tomcat.JarScanner");
        addObject(digester, root + "jar-scanner/jar-scan-filter", "org.apache.tomcat.util.scan.StandardJarScanFilter",
            "setJarScanFilter", "org.apache.tomcat.JarScanFilter");
        addObject(digester, root + "manager", null, "setManager", "org.apache.catalina.Manager");
        addObject(digester, root + "session-id-generator", "org.apache.catalina.util.StandardSessionIdGenerator",
            "setSessionIdGenerator", "org.apache.catalina.SessionIdGenerator");

        digester.addCallMethod(root + "wrapper-listener", "addWrapperListener", 0);
        digester.addCallMethod(root + "wrapper-lifecycle", "addWrapperLifecycle", 0);
        digester.addCallMethod(root + "watched-resource", "addWatchedResource", 0);

        addProperty(digester, root + "property", "addProperty");
        addProperty(digester, root + "manager-properties/property", "addManagerProperty");
        addProperty(digester, root + "store-properties/property", "addStoreProperty");
        addProperty(digester, root + "cookie-properties/property", "addCookieProperty");
        addProperty(digester, root + "jsp-config/property", "addJspConfigProperty");

        addObject(digester, root + "resource-ref", RuntimeResourceRef.class.getName(), "addResourceRef",
            RuntimeResourceRef.class.getName());
        digester.addCallMethod(root + "resource-ref/res-ref-name", "setResRefName", 0);
        digester.addCallMethod(root + "resource-ref/jndi-name", "setJndiName", 0);

        addObject(digester, root + "resource-env-ref", RuntimeResourceEnvRef.class.getName(), "addResourceEnvRef",
            RuntimeResourceEnvRef.class.getName());
        digester.addCallMethod(root + "resource-env-ref/resource-env-ref-name", "setResourceEnvRefName", 0);
        digester.addCallMethod(root + "resource-env-ref/jndi-name", "setJndiName", 0);

        addObject(digester, root + "security-role-mapping", SecurityRoleMapping.class.getName(),
            "addSecurityRoleMapping", SecurityRoleMapping.class.getName());
        digester.addCallMethod(root + "security-role-mapping/role-name", "setRoleName", 0);
        digester.addCallMethod(root + "security-role-mapping/principal-name", "addPrincipalName", 0);
        digester.addCallMethod(root + "security-role-mapping/group-name", "addGroupName", 0);
    }

    private static void addObject(Digester digester, String pattern, String defaultClass, String setNext,
        String paramType) {
        // Where the default class is null, as for listener, valve and manager, an element without
        // class-name makes Tomcat's ObjectCreateRule fail with no class to create.
        digester.addObjectCreate(pattern, defaultClass, "class-name");
        digester.addSetProperties(pattern);
        // Tomcat's SetNextRule calls the parent's method at the element's end, so nested rules
        // such as res-ref-name have already filled the new object.
        digester.addSetNext(pattern, setNext, paramType);
    }

    private static void addProperty(Digester digester, String pattern, String setNext) {
        addObject(digester, pattern, Property.class.getName(), setNext, Property.class.getName());
    }
}
