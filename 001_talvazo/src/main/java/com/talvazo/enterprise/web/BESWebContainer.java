/*
 * Builds and configures an embedded web container around a ServerContext: the constructor first
 * redirects standard output and error into java.util.logging, then creates an EmbeddedWebContainer
 * whose Server the rest of the class works on. createResources turns configuration elements from
 * the context's config bean into global JNDI entries: enabled jndi-resource elements become Tomcat
 * naming descriptors, each jdbc-resource becomes a pooled data source ContextResource, and the
 * collected NamingResourcesImpl is installed on the Server at the end. createTxManager
 * reflectively starts a transaction initializer and, once it has run, publishes transaction
 * objects into the global naming resources. Virtual hosts are created and given their valves,
 * while connector executors and nested realms are attached through reflection that logs a warning
 * when the target lacks the needed method.
 */
package com.talvazo.enterprise.web;

import com.talvazo.enterprise.appserver.common.logging.LoggingOutputStream;
import com.talvazo.enterprise.appserver.common.util.ServerLayoutConstants;
import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.SystemPropertyValueTranslator;
import com.talvazo.enterprise.context.ServerContext;
import com.talvazo.enterprise.web.util.BeanInspectUtils;
import org.apache.tomcat.util.IntrospectionUtils;
import org.apache.tomcat.util.descriptor.web.ContextEjb;
import org.apache.tomcat.util.descriptor.web.ContextEnvironment;
import org.apache.tomcat.util.descriptor.web.ContextLocalEjb;
import com.talvazo.enterprise.web.util.descriptor.web.ContextResource;
import org.apache.tomcat.util.descriptor.web.ContextResourceEnvRef;
import org.apache.tomcat.util.descriptor.web.ContextResourceLink;
import org.apache.tomcat.util.descriptor.web.ContextService;
import org.apache.tomcat.util.descriptor.web.ContextTransaction;
import org.apache.tomcat.util.descriptor.web.MessageDestinationRef;
import org.apache.catalina.Executor;
import org.apache.catalina.Realm;
import org.apache.catalina.Server;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.deploy.NamingResourcesImpl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.XADataSource;
import javax.transaction.xa.XAException;

/**
 * Holds the ServerContext and the embedded container for the life of the instance, and subclasses
 * reach both through protected fields. The static fields are read from system properties once,
 * when the class is initialized, so changing those properties later has no effect on them.
 */
public class BESWebContainer  {
    protected static final Logger _logger = Logger.getLogger(BESWebContainer.class.getName());
    /**
     * Upper bound, in milliseconds, for the computed eviction interval in createResources. It is
     * kept as a String, parsed with Integer.valueOf only where the capped value is calculated, and
     * used as-is when no positive interval can be computed. It defaults to 60000 when the property
     * is absent, and a non-numeric value fails only when a data source reaches the calculation.
     */
    private static final String timeBetweenEvictionRunsMillisUpper = System.getProperty("com.talvazo.enterprise.jdbc.timeBetweenEvictionRunsMillis.UpperLimit","60000");
    /**
     * Built from the install-root system property at class initialization; if that property is
     * unset, string concatenation yields a path that starts with the text null.
     */
    protected static final String hotDeployDirectory = System.getProperty("com.talvazo.installRoot") + "/hotdeploy";
    /**
     * Parsed at class initialization with a default of 5000, so a non-integer property value makes
     * class initialization fail with an initializer error.
     */
    protected static final int hotdeployCheckInterval = Integer.parseInt(System.getProperty("com.talvazo.enterprise.web.hotDeployCheckInterval", "5000"));
    /**
     * Source of the config bean read by createResources and createTxManager, and of the common
     * class loader used by loadInstance.
     */
    protected final ServerContext context;
    /**
     * Assigned once in the constructor; every Server lookup in this class goes through it.
     */
    protected EmbeddedWebContainer _embedded = null;
    /**
     * Shared singleton that createResources uses to translate the pathname attribute of each
     * jndi-resource element before it is applied.
     */
    private static SystemPropertyValueTranslator translator = SystemPropertyValueTranslator.getInstance();
    /**
     * True only when the system property named by the constant is set to the text true, as
     * Boolean.getBoolean reads it. initStdLog checks it before omitOutAndErr, so it wins when both
     * are set and the JVM's original streams stay in place.
     */
    private static final boolean outAndErrNotRedirect = Boolean.getBoolean(ServerLayoutConstants.LOGGING_NOT_REDIRECT_PROP);
    /**
     * When true, and redirection is not disabled, both standard streams are replaced with a print
     * stream that discards everything written to it.
     */
    private static final boolean omitOutAndErr = Boolean.getBoolean("com.talvazo.enterprise.log.omitOutAndErr");
    
    protected HashMap<String, BESCoyoteConnector> connectorMap;
    
    /**
     * Standard streams are redirected before anything else, so output produced while the embedded
     * container is built already goes to the logger. The context field is still null while
     * initStdLog runs, so an override of that method must not use it. The embedded container
     * receives both the context and this object.
     */
    protected BESWebContainer(String id, ServerContext ctx) {
        this.initStdLog();
        this.context = ctx;
        _embedded = new EmbeddedWebContainer(ctx, this);
        _embedded.setName("com.talvazo.Service");
    }

    // Redirects System.out/System.err to the logger, or discards them when omitted
    protected void initStdLog() {
        if(outAndErrNotRedirect) return;
        if(omitOutAndErr) {
            System.setOut(LoggingOutputStream.NullPrintStream.instance);
            System.setErr(LoggingOutputStream.NullPrintStream.instance);
            return;
        }

        // Both streams go to the same logger name and only the level differs: System.out is logged
        // at INFO and System.err at SEVERE. Each LoggingPrintStream is an inner instance bound to
        // its own LoggingOutputStream, which is why a second output stream is created before perr
        // is built.
        Logger _ologger = Logger.getLogger("javax.enterprise.system.std");
        LoggingOutputStream los = new LoggingOutputStream(_ologger, Level.INFO);
        LoggingOutputStream.LoggingPrintStream pout = los.new LoggingPrintStream(los);
        System.setOut(pout);
        Logger _elogger = Logger.getLogger("javax.enterprise.system.std");
        los = new LoggingOutputStream(_elogger, Level.SEVERE);
        LoggingOutputStream.LoggingPrintStream perr = los.new LoggingPrintStream(los);
        System.setErr(perr);
    }
    protected void init() {
    }
    
    /**
     * Delegates to the embedded container, so this is the same Server that createResources fills
     * with global naming resources.
     */
    public Server getServer() {
        return this._embedded.getServer();
    }

    /**
     * Creates the host through the embedded container and casts it to VirtualHost, so createHost
     * must return that type for the cast to succeed. The configure calls then run in a fixed
     * sequence on the new host, the last two receiving the server context, and the configured host
     * is returned.
     */
    public VirtualHost createVS(String vsID, DomTemplate vsBean, String docroot, String logFile) {
        VirtualHost vs = (VirtualHost)_embedded.createHost(vsID, vsBean, docroot);

        vs.configureVirtualServerState();
        vs.configureRemoteAddressFilterValve();
        vs.configureRemoteHostFilterValve();
        vs.configureSSOValve();
        vs.configureOtherValves(context);
        vs.configureErrorReportValve(context);

        return vs;
    }
    
    protected void setExecutor(Connector con, Executor ex) throws Exception {
        // Looks up setExecutor(java.util.concurrent.Executor) on the protocol handler's class at
        // run time instead of calling it directly, so a handler without that method only produces
        // a WARNING and the executor is not attached. The Catalina Executor is passed where a
        // java.util.concurrent.Executor parameter is expected; exceptions raised by invoke
        // propagate to the caller.
        Method m = IntrospectionUtils.findMethod(con.getProtocolHandler().getClass(), "setExecutor", new Class[] {java.util.concurrent.Executor.class});
        if (m != null) {
            m.invoke(con.getProtocolHandler(), ex);
        } else {
            if(_logger.isLoggable(Level.WARNING)) {
                _logger.log(Level.WARNING, "Connector [" +con +
                  "] does not support external executors. Method setExecutor(java.util.concurrent.Executor) not found.");
            }
        }
    }
    
    protected void addRealm(Realm realm, Realm childRealm) throws Exception {
        // Nests childRealm inside realm only when IntrospectionUtils finds an addRealm(Realm)
        // method on realm's class; otherwise nothing is attached and a warning is logged.
        // Exceptions thrown by the invoked method reach the caller wrapped in
        // InvocationTargetException.
        Method m = IntrospectionUtils.findMethod(realm.getClass(), "addRealm", new Class[] {Realm.class});
        if(m != null) {
            m.invoke(realm, childRealm);
        } else {
            if(_logger.isLoggable(Level.WARNING)) {
                _logger.log(Level.WARNING, "Realm [" +realm +
                  "] does not support nest Realms. Method addRealm(com.talvazo.enterprise.webtier.Realm) not found.");
            }
        }
    }
    
    
    
    /**
     * Returns the Server's current global naming resources, or a fresh empty NamingResourcesImpl
     * when the Server has none. A fresh instance is not attached to the Server here;
     * createResources attaches the instance it filled by calling setGlobalNamingResources at its
     * end. The method is synchronized on this container object.
     */
    public synchronized  NamingResourcesImpl getOrCreateGlobalNamingResource(){
        NamingResourcesImpl namingResources = _embedded.getServer().getGlobalNamingResources();
        if(namingResources == null) {
            namingResources = new NamingResourcesImpl();
        }
        return namingResources;
    }

    public DomTemplate getTransactionService(){
        // Returns the transaction-service element of the config bean; callers in this class treat
        // null as an absent service.
        return this.context.getConfigBean().getElement("transaction-service");
    }
    
    /**
     * Sets up the transaction manager through a class loaded by name, so the transaction module is
     * optional: when that class is missing, the method logs at INFO and returns normally without
     * publishing anything.
     */
    public void createTxManager() throws Exception {
        DomTemplate transactionService = getTransactionService();
        // Nothing happens unless the element exists and its enabled attribute parses as true;
        // Boolean.parseBoolean yields false for a missing attribute or any text other than true.
        if(transactionService != null &&
                Boolean.parseBoolean(transactionService.getAttribute("enabled"))){
            String txInitializerClass =
                    "com.talvazo.enterprise.transaction.TransactionResourceInitializer";
            Class txResourceInitializer = null;
            try{
                // Class.forName here uses the defining class loader of this class; a missing class
                // ends the method with an INFO message rather than an exception.
                txResourceInitializer = Class.forName(txInitializerClass);
            }catch(ClassNotFoundException cnfE){
                _logger.log(Level.INFO, String.format("Could not load class %s, TransactionManager "
                        + "will not initialize.", txInitializerClass));
                return;
            }
            if(txResourceInitializer != null){
                try{
                    // The config element is converted before any reflection, so a conversion
                    // failure is logged and rethrown by the general catch below.
                    Object transactionServiceBean = TransactionServiceBeanConvertUtils.
                            convertToTransactionServiceBean(transactionService);
                    Method initTransactionResource = null;
                    Method setTransactionServiceBean = null;
                    // Only methods declared directly on the initializer class are searched, not
                    // inherited ones. The setter is matched by the name of its single parameter
                    // type, so this class needs no reference to TransactionServiceBean, and the
                    // init method must take no arguments.
                    Method[] methods = txResourceInitializer.getDeclaredMethods();
                    for(Method method : methods){
                        if("setTransactionServiceBean".equals(method.getName())){
                            Class[] parameterTypes = method.getParameterTypes();
                            if(parameterTypes.length == 1 && 
                                    "com.talvazo.enterprise.transaction.TransactionServiceBean".
                                    equals(parameterTypes[0].getName())){
                                setTransactionServiceBean = method;
                            }
                        }else if("initTransactionResource".equals(method.getName()) &&
                                method.getParameterTypes().length == 0){
                            initTransactionResource = method;
                        }
                    }
                    // newInstance requires an accessible no-argument constructor. The setter, when
                    // found, runs first, then the init method; the JNDI entries are published only
                    // after initialization returns normally, and not at all when no init method
                    // was found.
                    Object initializer = txResourceInitializer.newInstance();
                    if(setTransactionServiceBean!=null){
                        setTransactionServiceBean.invoke(initializer, transactionServiceBean);
                    }
                    if(initTransactionResource != null){
                        initTransactionResource.invoke(initializer);
                        publishTxJndiResource();
                    }
                }catch(InvocationTargetException invEx){
                    // Unwraps the reflective wrapper so callers see the initializer's own
                    // exception; an Error or other non-Exception throwable is wrapped in a new
                    // Exception instead. An exception thrown from this catch block is not caught
                    // by the catch below, so it is logged only once.
                    Throwable targetEx = invEx.getTargetException();
                    _logger.log(Level.SEVERE, "Failure to create TransactionManager!", targetEx);
                    if(targetEx instanceof Exception){
                        throw (Exception)targetEx;
                    }
                    Exception ex = new Exception("Failure to create TransactionManager!", 
                            targetEx);
                    throw ex;
                }catch(Exception ex){
                    // Covers conversion, instantiation and access failures; the exception is
                    // logged at SEVERE and rethrown unchanged.
                    _logger.log(Level.SEVERE, "Failure to create TransactionManager!", ex);
                    throw ex;
                }
            }
        }
    }
    
    /**
     * Object factory class name set on every transaction entry that publishTxJndiResource
     * registers.
     */
    private static final String TX_OBJECT_FACTORY =
            "com.talvazo.enterprise.transaction.TransactionObjectFactory";

    /**
     * Registers six global entries: the TransactionManager, UserTransaction and
     * TransactionSynchronizationRegistry types, each under a comp/ prefixed name and under a bare
     * name, all served by the same factory. They are added to whatever
     * getOrCreateGlobalNamingResource returns, so they reach the Server only if that instance is
     * already the Server's or is installed later.
     */
    private void publishTxJndiResource(){
        NamingResourcesImpl namingResources = getOrCreateGlobalNamingResource();
        ContextResource compTxManagerResource = new ContextResource();
        compTxManagerResource.setName("comp/TransactionManager");
        compTxManagerResource.setType("jakarta.transaction.TransactionManager");
        compTxManagerResource.setProperty("factory", TX_OBJECT_FACTORY);
        namingResources.addResource(compTxManagerResource);
        ContextResource compUserTxResource = new ContextResource();
        compUserTxResource.setName("comp/UserTransaction");
        compUserTxResource.setType("jakarta.transaction.UserTransaction");
        compUserTxResource.setProperty("factory", TX_OBJECT_FACTORY);
        namingResources.addResource(compUserTxResource);
        ContextResource compTxRegistry = new ContextResource();
        compTxRegistry.setName("comp/TransactionSynchronizationRegistry");
        compTxRegistry.setType("jakarta.transaction.TransactionSynchronizationRegistry");
        compTxRegistry.setProperty("factory", TX_OBJECT_FACTORY);
        namingResources.addResource(compTxRegistry);
        ContextResource txManagerResource = new ContextResource();
        txManagerResource.setName("TransactionManager");
        txManagerResource.setType("jakarta.transaction.TransactionManager");
        txManagerResource.setProperty("factory", TX_OBJECT_FACTORY);
        namingResources.addResource(txManagerResource);
        ContextResource userTxResource = new ContextResource();
        userTxResource.setName("UserTransaction");
        userTxResource.setType("jakarta.transaction.UserTransaction");
        userTxResource.setProperty("factory", TX_OBJECT_FACTORY);
        namingResources.addResource(userTxResource);
        ContextResource txRegistry = new ContextResource();
        txRegistry.setName("TransactionSynchronizationRegistry");
        txRegistry.setType("jakarta.transaction.TransactionSynchronizationRegistry");
        txRegistry.setProperty("factory", TX_OBJECT_FACTORY);
        namingResources.addResource(txRegistry);
    }
    
    /**
     * Fills one NamingResourcesImpl in two passes, first from the naming-service jndi-resource
     * elements and then from the resources jdbc-resource elements, and installs it on the Server
     * as the global naming resources at the very end. An XAException from the multi-XA check, or a
     * NumberFormatException from a numeric attribute, leaves the method before that installation,
     * so the entries added so far reach the Server only if the instance was already the Server's.
     */
    public void createResources() throws XAException {
        //JNDI
        NamingResourcesImpl namingResources = this.getOrCreateGlobalNamingResource();

        DomTemplate namingService =  this.context.getConfigBean().getElement("naming-service");
        if(namingService != null){
            List<DomTemplate> jndiResources = namingService.getElements("jndi-resource");
            // Elements whose enabled attribute is not the text true, ignoring case, are skipped,
            // and so is an element with no enabled attribute.
            for(DomTemplate jndiResource : jndiResources){
                if(!Boolean.parseBoolean(jndiResource.getAttribute("enabled"))){
                    continue;
                }
                String resourceType = jndiResource.getAttribute("resource-type");
                // The pathname is translated once per element and applied after transmitProperties
                // copies the element's attributes, so the translated value is the last one written
                // for pathname.
                String pathnameValue =  translator.getTranslatedValue(
                        jndiResource.getAttribute("pathname"));
                // resource-type selects both the descriptor class and the NamingResourcesImpl
                // method that receives it. An unknown or missing type matches no branch, and the
                // element is ignored without a message.
                if("resource".equals(resourceType)){
                    ContextResource contextResource = new ContextResource();
                    BeanInspectUtils.transmitProperties(contextResource, jndiResource);
                    BeanInspectUtils.transmitProperty(contextResource, "pathname", pathnameValue);
                    namingResources.addResource(contextResource);
                }else if("ejb".equals(resourceType)){
                    ContextEjb contextEjb = new ContextEjb();
                    BeanInspectUtils.transmitProperties(contextEjb, jndiResource);
                    BeanInspectUtils.transmitProperty(contextEjb, "pathname", pathnameValue);
                    namingResources.addEjb(contextEjb);
                }else if("local-ejb".equals(resourceType)){
                    ContextLocalEjb contextLocalEjb = new ContextLocalEjb();
                    BeanInspectUtils.transmitProperties(contextLocalEjb, jndiResource);
                    BeanInspectUtils.transmitProperty(contextLocalEjb, "pathname", pathnameValue);
                    namingResources.addLocalEjb(contextLocalEjb);
                }else if("environment".equals(resourceType)){
                    ContextEnvironment contextEnviroment = new ContextEnvironment();
                    BeanInspectUtils.transmitProperties(contextEnviroment, jndiResource);
                    BeanInspectUtils.transmitProperty(contextEnviroment, "pathname", pathnameValue);
                    namingResources.addEnvironment(contextEnviroment);
                }else if("resource-env-ref".equals(resourceType)){
                    ContextResourceEnvRef contextResourceEnvRef = new ContextResourceEnvRef();
                    BeanInspectUtils.transmitProperties(contextResourceEnvRef, jndiResource);
                    BeanInspectUtils.transmitProperty(contextResourceEnvRef, "pathname", pathnameValue);
                    namingResources.addResourceEnvRef(contextResourceEnvRef);
                }else if("resource-link".equals(resourceType)){
                    ContextResourceLink contextResourceLink = new ContextResourceLink();
                    BeanInspectUtils.transmitProperties(contextResourceLink, jndiResource);
                    BeanInspectUtils.transmitProperty(contextResourceLink, "pathname", pathnameValue);
                    namingResources.addResourceLink(contextResourceLink);
                }else if("service-ref".equals(resourceType)){
                    ContextService contextService = new ContextService();
                    BeanInspectUtils.transmitProperties(contextService, jndiResource);
                    BeanInspectUtils.transmitProperty(contextService, "pathname", pathnameValue);
                    namingResources.addService(contextService);
                }else if("message-destination-ref".equals(resourceType)){
                    MessageDestinationRef messageDestinationRef = new MessageDestinationRef();
                    BeanInspectUtils.transmitProperties(messageDestinationRef, jndiResource);
                    BeanInspectUtils.transmitProperty(messageDestinationRef, "pathname", pathnameValue);
                    namingResources.addMessageDestinationRef(messageDestinationRef);
                }else if("transaction".equals(resourceType)){
                    ContextTransaction contextTransaction = new ContextTransaction();
                    BeanInspectUtils.transmitProperties(contextTransaction, jndiResource);
                    BeanInspectUtils.transmitProperty(contextTransaction, "pathname", pathnameValue);
                    namingResources.setTransaction(contextTransaction);
                }
            }
        }
        
        //JDBC
        DomTemplate resources = this.context.getConfigBean().getElement("resources");
        // Without jdbc-resource elements no data source entries are added, but the global
        // resources are still installed on the Server below.
        if(null != resources){
            List<DomTemplate> jdbcResources = resources.getElements("jdbc-resource");
            if(null != jdbcResources && !jdbcResources.isEmpty()) {
                DomTemplate transactionService = getTransactionService();
                // Multiple XA resources are allowed when there is no transaction-service element;
                // otherwise the support-multi-xaresources attribute must parse as true. The count
                // covers all jdbc-resource elements together.
                boolean supportMultiXAResources = transactionService == null ||
                        Boolean.parseBoolean(transactionService.getAttribute("support-multi-xaresources"));
                int xaResourceNum = 0;
                for(DomTemplate jdbcResource : jdbcResources){
                    String resourceType = jdbcResource.getAttribute("resource-type");
                    // A resource counts as XA if its type is literally javax.sql.XADataSource, or
                    // if an instance of the named class implements XADataSource. That instance is
                    // built with the class's public no-argument constructor, loaded through this
                    // class's loader. Two elements both of type javax.sql.XADataSource, for
                    // example, raise the count to 2 on the second one.
                    if(!supportMultiXAResources){
                        try{
                            if("javax.sql.XADataSource".equals(resourceType)){
                                xaResourceNum ++;
                            }else{
                                Class<?> resourceClazz = this.getClass().
                                        getClassLoader().loadClass(resourceType);
                                Object resourceObj =resourceClazz.getConstructor().
                                        newInstance();
                                if(resourceObj instanceof XADataSource){
                                    xaResourceNum ++;
                                }
                            }
                            // XAException is not among the caught types below, so it leaves
                            // createResources and no later resources are registered.
                            if(xaResourceNum>1){
                                throw new XAException("Multi XAResources in one transaction is " + "not supported!");
                            }
                        }catch(ClassNotFoundException | InvocationTargetException |
                                InstantiationException | IllegalAccessException |
                                NoSuchMethodException e){
                            // A type that cannot be loaded or instantiated is not counted as XA,
                            // and the resource is still registered after this warning.
                            _logger.warning("Can not load the class of the jdbc resource "+ "type.");
                        }
                    }
                    String jndiName = jdbcResource.getAttribute("name");
                    // Every data source entry is shareable, container-authenticated and a
                    // singleton. Scope, auth and name are also repeated as plain properties
                    // alongside the typed setters, and the factory property names the class that
                    // builds the pool.
                    ContextResource contextResource = new ContextResource();
                    contextResource.setName(jndiName);
                    contextResource.setType(resourceType);
                    contextResource.setScope("Shareable");
                    contextResource.setAuth("Container");
                    contextResource.setSingleton(true);
                    String alias = jdbcResource.getAttribute("jndi-alias");
                    // jndi-alias is split on commas without trimming, so a,b gives the aliases a
                    // and b, while a, b keeps a leading space on the second alias.
                    if(!StringUtils.isBlank(alias)){
                        contextResource.setJndiAlias(alias.split(","));
                    }
                    contextResource.setProperty("scope", "Shareable");
                    contextResource.setProperty("auth", "Container");
                    contextResource.setProperty("name", jndiName);
                    // The JNDI name is appended directly after name=, so a resource named
                    // jdbc/Main gets a JMX name ending in name=jdbc/Main.
                    contextResource.setProperty("jmxName", "com.talvazo.enterprise.management:type=datasources,name="+jndiName);
                    contextResource.setProperty("factory", "com.talvazo.enterprise.gjc.spi.BasicDataSourceFactory");
                    // From here on, each optional attribute is copied under its camel-case
                    // property name only when it has text; an absent attribute leaves the property
                    // unset.
                    String driverClassName = jdbcResource.getAttribute("driver-class-name");
                    if(!StringUtils.isBlank(driverClassName)){
                        contextResource.setProperty("driverClassName",driverClassName);
                    }
                    String jtaManaged = jdbcResource.getAttribute("jta-managed");
                    if(!StringUtils.isBlank(jtaManaged)){
                        contextResource.setProperty("jtaManaged",jtaManaged);
                    }
                    String url = jdbcResource.getAttribute("url");
                    if(!StringUtils.isBlank(url)){
                        contextResource.setProperty("url",url);
                    }
                    String username = jdbcResource.getAttribute("username");
                    if(!StringUtils.isBlank(username)){
                        contextResource.setProperty("username",username);
                    }
                    String password = jdbcResource.getAttribute("password");
                    if(!StringUtils.isBlank(password)){
                        contextResource.setProperty("password",password);
                    }
                    String initialPoolSize = jdbcResource.getAttribute("initial-pool-size");
                    if(!StringUtils.isBlank(initialPoolSize)){
                        contextResource.setProperty("initialPoolSize",initialPoolSize);
                    }
                    String minIdle = jdbcResource.getAttribute("min-idle");
                    if(!StringUtils.isBlank(minIdle)){
                        contextResource.setProperty("minIdle",minIdle);
                    }
                    String maxPoolSize = jdbcResource.getAttribute("max-pool-size");
                    if(!StringUtils.isBlank(maxPoolSize)){
                        contextResource.setProperty("maxPoolSize",maxPoolSize);
                    }
                    String maxWaitTimeInMillis = jdbcResource.getAttribute("max-wait-time-in-millis");
                    if(!StringUtils.isBlank(maxWaitTimeInMillis)){
                        contextResource.setProperty("maxWaitTimeInMillis",maxWaitTimeInMillis);
                    }
                    String validationQuery = jdbcResource.getAttribute(
                            "validation-query");
                    if(!StringUtils.isBlank(validationQuery)){
                        contextResource.setProperty("validationQuery",validationQuery);
                    }
                    String testOnBorrow = jdbcResource.getAttribute("test-on-borrow");
                    if(!StringUtils.isBlank(testOnBorrow)){
                        contextResource.setProperty("testOnBorrow",testOnBorrow);
                    }
                    String testWhileIdle = jdbcResource.getAttribute(
                            "test-while-idle");
                    if(StringUtils.ok(testWhileIdle)){
                        contextResource.setProperty("testWhileIdle", testWhileIdle);
                    }
                    String failAllConnection = jdbcResource.getAttribute("fail-all-connection");
                    if(StringUtils.ok(failAllConnection)){
                        contextResource.setProperty("failAllConnection", failAllConnection);
                    }
                    String idleTimeout = jdbcResource.getAttribute("idle-timeout");
                    // When idle-timeout is absent, 300 is used for the eviction calculation below,
                    // but no idleTimeout property is written. A present value must parse as an
                    // int, or the whole method fails.
                    int idleTimeoutIntValue = 300;
                    if(StringUtils.ok(idleTimeout)){
                        idleTimeoutIntValue = Integer.parseInt(idleTimeout);
                        contextResource.setProperty("idleTimeout", idleTimeout);
                    }
                    String maxEvictableIdleTimeout = jdbcResource.
                            getAttribute("max-evictable-idle-timeout");
                    if(StringUtils.ok(maxEvictableIdleTimeout)){
                        contextResource.setProperty("maxEvictableIdleTimeout",
                                maxEvictableIdleTimeout);
                    }
                    String connectionLeakTimeoutInSeconds = jdbcResource.
                            getAttribute("connection-leak-timeout-in-seconds");
                    if(StringUtils.ok(connectionLeakTimeoutInSeconds)){
                        contextResource.setProperty("connectionLeakTimeoutInSeconds",
                                        connectionLeakTimeoutInSeconds);
                    }
                    String disconnectionSqlCodes = jdbcResource.
                            getAttribute("disconnection-sql-codes");
                    if(StringUtils.ok(disconnectionSqlCodes)){
                        contextResource.setProperty("disconnectionSqlCodes", 
                                disconnectionSqlCodes);
                    }
                    String timeBetweenEvictionRunsMillis = jdbcResource.
                            getAttribute("time-between-eviction-runs-millis");
                    // An explicit time-between-eviction-runs-millis is passed through unchanged,
                    // without the upper limit applied in the branch below.
                    if(StringUtils.ok(timeBetweenEvictionRunsMillis)){
                        contextResource.setProperty("timeBetweenEvictionRunsMillis", 
                                timeBetweenEvictionRunsMillis);
                    }else{
                        // The leak timeout counts as 0 when absent. Because the idle timeout
                        // defaults to 300, the chosen value is usually positive; it drops to 0 or
                        // below only when idle-timeout is configured as 0 or a negative number and
                        // no positive leak timeout is set.
                        int finalConnectionLeakTimeout = 0;
                        if(StringUtils.ok(connectionLeakTimeoutInSeconds)){
                            finalConnectionLeakTimeout = Integer.parseInt(
                                    connectionLeakTimeoutInSeconds);
                        }
                        //下面的分支对应 两个数据都配置有效，则取较小的那个；一个有效，则从该项取值；两个都无效，取timeBetweenEvictionRunsMillisUpper
                        int dataToCalculate = idleTimeoutIntValue > 0 && finalConnectionLeakTimeout > 0 ?
                                Math.min(idleTimeoutIntValue, finalConnectionLeakTimeout):
                                Math.max(idleTimeoutIntValue,finalConnectionLeakTimeout);
                        // The interval is one third of the chosen seconds, converted to
                        // milliseconds and capped by the upper limit. With the defaults (idle 300,
                        // no leak timeout) this gives min(100000, 60000) = 60000. With idle 120
                        // and leak 30, the 30 seconds give 10000. Integer division truncates, so 1
                        // second yields 333.
                        if(dataToCalculate>0){
                            int finalValue = Math.min(dataToCalculate*1000/3,
                                    Integer.valueOf(timeBetweenEvictionRunsMillisUpper));
                            if(_logger.isLoggable(Level.INFO)){
                                _logger.info(String.format("The calculated value of betweenEvictionRunsMillis for resource %s is %d!",
                                        jndiName, finalValue));
                            }
                            contextResource.setProperty("timeBetweenEvictionRunsMillis", 
                                    String.valueOf(finalValue));
                        }else{
                            // A non-positive result falls back to the upper-limit text, which is
                            // used without parsing.
                            if(_logger.isLoggable(Level.INFO)){
                                _logger.info(String.format("The calculated value of betweenEvictionRunsMillis for resource %s not greater than 0,"
                                        + "use %s instead!", jndiName, timeBetweenEvictionRunsMillisUpper));
                            }
                            contextResource.setProperty("timeBetweenEvictionRunsMillis", 
                                    timeBetweenEvictionRunsMillisUpper);
                        }
                    }
                    // A non-negative value, including 0, is used exactly as given.
                    String numTestsPerEvictionRun = jdbcResource.
                            getAttribute("num-tests-per-eviction-run");
                    if(StringUtils.ok(numTestsPerEvictionRun)){
                        int numTestsPerEvictionRunValue = Integer.valueOf(numTestsPerEvictionRun);
                        if(numTestsPerEvictionRunValue >= 0){
                            contextResource.setProperty("numTestsPerEvictionRun", 
                                    numTestsPerEvictionRun);
                        }else{
                            //The cycleLimit is divide maxPoolSize with the absolute value of numTestPerEviction
                            int finalValue = (int)Math.ceil((double) Integer.valueOf(maxPoolSize) / 
                                    Math.abs(numTestsPerEvictionRunValue));
                            if(_logger.isLoggable(Level.INFO)){
                                _logger.info(String.format("The value for property numTestsPerEvictionRun of resource %s is %s, "
                                        + "less than 0, use %d instead!", jndiName, numTestsPerEvictionRun, finalValue));
                            }
                            contextResource.setProperty("numTestsPerEvictionRun", 
                                    String.valueOf(finalValue));
                        }
                    }else{
                        //If not specificed, set to the max-pool-size value
                        if(_logger.isLoggable(Level.INFO)){
                            _logger.info(String.format("No specified value for property numTestsPerEvictionRun of resource %s, use max-pool-size"
                                    + " (%s) instead!", jndiName, maxPoolSize));
                        }
                        // The raw max-pool-size attribute value is copied as it is, without
                        // parsing.
                        contextResource.setProperty("numTestsPerEvictionRun", maxPoolSize);
                    }
                    String poolPreparedStatements = jdbcResource.getAttribute("pool-prepared-statements");
                    if(!StringUtils.isBlank(poolPreparedStatements)){
                        contextResource.setProperty("poolPreparedStatements",poolPreparedStatements);
                    }
                    String statementCacheSize = jdbcResource.getAttribute("statement-cache-size");
                    if(!StringUtils.isBlank(statementCacheSize)){
                        contextResource.setProperty("statementCacheSize",statementCacheSize);
                    }
                    String validationQueryTimeout = jdbcResource.getAttribute("validation-query-timeout");
                    if(!StringUtils.isBlank(validationQueryTimeout)){
                        contextResource.setProperty("validationQueryTimeout", validationQueryTimeout);
                    }
                    String statementTimeoutInSeconds = jdbcResource.getAttribute("statement-timeout-in-seconds");
                    if(StringUtils.ok(statementTimeoutInSeconds)){
                        contextResource.setProperty("statementTimeoutInSeconds", 
                                statementTimeoutInSeconds);
                    }
                    String fetchSize = jdbcResource.getAttribute("fetch-size");
                    if(!StringUtils.isBlank(fetchSize)){
                        contextResource.setProperty("fetchSize", fetchSize);
                    }
                    String maxConnectionAge = jdbcResource.getAttribute("max-connection-age");
                    if(StringUtils.ok(maxConnectionAge)){
                        contextResource.setProperty("maxConnectionAge", maxConnectionAge);
                    }
                    //advance
                    String isolationLevel = jdbcResource.getAttribute("isolation-level");
                    if(StringUtils.ok(isolationLevel)){
                        contextResource.setProperty("isolationLevel", isolationLevel);
                    }
                    String accessToUnderlyingConnectionAllowd = jdbcResource.
                            getAttribute("access-to-underlying-connection-allowed");
                    if(StringUtils.ok(accessToUnderlyingConnectionAllowd)){
                        contextResource.setProperty("accessToUnderlyingConnectionAllowed",
                                        accessToUnderlyingConnectionAllowd);
                    }
                    String validateAtmostOncePeriodInSeconds = jdbcResource.
                            getAttribute("validate-atmost-once-period-in-seconds");
                    if(StringUtils.ok(validateAtmostOncePeriodInSeconds)){
                        contextResource.setProperty("validateAtmostOncePeriodInSeconds",
                                        validateAtmostOncePeriodInSeconds);
                    }
                    String enableLeakageRecovery = jdbcResource.getAttribute("enable-leakage-recovery");
                    if(StringUtils.ok(enableLeakageRecovery)){
                        contextResource.setProperty("enableLeakageRecovery",
                                        enableLeakageRecovery);
                    }
                    String logAbandoned = jdbcResource.getAttribute("log-abandoned");
                    if(StringUtils.ok(logAbandoned)){
                        contextResource.setProperty("logAbandoned", logAbandoned);
                    }
                    String enableAutoCommitOnReturn = jdbcResource.
                            getAttribute("enable-auto-commit-on-return");
                    if(StringUtils.ok(enableAutoCommitOnReturn)){
                        contextResource.setProperty("enableAutoCommitOnReturn",
                                        enableAutoCommitOnReturn);
                    }
                    String rollbackOnReturn = jdbcResource.getAttribute("rollback-on-return");
                    if(StringUtils.ok(rollbackOnReturn)){
                        contextResource.setProperty("rollbackOnReturn", rollbackOnReturn);
                    }
                    String poolStatements = jdbcResource.getAttribute("pool-statements");
                    if(StringUtils.ok(poolStatements)){
                        contextResource.setProperty("poolStatements", poolStatements);
                    }
                    String defaultCatalog = jdbcResource.getAttribute("default-catalog");
                    if(StringUtils.ok(defaultCatalog)){
                        contextResource.setProperty("defaultCatalog", defaultCatalog);
                    }
                    String sqlTrace = jdbcResource.getAttribute("sql-trace");
                    if(StringUtils.ok(sqlTrace)){
                        contextResource.setProperty("sqlTrace", sqlTrace);
                    }
                    String fairness = jdbcResource.getAttribute("fairness");
                    if(StringUtils.ok(fairness)){
                        contextResource.setProperty("fairness", fairness);
                    }
                    String createOnInitialize = jdbcResource.getAttribute("create-on-initialize");
                    if(StringUtils.ok(createOnInitialize)){
                        contextResource.setProperty("createOnInitialize", createOnInitialize);
                    }
                    String enableSharingResources = jdbcResource.getAttribute("enable-sharing-resources");
                    if(StringUtils.ok(enableSharingResources)){
                        contextResource.setProperty("enableSharingResources", enableSharingResources);
                    }
                    String maxQueries = jdbcResource.getAttribute("max-queries");
                    if(StringUtils.ok(maxQueries)){
                        contextResource.setProperty("maxQueries", maxQueries);
                    }
                    String logSlow = jdbcResource.getAttribute("log-slow");
                    if(StringUtils.ok(logSlow)){
                        contextResource.setProperty("logSlow", logSlow);
                    }
                    String logFailed = jdbcResource.getAttribute("log-failed");
                    if(StringUtils.ok(logFailed)){
                        contextResource.setProperty("logFailed", logFailed);
                    }
                    String usingTrace = jdbcResource.getAttribute("using-trace");
                    if(StringUtils.ok(usingTrace)){
                        contextResource.setProperty("usingTrace", usingTrace);
                    }
                    String registryCompatibleMbean = jdbcResource.getAttribute("registry-compatible-mbean");
                    if(StringUtils.ok(registryCompatibleMbean)){
                        contextResource.setProperty("registryCompatibleMbean", registryCompatibleMbean);
                    }
                    String connectionInitSqls = jdbcResource.getAttribute("connection-init-sqls");
                    if(StringUtils.ok(connectionInitSqls)){
                        contextResource.setProperty("connectionInitSqls", connectionInitSqls);
                    }
                    String minFailureCountToSuspend = jdbcResource.getAttribute("min-failure-count-to-suspend");
                    if(StringUtils.ok(minFailureCountToSuspend)){
                        contextResource.setProperty("minFailureCountToSuspend", minFailureCountToSuspend);
                    }
                    String asyncCloseConnection = jdbcResource.getAttribute("async-close-connection");
                    if(StringUtils.ok(asyncCloseConnection)){
                        contextResource.setProperty("asyncCloseConnection", asyncCloseConnection);
                    }
                    List<DomTemplate> properties = jdbcResource.getElements("property");
                    // Each nested property element becomes a pool property under its own name, set
                    // after all the attributes above.
                    for(DomTemplate property : properties){
                        String propName = property.getAttribute("name");
                        String propValue = property.getAttribute("value");
                        contextResource.setProperty(propName, propValue);
                    }
                    //If has other connection properties(property items)
                    //build the connectionProperties
                    if(properties.size() > 0){
                        // The same properties are also joined into one connectionProperties string
                        // of name=value pairs separated by semicolons, with none after the last:
                        // properties a=1 and b=2 give a=1;b=2. Comparing the counter with the list
                        // size is what keeps the separator off the final pair.
                        StringBuilder connectionProperties = new StringBuilder();
                        int index = 0;
                        for(DomTemplate property : properties){
                            index ++;
                            String propName = property.getAttribute("name");
                            String propValue = property.getAttribute("value");
                            connectionProperties.append(propName).append("=").append(propValue);
                            if(index < properties.size()){
                                connectionProperties.append(";");
                            }
                        }
                        contextResource.setProperty("connectionProperties", connectionProperties.toString());
                    }
                    // Each data source entry is added only after all of its properties are set.
                    namingResources.addResource(contextResource);
                }
            }
        }
        // Installing the instance here also covers the case where getOrCreateGlobalNamingResource
        // created a new one, which would otherwise stay detached from the Server.
        this._embedded.getServer().setGlobalNamingResources(namingResources);
    }
    
    public ServerContext getContext() {
        return this.context;
    }
    
    /**
     * Loads className through the context's common class loader and calls its no-argument
     * constructor. Any Exception, such as a missing class or a failing constructor, is logged at
     * WARNING and turned into a null return, so callers must check for null; Errors are not
     * caught.
     */
    protected Object loadInstance(String className) {
        try {
            return this.context.getCommonClassLoader().loadClass(className).newInstance();
        }
        catch(Exception ex) {
            if(_logger.isLoggable(Level.WARNING)) {
                _logger.log(Level.WARNING, "Faild to create instance for " + className, ex);
            }
        }
        return null;
    }
}
