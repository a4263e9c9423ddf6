/*
 * Adapts the servlet container's context startup so each web application can be configured from a
 * bes-web.xml descriptor and from the server's configuration tree. The descriptor is parsed by a
 * digester into a BesWebXml object, and its loader, path, listeners, resource links and properties
 * are copied onto the context. After the parent init has run that parse, init applies valves, the
 * session manager, role mappings, the cookie processor, static resources, the jar scanner and JSP
 * and deployment settings in a fixed order. Most settings follow one precedence: bes-web.xml
 * first, then server configuration read through ContextHolder, then a built-in default. webConfig
 * later reapplies session timeout values from the descriptor after the standard web.xml
 * processing.
 */
package com.talvazo.enterprise.webtier.startup;

import com.talvazo.enterprise.appserver.common.security.RoleMapper;
import com.talvazo.enterprise.appserver.common.security.RoleMapperFactory;
import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.context.ContextHolder;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import com.talvazo.enterprise.naming.GlobalResourceLink;
import org.apache.tomcat.JarScanFilter;
import org.apache.tomcat.JarScanner;
import com.talvazo.enterprise.web.util.BeanInspectUtils;
import org.apache.tomcat.util.IntrospectionUtils;
import org.apache.tomcat.util.buf.UriUtil;
import org.apache.tomcat.util.descriptor.LocalResolver;
import org.apache.tomcat.util.descriptor.XmlErrorHandler;
import com.talvazo.enterprise.web.util.descriptor.besweb.BesWebRuleSet;
import com.talvazo.enterprise.web.util.descriptor.besweb.BesWebXml;
import com.talvazo.enterprise.web.util.descriptor.besweb.Property;
import com.talvazo.enterprise.web.util.descriptor.besweb.RuntimeResourceEnvRef;
import com.talvazo.enterprise.web.util.descriptor.besweb.RuntimeResourceRef;
import com.talvazo.enterprise.web.util.descriptor.besweb.SecurityRoleMapping;
import org.apache.tomcat.util.digester.Digester;
import org.apache.tomcat.util.digester.RuleSet;
import org.apache.tomcat.util.http.CookieProcessor;
import org.apache.tomcat.util.http.Rfc6265CookieProcessor;
import org.apache.tomcat.util.scan.StandardJarScanFilter;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.apache.catalina.Container;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Loader;
import org.apache.catalina.Manager;
import org.apache.catalina.SessionIdGenerator;
import org.apache.catalina.Store;
import org.apache.catalina.Valve;
import org.apache.catalina.WebResourceRoot;
import com.talvazo.enterprise.webtier.core.DefaultContext;
import org.apache.catalina.deploy.NamingResourcesImpl;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.session.PersistentManager;
import org.apache.catalina.session.StandardManager;
import com.talvazo.enterprise.webtier.util.DeploymentContextUtils;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.catalina.startup.ContextConfig;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.EntityResolver2;

public class BESContextConfig extends ContextConfig {
    
    /**
     * Replaced by each call to processContextConfig, so the descriptor processed last wins; stays
     * null when no descriptor was processed, and every config step below checks for that.
     */
    private BesWebXml besWebXml;
    
    private static final Log log = LogFactory.getLog(ContextConfig.class);
    
    /**
     * Public and system identifiers of the bes-web DTDs, each mapped to a DTD URL on the classpath
     * next to BesWebXml; the digester's resolver uses them so DOCTYPE references resolve locally.
     */
    public static final Map<String,String> BES_WEB_PUBLIC_IDS;
    public static final Map<String,String> BES_WEB_SYSTEM_IDS;
    /**
     * Splits dotted manager property names into path segments in setPropertyValue.
     */
    public static final String PROPERTY_SEPARATE = ".";
    
    /**
     * Read once at class load from a system property, default 20; configureResources divides the
     * cache size by it to get the largest single cached object.
     */
    private static final int OBJECT_MAX_SIZE_FACTOR = Integer.getInteger("com.talvazo.enterprise.resource.cache.objectMaxSizeFactor", 20);
    
    /**
     * System property read in init; when it is unset, cross-context dispatch is enabled.
     */
    public static final String BES_CROSSCONTEXT_PROPERTY = "com.talvazo.enterprise.crosscontext";
    
    static {
        // Built as mutable maps here and then wrapped read-only, so the public constants cannot be
        // modified after class initialisation.
        Map<String,String> publicIds = new HashMap<String,String>();
        Map<String,String> systemIds = new HashMap<String,String>();
        
         // The three public identifiers and the three system identifiers all resolve to the same
         // bundled DTD, so older and newer DOCTYPEs are validated against one grammar.
         add(publicIds,
                "-//BES Tech Service(HK) Co., Ltd.//DTD BES Application Server Servlet 2.5//EN",
                locationFor("bes-web-app_3_0-1.dtd"));
        
         add(publicIds,
                 "-//Baolande Software Corporation//DTD BES Application Server Servlet 3.0//EN",
                 locationFor("bes-web-app_3_0-1.dtd"));
         
         add(publicIds,
                 "-//Baolande Software Corporation//DTD BES Application Server Servlet 3.1//EN",
                 locationFor("bes-web-app_3_0-1.dtd"));
        
        add(systemIds,
                "http://www.bessystem.com/appserver/dtds/bes-web-app_2_5-0.dtd",
                locationFor("bes-web-app_3_0-1.dtd"));
        add(systemIds,
                "http://www.bessystem.com/appserver/dtds/bes-web-app_3_0-0.dtd",
                locationFor("bes-web-app_3_0-1.dtd"));
        add(systemIds,
                "http://www.bessystem.com/appserver/dtds/bes-web-app_3_0-1.dtd",
                locationFor("bes-web-app_3_0-1.dtd"));
        
        BES_WEB_PUBLIC_IDS = Collections.unmodifiableMap(publicIds);
        BES_WEB_SYSTEM_IDS = Collections.unmodifiableMap(systemIds);
    }
    
    /**
     * Puts the pair only when a location was found, so an identifier without a local DTD is left
     * out of the map.
     */
    private static void add(Map<String,String> ids, String id,
            String location) {
        if (location != null) {
            ids.put(id, location);
        }
    }
    
    /**
     * Looks the name up relative to the BesWebXml class's package and returns it as a URL string,
     * which is the form the resolver maps to.
     */
    private static String locationFor(String name) {
        URL location = BesWebXml.class.getResource(name);
        return location.toExternalForm();
    }
    /**
     * Create (if necessary) and return a Digester configured to process the
     * context configuration descriptor for an application.
     */
    @Override
    protected Digester createContextDigester() {
        // A new digester per call, so the validation, namespace and block-external settings always
        // come from the current context.
        Digester digester = new Digester();
        digester.setValidating(context.getXmlValidation());
        digester.setNamespaceAware(context.getXmlNamespaceAware());
        EntityResolver2 resolver = new LocalResolver(BES_WEB_PUBLIC_IDS, BES_WEB_SYSTEM_IDS, 
        		context.getXmlBlockExternal());
        digester.setEntityResolver(resolver);
        
        // Declaring class-name as a fake attribute for every class keeps the digester's property
        // rules from trying to set it as a bean property on the objects it builds.
        HashMap<Class<?>, List<String>> fakeAttributes = new HashMap<Class<?>, List<String>>();
        ArrayList<String> attrs = new ArrayList<String>();
        attrs.add("class-name");
        fakeAttributes.put(Object.class, attrs);
        digester.setFakeAttributes(fakeAttributes);

        // The rule set with an empty prefix matches elements from the document root down and
        // builds a BesWebXml tree instead of the standard context rules.
        RuleSet contextRuleSet = new BesWebRuleSet("");
        digester.addRuleSet(contextRuleSet);
        return digester;
    }
    
    
    @Override
    protected void processContextConfig(Digester digester, URL contextXml, InputStream stream) {
		if (log.isDebugEnabled())
		    log.debug("Processing context [" + context.getName() + "] configuration file [" + contextXml + "]");
		// A fresh object for each file, so values from an earlier descriptor never leak into this
		// one before it replaces the field.
		BesWebXml besWebXml = new BesWebXml();
	        InputSource source = null;
	        try {
	            // The stream argument is replaced by a new connection with caching disabled, so an
	            // edited file is read again instead of coming from a cached URL connection.
	            source = new InputSource(contextXml.toString());
	            URLConnection xmlConn = contextXml.openConnection();
	            xmlConn.setUseCaches(false);
	            stream = xmlConn.getInputStream();
	        } catch (Exception e) {
	            log.error(sm.getString("contextConfig.contextMissing", contextXml), e);
	        }
	        // Nothing to parse without a source; the field and context are then left unchanged.
	        if (source == null)
	            return;
	
	        try {
	            source.setByteStream(stream);
	            // Rule classes load through this class's loader, not the thread context loader,
	            // which during startup may be the application's.
	            digester.setClassLoader(this.getClass().getClassLoader());
	            digester.setUseContextClassLoader(false);
	            // The BesWebXml is pushed as the stack root, so top-level rules attach what they
	            // build to it.
	            digester.push(besWebXml);
	            XmlErrorHandler errorHandler = new XmlErrorHandler();
	            digester.setErrorHandler(errorHandler);
	            digester.parse(source);
	            // Warnings count as failures too: clearing ok marks the whole context
	            // configuration as failed.
	            if (errorHandler.getWarnings().size() > 0 ||
	            		errorHandler.getErrors().size() > 0){
	                ok = false;
	                errorHandler.logFindings(log, contextXml.toString());
	            }
	            if (log.isDebugEnabled())
	                log.debug("Successfully processed context [" + context.getName()
	                        + "] configuration file [" + contextXml + "]");
	        } catch (SAXParseException e) {
	            log.error(sm.getString("contextConfig.contextParse", context.getName()), e);
	            log.error(sm.getString("contextConfig.defaultPosition", "" + e.getLineNumber(), "" + e.getColumnNumber()));
	            // Parse failures are logged and flagged rather than thrown, so later steps still
	            // run and report problems.
	            ok = false;
	        } catch (Exception e) {
	            log.error(sm.getString("contextConfig.contextParse", context.getName()), e);
	            ok = false;
	        } finally {
	            // The stream is closed whether parsing succeeded or not; a close failure is only
	            // logged.
	            try {
	                if (stream != null) {
	                    stream.close();
	                }
	            } catch (IOException e) {
	                log.error(sm.getString("contextConfig.contextClose"), e);
	            }
	        }
	        // Applied even after a parse error, so whatever the digester populated before failing
	        // still reaches the context.
	        effectBesWebXml(besWebXml);
	        this.besWebXml = besWebXml;
    }
    
    /**
     * Copies each section of the parsed descriptor onto the context; a null or empty section
     * leaves the context's current value untouched, and list sections are added to rather than
     * replacing what the context already has.
     */
    public void effectBesWebXml(BesWebXml besWebXml)
    {
        //set loader
        Loader loader = besWebXml.getLoader();
        if(null != loader){
            context.setLoader(loader);
        }
        // The context-root element overrides the context path derived from the deployment.
        if(null != besWebXml.getContextRoot()){
            context.setPath(besWebXml.getContextRoot());
        }
        
        //set LifecycleListener
        for(LifecycleListener l : besWebXml.lifecycleListeners) {
            context.addLifecycleListener(l);
        }
        
        //set wrapper listener
        for(String l : besWebXml.wrapperListeners){
            context.addWrapperListener(l);
        }
        
        //set wrapper lifecycle
        for(String l : besWebXml.wrapperLifecycles){
            context.addWrapperLifecycle(l);
        }
        
        //watchedResources
        for(String l : besWebXml.watchedResources){
            context.addWatchedResource(l);
        }
        
        //resources
        if(null != besWebXml.getResources()){
            context.setResources(besWebXml.getResources());
        }
        
        //resourceRefs
        if(null != besWebXml.getResourceRefs()) {
	        // Each runtime resource-ref becomes a global resource link, binding the application's
	        // reference name to a JNDI name in the server's global naming resources.
	        NamingResourcesImpl namingResources = context.getNamingResources();
	        
	        for(RuntimeResourceRef runtimeResourceRef : besWebXml.getResourceRefs()){
	            GlobalResourceLink runtimeResourceLink = new GlobalResourceLink();
	            runtimeResourceLink.setRefName(runtimeResourceRef.getResRefName());
	            runtimeResourceLink.setJndiName(runtimeResourceRef.getJndiName());
	            namingResources.addResourceLink(runtimeResourceLink);
	        }
        }
        
        //resourceEnvRefs
        if(null != besWebXml.getResourceEnvRefs()){
	    // Resource-env-refs are linked the same way as resource-refs, by reference name and JNDI
	    // name.
	    NamingResourcesImpl namingResources = context.getNamingResources();
	        
	    for(RuntimeResourceEnvRef runtimeResourceEnvRef: besWebXml.getResourceEnvRefs()){
	            GlobalResourceLink runtimeResourceLink = new GlobalResourceLink();
	            runtimeResourceLink.setRefName(runtimeResourceEnvRef.getResourceEnvRefName());
	            runtimeResourceLink.setJndiName(runtimeResourceEnvRef.getJndiName());
	            namingResources.addResourceLink(runtimeResourceLink);
	        }
        }
        
        //jarscanner
        if(null != besWebXml.getJarScanner()){
            context.setJarScanner(besWebXml.getJarScanner());
        }
        
        //properties
        if(besWebXml.getProperties().size()>0){
            for(Property property : besWebXml.getProperties()){
                BeanInspectUtils.transmitProperty(context, property.getName(), property.getValue());
            }
        }
    }
    
    /**
     * BES enterprise: apply bes-web.xml and server settings to the context.
     */
    @Override
    protected void init() {
        // The parent init runs contextConfig, which parses the descriptor and fills besWebXml, so
        // every step after it can read the parsed settings.
        super.init();
        // Parsed with Boolean.parseBoolean, so any value other than a case-insensitive true
        // disables cross-context access.
        context.setCrossContext(Boolean.parseBoolean(System.getProperty(BES_CROSSCONTEXT_PROPERTY, "true")));
        configureValves();
        configSessionManager();
        configureSecurityRoleMappings();
        configCookieProcessor();
        configureResources();
        configJarScanner();
        // Must run after configDeployContext only in relation to configJakartaConverter:
        // configDeployContext may set the context's converter, which configJakartaConverter then
        // copies to the loader.
        configJspConfigure();
        configDeployContext();
        configJakartaConverter();
    }
    
    /**
     * Copies the context's converter setting to the web application loader, but only when the
     * loader has none of its own, so a loader-level setting always wins.
     */
    private void configJakartaConverter(){
        Loader loader = context.getLoader();
        if(loader != null && loader instanceof WebappLoader){
            WebappLoader webappLoader = (WebappLoader)loader;
            String loaderJakartaConverter = webappLoader.getJakartaConverter();
            if(loaderJakartaConverter == null && context != null && context instanceof DefaultContext){
                String contextJakartaConverter = ((DefaultContext)context).getJakartaConverter();
                if(contextJakartaConverter != null){
                    webappLoader.setJakartaConverter(contextJakartaConverter);
                    // The loader is set again after its setting changed so the context registers
                    // the updated instance.
                    context.setLoader(loader);
                }
            }
        }
    }
    
    /**
     * Locates the descriptor for the parent's processing: an explicitly set config file is used
     * unchanged; otherwise WEB-INF/bes-web.xml is looked for inside the document base.
     */
    @Override
    protected void contextConfig(Digester digester){
        //如果配置了ContextConfigFile，优先使用配置的文件, 否则查找docBase下的bes-web.xml
        if(context.getConfigFile() != null){
            super.contextConfig(digester);
            return;
        }
        try{
            // A relative docBase is resolved against the owning host's appBase, e.g. docBase
            // "shop" under appBase "/srv/webapps" becomes "/srv/webapps/shop".
            File docBase = new File(context.getDocBase());
            if (!docBase.isAbsolute() && context.getParent() instanceof Host) {
                docBase = new File(((Host) context.getParent()).getAppBaseFile(), context.getDocBase());
            }
            File besWebXmlFile = new File(docBase, "WEB-INF/bes-web.xml");
            // An unpacked directory is used only if the file exists; a packed archive is opened to
            // check for the entry, and an unreadable archive counts as not having one.
            if ((docBase.isDirectory()) && besWebXmlFile.exists()) {
                context.setConfigFile(besWebXmlFile.toURI().toURL());
            } else if (docBase.isFile()) {
                boolean xmlInWar = false;
                try (JarFile jar = new JarFile(docBase)) {
                    JarEntry entry = jar.getJarEntry("WEB-INF/bes-web.xml");
                    if (entry != null) {
                        xmlInWar = true;
                    }
                } catch (IOException e) {
                    /* Ignore */
                }
                if (xmlInWar) {
                    // Entries inside an archive are addressed with a jar: URL that the later URL
                    // connection can open.
                    context.setConfigFile(UriUtil.buildJarUrl(
                            docBase,"WEB-INF/bes-web.xml"));
                }
            }
        }catch(Exception e){
            /* Ignore */
        }
        super.contextConfig(digester);
    }
    
    /**
     * Applies the server's hot-deploy defaults (delegation, converter, JSP precompile) only to
     * applications that have no registered web module under their name.
     */
    private void configDeployContext(){
        if (context != null && context instanceof DefaultContext ){
            DomTemplate hotDeployConfig = DeploymentContextUtils.getHotDeployConfig();
            if(hotDeployConfig != null && DeploymentContextUtils.getWebModule(context.getName()) == null){
                ((DefaultContext)context).setDelegate(Boolean.parseBoolean(hotDeployConfig.getAttribute("delegate")));
                ((DefaultContext)context).setJakartaConverter(hotDeployConfig.getAttribute("jakarta-converter"));
                ((DefaultContext)context).setJspPreCompile(Boolean.parseBoolean(hotDeployConfig.getAttribute("jsp-precompile")));
            }
        }
    }

    /**
     * Runs after standard web.xml processing, so a descriptor manager timeout overrides the
     * session-config value web.xml set.
     */
    @Override
    protected void webConfig() {
        super.webConfig();        
        //Manager的maxInactiveInterval配置优先使用bes-web.xml中的Manager配置
        boolean foundMaxInactiveInterval = false;
        boolean foundReapInterval = false;
        if(null != besWebXml && besWebXml.getManagerProperties().size()>0){
            for(Property property : besWebXml.getManagerProperties()){
                if("maxInactiveInterval".equals(property.getName()) && !StringUtils.isBlank(property.getValue())){
                    // Seconds are split into whole minutes and a remainder; e.g. 1830 gives a
                    // session timeout of 30 minutes and a second part of 30.
                    int numMaxInactiveInterval = Integer.parseInt(property.getValue());
                    if(context instanceof DefaultContext){
                        ((DefaultContext)context).setSessionTimeoutInSecondPart(numMaxInactiveInterval % 60);
                    }
                    context.setSessionTimeout(numMaxInactiveInterval / 60);
                    foundMaxInactiveInterval = true;
                }
                if("reapInterval".equals(property.getName()) && !StringUtils.isBlank(property.getValue())){
                    // The reap interval becomes the context's background processor delay, which
                    // controls how often expired sessions are checked.
                    context.setBackgroundProcessorDelay(Integer.parseInt(property.getValue()));
                    foundReapInterval = true;
                }
                // Stops scanning once both values are found, so for a duplicated name only its
                // first non-blank entry counts.
                if(foundMaxInactiveInterval && foundReapInterval){
                    break;
                }
            }
        }     
    }
    
    private void configJspConfigure(){
        //单独处理jsp编码配置
        //bes-web.xml<jsp-config><property name="encoding" value="GBK"/></jsp-config>
        if(null != besWebXml && context instanceof DefaultContext){
            // Only the first property named encoding is used; later ones are ignored.
            List<Property> jspConfigProperties = besWebXml.getJspConfigProperties();
            for(Property property : jspConfigProperties){
                if("encoding".equals(property.getName())){
                    ((DefaultContext)context).setBesWebJspPageEncoding(property.getValue());
                    break;
                }
            }
        }
    }
    
    /**
     * Builds a slash-separated path from the outermost container down to this context; e.g.
     * context "/app" under host "localhost" under engine "Catalina" gives
     * "/Catalina/localhost/app".
     */
    private String getNamingContextName() {
        Container parent = context.getParent();
        String namingContextName;
        if (parent == null) {
            namingContextName = context.getName();
        } else {
            // Walking up collects names innermost first; the stack reverses them so the outermost
            // is written first.
            Stack<String> stk = new Stack<String>();
            StringBuilder buff = new StringBuilder();
            while (parent != null) {
                stk.push(parent.getName());
                parent = parent.getParent();
            }
            while (!stk.empty()) {
                buff.append("/" + stk.pop());
            }
            // The context name is appended without a separator, so it relies on the name carrying
            // its own leading slash.
            buff.append(context.getName());
            namingContextName = buff.toString();
        }
        return namingContextName;
    }
    
    private void configureSecurityRoleMappings(){
        if(null == besWebXml || null == besWebXml.getSecurityRoleMappings()){
            return;
        }
        List<SecurityRoleMapping> securityRoleMappings = besWebXml.getSecurityRoleMappings();
        // The role mapper is keyed by the naming-context path, so each deployed context keeps its
        // own mappings.
        RoleMapper roleMapper = RoleMapperFactory.getInstance().getRoleMapper(getNamingContextName());
        for (SecurityRoleMapping securityRoleMapping : securityRoleMappings) {
            String roleName = securityRoleMapping.getRoleName();
            List<String> principalNames = securityRoleMapping.getPrincipalNames();
            // Converting to sets drops duplicate principal and group names before they are added
            // to the role.
            Set<String> principals = new HashSet<String>(principalNames);
            roleMapper.addPrincipals(roleName, principals);
            
            List<String> groupNames = securityRoleMapping.getGroupNames();
            Set<String> groups = new HashSet<String>(groupNames);
            roleMapper.addGroups(roleName, groups);
        }
    }
    
    private void configCookieProcessor(){
        DomTemplate cookieProcessorBean = getCookieProcessorBean();
        final CookieProcessor cookieProcessor = createCookieProcessor(cookieProcessorBean);
        context.setCookieProcessor(cookieProcessor);  
    }
    
    /**
     * A descriptor-supplied resource root is used as is; otherwise a new StandardRoot is
     * configured from the server's http-file element.
     */
    private void configureResources(){
        WebResourceRoot webResourceRoot = new StandardRoot();
        if (null != besWebXml && besWebXml.getResources() != null) {
            webResourceRoot = besWebXml.getResources();
        } else {
            DomTemplate serverBean = ContextHolder.currentContext().getConfigBean();
            DomTemplate httpFile = serverBean.getElement("web-container").getElement("http-service").getElement("http-file");
            webResourceRoot.setAllowLinking(Boolean.parseBoolean(httpFile.getAttribute("allow-linking")));      
            webResourceRoot.setCacheMaxSize(Long.parseLong(httpFile.getAttribute("cache-max-size")));
            webResourceRoot.setCacheTtl(Long.parseLong(httpFile.getAttribute("cache-ttl")));
            webResourceRoot.setCachingAllowed(Boolean.parseBoolean(httpFile.getAttribute("caching-allowed")));
            // With cache-max-size 10240 and the default factor 20, each cached object may be at
            // most 512; a missing attribute makes Long.parseLong throw and aborts init.
            webResourceRoot.setCacheObjectMaxSize((int)(Long.parseLong(httpFile.getAttribute("cache-max-size"))/OBJECT_MAX_SIZE_FACTOR));
        }
        context.setResources(webResourceRoot);
    }
    
    /**
     * Picks the scanner and its filter separately, each by the same precedence: descriptor first,
     * then the server's jar-scanner element, then the standard implementation.
     */
    private void configJarScanner(){
        JarScanner jarScanner = new StandardJarScanner();
        JarScanFilter jarScanFilter = new StandardJarScanFilter();
        DomTemplate serverBean = ContextHolder.currentContext().getConfigBean();
        DomTemplate jarScannerConfig = serverBean.getElement("web-container").getElement("http-service").getElement("jar-scanner");
        DomTemplate jarScanFilterConfig = null;
        // Server configuration is read even when the descriptor supplies a scanner, so
        // ContextHolder must hold a current context here.
        if (null!=besWebXml && besWebXml.getJarScanner() != null) {
            jarScanner = besWebXml.getJarScanner();
        } else if (jarScannerConfig != null) {
            jarScanner = (JarScanner) createJarScannerOrFilter(jarScannerConfig);
        }
        if(null != besWebXml && besWebXml.getJarScanner() != null && besWebXml.getJarScanner().getJarScanFilter() != null){
            jarScanFilter = besWebXml.getJarScanner().getJarScanFilter();   
        }else if (jarScannerConfig != null && jarScannerConfig.getElement("jar-scan-filter") != null){
            jarScanFilterConfig = jarScannerConfig.getElement("jar-scan-filter");
            jarScanFilter = (JarScanFilter) createJarScannerOrFilter(jarScanFilterConfig);
        }
        // The chosen filter is always set on the chosen scanner, replacing any filter the scanner
        // already had.
        jarScanner.setJarScanFilter(jarScanFilter);
        context.setJarScanner(jarScanner);
    }
    
    /**
     * Instantiates the named class through its no-argument constructor and applies the element's
     * attributes and then its property children as bean properties; with a blank class-name it
     * returns null.
     */
    private Object createJarScannerOrFilter(DomTemplate config){
        String className = config.getAttribute("class-name");
        Object object = null;
        if (className != null && !className.equals("")) {
            try {
                object = Class.forName(className).newInstance();
                BeanInspectUtils.transmitProperties(object, config);
                BeanInspectUtils.transmitProperties(object, config.getElements("property"));
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                // Creation failures are rethrown unchecked, which aborts init for this context.
                throw new RuntimeException(e);
            }
        }
        return object;
    }
    
    private DomTemplate getCookieProcessorBean() {
        DomTemplate serverBean = ContextHolder.currentContext().getConfigBean();
        DomTemplate sessionConfig = serverBean.getElement("web-container").getElement("session-config");
        // Returns null when the server has no session-config, so createCookieProcessor falls back
        // to its defaults.
        return sessionConfig == null ? null : sessionConfig.getElement("cookie-processor");
    }
    
    /**
     * 配置sessionCookie,配置优先级bes-web.xml配置文件>session-config配置>Rfc6265CookieProcessor
     * @param cookieProcessorBean session-config下cookieConfig配置
     * @return
     */
    private CookieProcessor createCookieProcessor(DomTemplate cookieProcessorBean){
        // Descriptor cookie properties are collected by name, with null values stored as empty
        // strings; a className entry also picks the processor class.
        Map<String, String> cookieAttributes = new HashMap<String, String>();
        CookieProcessor cookieProcessor = null;
        String cookieProcessorClassName = null;
        if (null != besWebXml && besWebXml.getCookieProperties().size() > 0) {
            for (Property cookieProperty : besWebXml.getCookieProperties()) {
                cookieAttributes.put(cookieProperty.getName(), cookieProperty.getValue() == null ? "": cookieProperty.getValue());
                if("className".equals(cookieProperty.getName())){
                    cookieProcessorClassName = cookieProperty.getValue();
                }
            }
        }
        // The server's class-name is consulted only when the descriptor names no class.
        if(StringUtils.isBlank(cookieProcessorClassName) && cookieProcessorBean != null){
            cookieProcessorClassName = cookieProcessorBean.getAttribute("class-name");
        }
        
        if(StringUtils.isBlank(cookieProcessorClassName)){
            cookieProcessor = new Rfc6265CookieProcessor();
        }else{
            try {
                cookieProcessor = (CookieProcessor)Class.forName(cookieProcessorClassName).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                log.error(sm.getString("cookieProcessor.notExist",cookieProcessorClassName), e);
                throw new RuntimeException(e);
            }
        }
        // Server-level properties are applied first and descriptor properties last, so a property
        // set in both places keeps the descriptor value.
        if(cookieProcessorBean != null){
            BeanInspectUtils.transmitProperties(cookieProcessor, cookieProcessorBean);
        }
        BeanInspectUtils.transmitProperties(cookieProcessor, cookieAttributes);
        return cookieProcessor;
    }
    
    /**
     * Configure valves in current context from bes-web.xml.
     */
    private void configureValves() {
        // Valves are appended to the context pipeline in descriptor order, after any the pipeline
        // already holds.
        if(besWebXml == null) return;
        List<Valve> valves = besWebXml.getValves();
        if(valves == null || valves.size() == 0)
            return;
        for(Valve valve : valves)
            context.getPipeline().addValve(valve);
    }
    
    /**
     * 设置会话管理器，优先级为bes-web.xml>bes-server.xml中的session-manager配置
     */
    private void configSessionManager(){
        Map<String, String> finalManagerProperties = new HashMap<>();
        Map<String, String> finalStoreProperties = new HashMap<>();
        
        // finalManager是和bes-server.xml中session-manager的className进行比较后对应的final Manager配置
        DomTemplate sm = DeploymentContextUtils.getWebModuleSessionManager(context.getName());
        if (sm == null) {
            sm = getDefaultSessionManager();
        }
        String defaultClassName = sm == null ? null : sm.getAttribute("class-name"); 
        boolean needMergeProperties = true;
        Manager finalManager = null;
        
        if (null != besWebXml) {
            Manager besWebXmlManager = besWebXml.getManager();
            // The descriptor's manager replaces the server one only when its class differs; with
            // the same class, the server manager is built and the descriptor's settings are merged
            // into it as properties instead.
            if (null != besWebXmlManager && !besWebXmlManager.getClass().getName().equals(defaultClassName)) {
                finalManager = besWebXmlManager;
                needMergeProperties = false;
            }
        }
        
        // Server property maps are filled first so descriptor properties written afterwards
        // overwrite entries with the same name.
        if (needMergeProperties && sm != null) {
            finalManager = createSessionManager(sm);
            if (sm.getElement("manager-properties") != null) {
                for (DomTemplate property : sm.getElement("manager-properties").getElements("property")) {
                    finalManagerProperties.put(property.getAttribute("name"), property.getAttribute("value"));
                }
            }
            // Properties may be nested under manager-properties or placed directly under
            // session-manager; if a name appears in both, the direct one is applied.
            if (sm.getElement("property") != null) {
                for (DomTemplate property : sm.getElements("property")) {
                    finalManagerProperties.put(property.getAttribute("name"), property.getAttribute("value"));
                }
            }
            
            if (sm.getElement("store-properties") != null) {
                for (DomTemplate property : sm.getElement("store-properties").getElements("property")) {
                    finalStoreProperties.put(property.getAttribute("name"), property.getAttribute("value"));
                }
            }
        }
        
        // With no usable configuration at all a StandardManager is used, so the context always
        // receives a manager.
        if (finalManager == null) {
            finalManager = new StandardManager();
        }
        if (null != besWebXml && besWebXml.getManagerProperties().size() > 0) {
            for (Property webProp : besWebXml.getManagerProperties()) {
                finalManagerProperties.put(webProp.getName(), webProp.getValue());
            }
        }
        if(null != besWebXml && besWebXml.getStoreProperties().size()>0){
            for(Property webProp : besWebXml.getStoreProperties()){
                finalStoreProperties.put(webProp.getName(), webProp.getValue());
            }
        }
        // A descriptor session ID generator replaces any generator the server configuration set in
        // initSessionIdGenerator.
        if(null != besWebXml && besWebXml.getSessionIdGenerator() != null){
            finalManager.setSessionIdGenerator(besWebXml.getSessionIdGenerator());
        }
        configManagerProperties(finalManagerProperties, finalManager);
        configStoreProperties(finalStoreProperties, finalManager);
        context.setManager(finalManager);
    }
    
    /**
     * Store properties apply only to a PersistentManager that already has a store; in every other
     * case they are dropped without notice.
     */
    private void configStoreProperties(Map<String, String> finalStoreProperties, Manager manager){
    	// 既要Store实例非空，还要Manager类型为PersistentManager才行
        if(manager instanceof PersistentManager && ((PersistentManager) manager).getStore() != null){
    		Store store = ((PersistentManager) manager).getStore();
    		Iterator<Map.Entry<String, String>> storeProperties = finalStoreProperties.entrySet().iterator();
    		
    		while (storeProperties.hasNext()) {
    			Map.Entry<String, String> storeProperty = storeProperties.next();
    			IntrospectionUtils.setProperty(
    					store,
    					storeProperty.getKey(), storeProperty.getValue());
    		}
    		
        }
    }

    /**
     * Applies each merged property by name; two names are redirected to the context rather than
     * the manager, and one is renamed for the manager.
     */
    private void configManagerProperties(Map<String, String> finalManagerProperties,Manager manager){
        if(null != finalManagerProperties){
            Iterator<Map.Entry<String, String>> managerProperties = finalManagerProperties.entrySet().iterator();
            while (managerProperties.hasNext()) {
                Map.Entry<String, String> managerProperty = managerProperties.next();
                try {
                    // Same minute and second split as in webConfig; e.g. 90 gives a 1 minute
                    // timeout with 30 seconds left over.
                    if (managerProperty.getKey().equals("maxInactiveInterval") && !StringUtils.isBlank(managerProperty.getValue())) {
                        int numMaxInactiveInterval = Integer.parseInt(managerProperty.getValue());
                        if (context instanceof DefaultContext) {
                            ((DefaultContext) context).setSessionTimeoutInSecondPart(numMaxInactiveInterval % 60);
                        }
                        context.setSessionTimeout(numMaxInactiveInterval / 60);
                    } else if (managerProperty.getKey().equals("reapInterval") && !StringUtils.isBlank(managerProperty.getValue())) {
                        // Set the manager checks frequency
                        context.setBackgroundProcessorDelay(Integer.parseInt(managerProperty.getValue()));
                    } else if(managerProperty.getKey().equals("sessionFileName")){
                       // sessionFileName is applied to the manager's pathname property, with null
                       // becoming an empty string.
                       IntrospectionUtils.setProperty(manager, "pathname", managerProperty.getValue() == null ? "" : managerProperty.getValue());
                    } else {
                        setPropertyValue(manager,managerProperty.getKey(), managerProperty.getValue() == null? "": managerProperty.getValue());
                    }
                } catch (Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Invalid Property " + managerProperty.getKey() + " for " + manager.getClass().getCanonicalName());
                    }
                }
                
            }
            String managerClassName = manager.getClass().getName();
            // For managers in this package, every merged property is also applied to the object
            // returned by their config() method; failures there are only warned about.
            if (managerClassName.startsWith("com.talvazo.web.sm.manager.bcs.")) {
                try {
                    Method method = manager.getClass().getMethod("config");
                    Object config = method.invoke(manager);
                    setProperties(config, finalManagerProperties);
                } catch (Exception e) {
                    log.warn("Failed to config bes cache server.", e);
                }
            }
        }
    }
    
    private static void setProperties(Object obj, Map<String, String> properties) throws Exception {
        for(Map.Entry<String, String> entry: properties.entrySet()) {
            IntrospectionUtils.setProperty(obj, entry.getKey(), entry.getValue());
        }
    }
    
    /**
     * Sets a possibly dotted property path; e.g. "config.maxSize" reads the config property from
     * the bean and then sets maxSize on that object, recursing one segment at a time.
     */
    private static void setPropertyValue(Object bean, String propertyName, String propertyValue) throws Exception { 
        if(propertyName.indexOf(PROPERTY_SEPARATE) == -1){
            // A Map target takes the value as an entry, so paths can pass through map-valued
            // properties.
            if(bean instanceof Map) {
                ((Map) bean).put(propertyName, propertyValue);
            }else {
                // A property the bean does not accept throws, which configManagerProperties
                // catches and logs.
                if (!IntrospectionUtils.setProperty(bean, propertyName, propertyValue)) {
                    throw new Exception("Set property " + propertyName + " with value " + propertyValue + " failed!");
                }
            }
            
        } else {
            // nested property: resolve the part before the separator, then recurse
            String prePropertyName = propertyName.substring(0, propertyName.indexOf(PROPERTY_SEPARATE));
            Object preOjbect = null;
            if(bean instanceof Map){
                preOjbect = ((Map) bean).get(prePropertyName);
            } else {
                // Intermediate segments are read through the JavaBean getter found by the property
                // descriptor, which throws if the bean has no such property.
                PropertyDescriptor pd = new PropertyDescriptor(prePropertyName, bean.getClass());
                Method wM = pd.getReadMethod(); 
                preOjbect=  wM.invoke(bean);
            }
            setPropertyValue(preOjbect, propertyName.substring(propertyName.indexOf(PROPERTY_SEPARATE) + 1), propertyValue);
        }
       
    }
    
    /**
     * for default manager
     *
     * @param defaultSessionManager manager configuration
     * @param manager               the spawned manager instance.
     */
    private void initSessionIdGenerator(DomTemplate defaultSessionManager, Manager manager) {
        // Builds the generator from its class-name and applies its attributes and then its
        // property children before attaching it to the manager; creation failures abort init.
        if (defaultSessionManager.getElement("session-id-generator") != null) {
            SessionIdGenerator sessionIdGenerator = null;
            String sessionIdGeneratorClassName = defaultSessionManager.getElement("session-id-generator").getAttribute("class-name");
            try {
                sessionIdGenerator = (SessionIdGenerator) Class.forName(sessionIdGeneratorClassName).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            BeanInspectUtils.transmitProperties(sessionIdGenerator, defaultSessionManager.getElement("session-id-generator"));
            BeanInspectUtils.transmitProperties(sessionIdGenerator, defaultSessionManager.getElement("session-id-generator").getElements("property"));
            manager.setSessionIdGenerator(sessionIdGenerator);
        }
    }
    
    /**
     * Builds the store the same way; a PersistentManager takes it directly, and any other manager
     * only through a setStore(Store) method declared on its own class, since getDeclaredMethod
     * skips inherited methods.
     */
    private void initStore(DomTemplate defaultSessionManager, Manager manager){
        if (defaultSessionManager.getElement("store") != null) {
            Store store = null;
            String storeClassName = defaultSessionManager.getElement("store").getAttribute("class-name");
            try {
                store = (Store) Class.forName(storeClassName).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            BeanInspectUtils.transmitProperties(store, defaultSessionManager.getElement("store"));
            BeanInspectUtils.transmitProperties(store, defaultSessionManager.getElement("store").getElements("property"));
            if(manager instanceof PersistentManager && null != store) {
                ((PersistentManager) manager).setStore(store);
            } else if (null != store){
                try {
                    Method method = manager.getClass().getDeclaredMethod("setStore", Store.class);
                    method.invoke(manager, store);
                } catch (Exception e) {
                    // When the manager has no such method the store is discarded with a warning
                    // and startup continues.
                    log.warn(sm.getString("sessionManager.store.configFailed", manager.getClass()), e);
                }
            }
        }
    }
    
    /**
     * Loads the manager class, attaches any generator and store described under the same element,
     * and returns it; its properties are applied later by configSessionManager.
     */
    private Manager createSessionManager(DomTemplate sessionManagerBean){
        Manager manager = null;
        String managerClassName = sessionManagerBean.getAttribute("class-name");
        try {
            // Managers in this package load through a separate class loader held by the current
            // context rather than this class's loader.
            if (managerClassName.startsWith("com.talvazo.web.sm.manager.bcs.")) {
                ClassLoader cl = ContextHolder.currentContext().getBcsClassLoader();
                manager = (Manager) cl.loadClass(managerClassName).newInstance();
            } else {
                manager = (Manager) Class.forName(managerClassName).newInstance();
            }
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
            log.error(sm.getString("sessionManager.createFailed", managerClassName), e);
            throw new RuntimeException(e);
        }
        initSessionIdGenerator(sessionManagerBean, manager);
        initStore(sessionManagerBean, manager);
        return manager;
    }
    
    /**
     * get the session manager configuration named by the hotdeploy-config
     * 'session-manager' attribute.
     *
     * @return session manager configuration.
     */
    private DomTemplate getDefaultSessionManager() {
        // Server configuration is required; without a current context in ContextHolder startup
        // stops here.
        if (ContextHolder.currentContext() == null) {
            throw new IllegalStateException("NO current context in ContextHolder.");
        }

        DomTemplate serverBean = ContextHolder.currentContext().getConfigBean();
        DomTemplate hotDeployConfig = serverBean.getElement("hotdeploy-config");
        DomTemplate defaultSessionManager = null;
        if (hotDeployConfig != null) {
            String defaultSessionManagerName = hotDeployConfig.getAttribute("session-manager");
            DomTemplate sessionManagers = serverBean.getElement("web-container").getElement("session-managers");
            // The labeled block lets the loop leave both nested ifs as soon as the first manager
            // with a matching name is found.
            out:
            {
                if (null != sessionManagers && !StringUtils.isBlank(defaultSessionManagerName)) {
                    final List<DomTemplate> managers = sessionManagers.getElements("session-manager");
                    if (managers != null) {
                        for (final DomTemplate manager : managers) {
                            // Name matching is exact and case-sensitive, and the first of several
                            // same-named managers is chosen.
                            if (manager.getAttribute("name").equals(defaultSessionManagerName)) {
                                defaultSessionManager = manager;
                                break out;
                            }
                        }
                    }
                }
            }
            // A name that is configured but cannot be found is fatal. With no hotdeploy-config, or
            // a blank name, this returns null, and the caller then uses the bes-web.xml manager or a
            // StandardManager.
            if (defaultSessionManager == null && !StringUtils.isBlank(defaultSessionManagerName)) {
                throw new RuntimeException(String.format("Couldn't find session manager config with name %s", defaultSessionManagerName));
            }
        }
        return defaultSessionManager;
    }
}
