// Stands in for the forked web tier's bes-web.xml descriptor: what WEB-INF/bes-web.xml sets for one web module
// (upstream has only the web.xml and context.xml models). Filled by the digester rules of BesWebRuleSet.
package com.talvazo.enterprise.web.util.descriptor.besweb;

import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Loader;
import org.apache.catalina.Manager;
import org.apache.catalina.SessionIdGenerator;
import org.apache.catalina.Valve;
import org.apache.catalina.WebResourceRoot;
import org.apache.tomcat.JarScanner;

public class BesWebXml {

    public final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    public final List<String> wrapperListeners = new ArrayList<>();

    public final List<String> wrapperLifecycles = new ArrayList<>();

    public final List<String> watchedResources = new ArrayList<>();

    private String contextRoot;

    private Loader loader;

    private WebResourceRoot resources;

    private JarScanner jarScanner;

    private Manager manager;

    private SessionIdGenerator sessionIdGenerator;

    private final List<Valve> valves = new ArrayList<>();

    private final List<RuntimeResourceRef> resourceRefs = new ArrayList<>();

    private final List<RuntimeResourceEnvRef> resourceEnvRefs = new ArrayList<>();

    private final List<SecurityRoleMapping> securityRoleMappings = new ArrayList<>();

    private final List<Property> properties = new ArrayList<>();

    private final List<Property> managerProperties = new ArrayList<>();

    private final List<Property> storeProperties = new ArrayList<>();

    private final List<Property> cookieProperties = new ArrayList<>();

    private final List<Property> jspConfigProperties = new ArrayList<>();

    public String getContextRoot() {
        return contextRoot;
    }

    public void setContextRoot(String contextRoot) {
        this.contextRoot = contextRoot;
    }

    public Loader getLoader() {
        return loader;
    }

    public void setLoader(Loader loader) {
        this.loader = loader;
    }

    public WebResourceRoot getResources() {
        return resources;
    }

    public void setResources(WebResourceRoot resources) {
        this.resources = resources;
    }

    public JarScanner getJarScanner() {
        return jarScanner;
    }

    public void setJarScanner(JarScanner jarScanner) {
        this.jarScanner = jarScanner;
    }

    public Manager getManager() {
        return manager;
    }

    public void setManager(Manager manager) {
        this.manager = manager;
    }

    public SessionIdGenerator getSessionIdGenerator() {
        return sessionIdGenerator;
    }

    public void setSessionIdGenerator(SessionIdGenerator sessionIdGenerator) {
        this.sessionIdGenerator = sessionIdGenerator;
    }

    public void addLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void addWrapperListener(String listener) {
        wrapperListeners.add(listener);
    }

    public void addWrapperLifecycle(String listener) {
        wrapperLifecycles.add(listener);
    }

    public void addWatchedResource(String resource) {
        watchedResources.add(resource);
    }

    /**
     * Getters return the live lists, so whatever a caller adds or removes changes this descriptor
     * too.
     */
    public List<Valve> getValves() {
        return valves;
    }

    public void addValve(Valve valve) {
        valves.add(valve);
    }

    public List<RuntimeResourceRef> getResourceRefs() {
        return resourceRefs;
    }

    public void addResourceRef(RuntimeResourceRef resourceRef) {
        resourceRefs.add(resourceRef);
    }

    public List<RuntimeResourceEnvRef> getResourceEnvRefs() {
        return resourceEnvRefs;
    }

    public void addResourceEnvRef(RuntimeResourceEnvRef resourceEnvRef) {
        resourceEnvRefs.add(resourceEnvRef);
    }

    public List<SecurityRoleMapping> getSecurityRoleMappings() {
        return securityRoleMappings;
    }

    public void addSecurityRoleMapping(SecurityRoleMapping securityRoleMapping) {
        securityRoleMappings.add(securityRoleMapping);
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void addProperty(Property property) {
        properties.add(property);
    }

    public List<Property> getManagerProperties() {
        return managerProperties;
    }

    public void addManagerProperty(Property property) {
        managerProperties.add(property);
    }

    public List<Property> getStoreProperties() {
        return storeProperties;
    }

    public void addStoreProperty(Property property) {
        storeProperties.add(property);
    }

    public List<Property> getCookieProperties() {
        return cookieProperties;
    }

    public void addCookieProperty(Property property) {
        cookieProperties.add(property);
    }

    public List<Property> getJspConfigProperties() {
        return jspConfigProperties;
    }

    public void addJspConfigProperty(Property property) {
        jspConfigProperties.add(property);
    }
}
