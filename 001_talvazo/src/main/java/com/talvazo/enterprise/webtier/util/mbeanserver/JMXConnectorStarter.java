/*
 * Exposes an MBeanServer over JMX RMI, backed by an in-process RMI registry. The constructor
 * chooses socket factories. With security enabled it builds SSL factories from the ssl config: it
 * checks the key alias, extends the cipher list and seeds javax.net.ssl system properties.
 * Otherwise it uses plain server sockets bound to the resolved address. In both cases the
 * constructor creates the registry on the port immediately. start() builds the connector
 * environment (authenticator, access file, MLet restriction) and a service URL that points at the
 * registry entry jmxrmi. It sets java.rmi.server.hostname when unset, then starts the connector;
 * stop() stops the connector and unexports the registry. Construction already occupies the port
 * and changes JVM-wide system properties.
 */
package com.talvazo.enterprise.webtier.util.mbeanserver;

import com.talvazo.enterprise.appserver.common.ssl.SecuritySupport;
import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.config.miniparser.DomTemplate;
import com.talvazo.enterprise.config.miniparser.SystemPropertyValueTranslator;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.net.ssl.SSLException;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * JMXConnectorServer组件，用于支持MBeanServer的远程访问，主要原理是利用MBeanServerConnection接口的RMI
 * 封装来更简单的访问MBeanServer代理的组件(MBean or 引用Bean)。
 */

public class JMXConnectorStarter {

    //log
    private static final Logger _logger = Logger.getLogger(
            JMXConnectorStarter.class.getName());

    /**
     * Read once at class load; Boolean.getBoolean is true only when the property equals "true"
     * ignoring case. When false, start() adds an access file and disallows getMBeansFromURL.
     */
    private static final boolean enabledMlet = Boolean.getBoolean("com.talvazo.enterprise.jmx.mlet.enabled");
    /**
     * If com.talvazo.installRoot is unset, the path begins with "null", so the file is treated as
     * absent.
     */
    private static final String INSTALL_JMX_REMOTE_ACCESS_FILE =
                                    System.getProperty("com.talvazo.installRoot") +
                                    "/conf/security/jmxremote.access";
    /**
     * Checked before the install-level file in start(), so an instance-level access file takes
     * precedence.
     */
    private static final String INSTANCE_JMX_REMOTE_ACCESS_FILE =
                                    System.getProperty("com.talvazo.instanceRoot") +
                                    "/conf/security/jmxremote.access";
    /**
     * The internal RMI registry.
     */
    private Registry registry;

    /**
     * The MBeanServer for this server.
     */
    private MBeanServer mbeanServer;

    /**
     * The host name on which a RMI listen for connections.
     */
    private String hostName;

    /**
     * The port on which a RMI listen for connections.
     */
    private int port;

    /**
     * The realm name used in JMXSecurity authentication and authorization.
     */
    private String authRealmName;

    /**
     * The flag to indicate if security enabled.
     */
    private boolean securityEnabled;

    /**
     * JMX Service URL
     */
    private JMXServiceURL jmxServiceURL;

    /**
     * JMX Connector Server
     */
    private JMXConnectorServer jmxConnectorServer;

    /**
     * RMI Server socket factory
     */
    private RMIServerSocketFactory rmiServerSocketFactory;

    /**
     * RMI Client socket factory
     */
    private RMIClientSocketFactory rmiClientSocketFactory;

    /**
     * JMX Authenticator
     */
    private JMXAuthenticator jmxAuthenticator;

    /**
     * Written by setRmiHostName only when no value is already set.
     */
    public static final String RMI_HOSTNAME_PROP = "java.rmi.server.hostname";

    /**
     * Creates the RMI registry.
     *
     * @param port The port on which a RMI listen for
     *        connections.
     * @param hostName The host name on which a RMI listen for
     *         connections
     * @param authRealmName The realm name used in JMXSecurity authentication
     *         and authorization
     * @param jmxAuthenticator JMX Authenticator
     * @param ssl The SSL config attributes
     *
     * @exception UnknownHostException
     * @exception NoSuchAlgorithmException
     * @exception GeneralSecurityException
     * @exception IOException
     */
    public JMXConnectorStarter(MBeanServer mbeanServer, String hostName, int port,
            String authRealmName, JMXAuthenticator jmxAuthenticator,
            boolean securityEnabled,
            DomTemplate ssl)
            throws UnknownHostException, NoSuchAlgorithmException, GeneralSecurityException, IOException {

        this.mbeanServer = mbeanServer;
        this.hostName = hostName;
        this.port = port;
        this.authRealmName = authRealmName;
        this.jmxAuthenticator = jmxAuthenticator;
        this.securityEnabled = securityEnabled;
 
        // Resolved once and used only to bind server sockets; hostName must be non-null, and an
        // empty string resolves to the loopback address.
        InetAddress inetAddr = getAddress(this.hostName);
        if (securityEnabled) {
            String alias = ssl.getAttribute("key-alias");
            // Boolean.valueOf yields false for an absent attribute or any value other than "true"
            // ignoring case, so unset protocols are disabled.
            final boolean ssl3Enabled =
                    Boolean.valueOf(ssl.getAttribute("ssl3-enabled"));
            final boolean tlsEnabled =
                    Boolean.valueOf(ssl.getAttribute("tls-enabled"));
            final boolean tls11Enabled =
                    Boolean.valueOf(ssl.getAttribute("tls11-enabled"));
            final boolean tls12Enabled =
                    Boolean.valueOf(ssl.getAttribute("tls12-enabled"));
            final boolean tls13Enabled =
                    Boolean.valueOf(ssl.getAttribute("tls13-enabled"));
            // The ciphers attribute must be present, because it is split on colons into tokens for
            // the checks below.
            String ciphers = ssl.getAttribute("ciphers");
            String [] ciphersArray = ciphers.split(":");
            //disable DHE ciphers
            if( !StringUtils.contains(ciphersArray, "!DHE") && 
                    !StringUtils.contains(ciphersArray, "DHE") &&
                    !StringUtils.contains(ciphersArray, "+DHE")&&
                    !StringUtils.contains(ciphersArray, "-DHE")) {
                ciphers += ":!DHE";
            }

            //disable RSA ciphers
            if(!StringUtils.contains(ciphersArray, "!kRSA") && 
                    !StringUtils.contains(ciphersArray, "kRSA") &&
                !StringUtils.contains(ciphersArray, "+kRSA")&&
                !StringUtils.contains(ciphersArray, "-kRSA")){
                ciphers += ":!kRSA";

            }
            // Loads the keystores first, so a missing alias fails with SSLException before any
            // factory or registry exists.
            SecuritySupport securitySupport = createSecuritySupport(ssl);
            if (!securitySupport.getKeystore().containsAlias(alias)) {
                throw new SSLException("The key alias " + alias
                        + " is invalid.");
            }
            JMXSslRMISocketFactory jmxSslRMISocketFactory =
                    new JMXSslRMISocketFactory(alias, ssl3Enabled, tlsEnabled,
                        tls11Enabled,
                        tls12Enabled,
                        tls13Enabled,
                        ssl.getAttribute("client-auth"),
                        ciphers,
                        inetAddr,
                        securitySupport);
            // Passes the factory's effective protocol and cipher strings, so client-side RMI SSL
            // sockets use the same sets as the server.
            initSSLSystemProperties(ssl, jmxSslRMISocketFactory.getEnabledProtocolsAsString(), jmxSslRMISocketFactory.getCiphersAsString());
            jmxSslRMISocketFactory.setSecuritySupport(securitySupport);
            // Wraps the JMX factory so that every server socket, for the registry and for the
            // connector, comes from it.
            rmiServerSocketFactory = new SecureSslRMIServerSocketFactory(jmxSslRMISocketFactory);
            // SslRMIClientSocketFactory reads the javax.rmi.ssl.client system properties that
            // initSSLSystemProperties has just set.
            rmiClientSocketFactory = createRmiClientSocketFactory();
            
        } else {
            // The server listens only on inetAddr; a null client factory means RMI uses its
            // default client sockets.
            rmiServerSocketFactory = new DefaultRMISocketFactory(inetAddr);
            rmiClientSocketFactory = null;
        }
        // Runs last because createRegistry uses both factories; its RemoteException propagates out
        // of the constructor.
        this.registry = createRegistry(port);
    }

    /**
     * Each javax.net.ssl property is written only when not already set, so values supplied to the
     * JVM win. Types default to JKS and passwords to changeit when the attributes are absent. The
     * two javax.rmi.ssl.client properties are overwritten whenever a value is given.
     */
    private void initSSLSystemProperties(DomTemplate ssl, String enabledProtocols, String enabledCiphers) {
        String keyStoreType = ssl.getAttribute("keystore-type");
        String keyStoreFile  =  SystemPropertyValueTranslator.getInstance().getTranslatedValue(
          ssl.getAttribute("keystore-file"));
        String keyStorePass = ssl.getAttribute("keystore-pass");

        String trustStoreType = ssl.getAttribute("truststore-type");
        String trustStoreFile  = SystemPropertyValueTranslator.getInstance().getTranslatedValue(
          ssl.getAttribute("truststore-file"));
        String trustStorePass = ssl.getAttribute("truststore-pass");

        if(System.getProperty("javax.net.ssl.keyStoreType")== null) {
           System.setProperty("javax.net.ssl.keyStoreType", (keyStoreType==null? "JKS":keyStoreType));
        }

        if(System.getProperty("javax.net.ssl.trustStoreType")== null) {
            System.setProperty("javax.net.ssl.trustStoreType", (trustStoreType==null? "JKS":trustStoreType));
        }

        if(System.getProperty("javax.net.ssl.keyStore")==null) {
           System.setProperty("javax.net.ssl.keyStore", keyStoreFile);
        }

        if(System.getProperty("javax.net.ssl.trustStore")==null) {
           System.setProperty("javax.net.ssl.trustStore", trustStoreFile);
        }

        if(System.getProperty("javax.net.ssl.keyStorePassword")==null) {
           System.setProperty("javax.net.ssl.keyStorePassword", keyStorePass==null? "changeit":keyStorePass);
        }

        if(System.getProperty("javax.net.ssl.trustStorePassword")==null) {
           System.setProperty("javax.net.ssl.trustStorePassword", trustStorePass==null? "changeit":trustStorePass);
        }

        if (enabledProtocols != null){
            System.setProperty("javax.rmi.ssl.client.enabledProtocols", enabledProtocols);
        }

        if (enabledCiphers != null){
            System.setProperty("javax.rmi.ssl.client.enabledCipherSuites",  enabledCiphers);
        }

    }
    /**
     * Create, start the JMX Connector Server based on JMX Service URL.
     *
     * @return An instance of JMXConnectorServer
     *
     * @exception UnknownHostException
     * @exception MalformedURLException
     * @exception IOException
     */
    public JMXConnectorServer start()
        throws Exception
    {
        // The name under which the connector stub is bound in the registry; it forms the last
        // segment of the URL path.
        String name = "jmxrmi";
        String protocol = "rmi";

        // The URL form of the host; setRmiHostName below still receives the raw hostName.
        String hostname = getHostName(hostName);

        Map<String,Object> env = new HashMap<String,Object>();
        // Lets the connector replace an existing jmxrmi binding in the registry instead of
        // failing.
        env.put(RMIConnectorServer.JNDI_REBIND_ATTRIBUTE, "true");
        env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE,
                rmiClientSocketFactory);
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,
                rmiServerSocketFactory);
        // Hands the client factory to the JNDI RMI provider that binds into the registry, so the
        // lookup connection uses SSL when security is on; it is null otherwise.
        env.put("com.sun.jndi.rmi.factory.socket", rmiClientSocketFactory);
        if (jmxAuthenticator != null) {
            env.put(JMXConnectorServer.AUTHENTICATOR, jmxAuthenticator);
        }

        // When MLet is not enabled, it warns if neither access file exists and prefers the
        // instance file over the install file. It disables getMBeansFromURL whether or not a file
        // was found.
        if(!enabledMlet) {
            if (!new File(INSTANCE_JMX_REMOTE_ACCESS_FILE).exists()
                    &&  !new File(INSTALL_JMX_REMOTE_ACCESS_FILE).exists())
            {
                _logger.warning("No jmxaccess.file found, " +
                                "which may cause MLet protection " +
                                "to be ineffective.");
            }

            if (new File(INSTANCE_JMX_REMOTE_ACCESS_FILE).exists()) {
                env.put("jmx.remote.x.access.file", INSTANCE_JMX_REMOTE_ACCESS_FILE);
            } else if (new File(INSTALL_JMX_REMOTE_ACCESS_FILE).exists()) {
                env.put("jmx.remote.x.access.file", INSTALL_JMX_REMOTE_ACCESS_FILE);
            }
            env.put("jmx.remote.x.mlet.allow.getMBeansFromURL", "false");
        }
        String registryHostPort = hostname + ":" + this.port;
        String urlPath = "/jndi/rmi://" + registryHostPort + "/" + name;
        jmxServiceURL = new JMXServiceURL(protocol, hostname, this.port, urlPath);
        // Called before the connector server is created and started.
        setRmiHostName(hostName);
        jmxConnectorServer =
            JMXConnectorServerFactory.newJMXConnectorServer(jmxServiceURL,
                                                            env, mbeanServer);
        // Binds the connector stub at the URL path in the registry; the returned instance stays in
        // the field so stop() can reach it.
        jmxConnectorServer.start();
        return jmxConnectorServer;
    }
    
    /**
     * Does nothing if the property is already set, or for 0.0.0.0. For ::, it sets the local
     * address only when it carries a scope id, for example fe80::1%eth0 becomes fe80::1. Any other
     * value is stored verbatim.
     */
    private void setRmiHostName(String bindAddress) {
        if(System.getProperty(RMI_HOSTNAME_PROP) == null) {
            if("0.0.0.0".equals(bindAddress)) {
                return;
            }
            if ("::".equals(bindAddress)) {
                try {
                    InetAddress localHost = InetAddress.getLocalHost();
                    String hostName = localHost.getHostAddress();
                    if(hostName.contains("%")) {
                        // strip the IPv6 scope id
                        hostName = hostName.substring(0, hostName.lastIndexOf("%"));
                        System.setProperty(RMI_HOSTNAME_PROP, hostName);
                    }
                } catch (UnknownHostException ex) {
                    //if fail to get local host default is left empty and have no effect
                }                
            } else {
                System.setProperty(RMI_HOSTNAME_PROP, bindAddress);
            }
        }       
    }
    /**
     * Stop the JMX Connector Server and unregistry this RMI registry.
     */
    public void stop() {
        // May be called before start(); an IOException here is ignored so the registry is still
        // unexported.
        if (jmxConnectorServer != null) {
            try {
                jmxConnectorServer.stop();
            } catch (IOException ex) {
            }
        }

        if (registry != null) {
            try {
                // The force flag unexports even with calls in progress; NoSuchObjectException
                // means it was already unexported.
                UnicastRemoteObject.unexportObject(registry, true);
            } catch (NoSuchObjectException ex) {
            }
        }
    }

    /**
     * create and return an instance of java.rmi.registry.Registry
     *
     * @param port The JNDI registry port number
     * @return A Registry instance
     */
    private Registry createRegistry(int port) throws RemoteException {
        // use random object IDs for the exported registry
        System.setProperty("java.rmi.server.randomIDs", "true");
        // Only the secure path gives the registry a client factory; otherwise clients get default
        // RMI sockets.
        try {
            if (securityEnabled) {
                return LocateRegistry.createRegistry(port,
                        rmiClientSocketFactory, rmiServerSocketFactory);
            } else {
                return LocateRegistry.createRegistry(
                        port, null, rmiServerSocketFactory);
            }
        } catch (RemoteException ex) {
            // Replaces the message with the port number and keeps the original exception as
            // detail.
            RemoteException rmEx = new RemoteException("Port " + port + " " +
                    "is not available for the internal rmi registry.");
            rmEx.detail = ex;
            throw rmEx;
        }
    }

    /**
     * Both passwords must be non-null because of toCharArray. File paths go through the same
     * SystemPropertyValueTranslator as in initSSLSystemProperties, and init() failures surface as
     * GeneralSecurityException from the constructor.
     */
    private SecuritySupport createSecuritySupport(DomTemplate ssl)
                    throws GeneralSecurityException {
        
        String keyStoreType = ssl.getAttribute("keystore-type");
        String keyStoreFile  =  SystemPropertyValueTranslator.getInstance().getTranslatedValue(
          ssl.getAttribute("keystore-file"));
        String keyStorePass = ssl.getAttribute("keystore-pass");

        String trustStoreType = ssl.getAttribute("truststore-type");
        String trustStoreFile  = SystemPropertyValueTranslator.getInstance().getTranslatedValue(
          ssl.getAttribute("truststore-file"));
        String trustStorePass = ssl.getAttribute("truststore-pass");
        
        SecuritySupport securitySupport =
                    new SecuritySupport(keyStoreType, keyStoreFile,
                            keyStorePass.toCharArray(),
                            trustStoreType, trustStoreFile,
                            trustStorePass.toCharArray());
        securitySupport.init();
        return securitySupport;
    }

    private RMIClientSocketFactory createRmiClientSocketFactory() {

        return new SslRMIClientSocketFactory();
    }

    /**
     * Returns the address of the specified host name.
     * @param addrSpec The host name to look up; 'localhost' is mapped to 127.0.0.1.
     * @return The address.
     * @throws UnknownHostException Thrown when the host name cannot be translated.
     */
    private static InetAddress getAddress(String addrSpec)
        throws UnknownHostException
    {
        String actual = addrSpec;

        // Only the exact lowercase localhost is mapped; any other spelling goes to getByName
        // unchanged.
        if ( addrSpec.equals("localhost") ) {
            actual = "127.0.0.1";
        }

        return InetAddress.getByName(actual);
    }

    private static String getHostName(String hostName) throws UnknownHostException {
        if (hostName.equals("") || hostName.equals("0.0.0.0") || hostName.equals("::")) {
            return InetAddress.getLocalHost().getCanonicalHostName();
        }

        if (hostName.contains(":")) { //host contains a colon so is IPv6 address
            if (!hostName.startsWith("[")) {
                return "[" + hostName + "]";
            }
        }

        return hostName;
    }
    /**
     * Returns the host exactly as passed to the constructor, not the resolved or bracketed form.
     */
    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }
    
    public JMXServiceURL getJmxServiceURL() {
        return jmxServiceURL;
    }
    
    public RMIServerSocketFactory getRmiServerSocketFactory() {
        return rmiServerSocketFactory;
    }

    /**
     * The registry keeps the factories it was created with; only a later start() sees a
     * replacement.
     */
    public void setRmiServerSocketFactory(RMIServerSocketFactory rmiServerSocketFactory) {
        this.rmiServerSocketFactory = rmiServerSocketFactory;
    }

    public RMIClientSocketFactory getRmiClientSocketFactory() {
        return rmiClientSocketFactory;
    }

    public void setRmiClientSocketFactory(RMIClientSocketFactory rmiClientSocketFactory) {
        this.rmiClientSocketFactory = rmiClientSocketFactory;
    }

    /**
     * Default static RMI socket factory class.
     */
    private static final class DefaultRMISocketFactory extends RMISocketFactory {

        /**
         * The local address every server socket from this factory binds to.
         */
        private final InetAddress mAddress;

        public DefaultRMISocketFactory(InetAddress addr) {
            mAddress = addr;
        }

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            // Allows up to five pending connections per listening socket.
            int backlog = 5;
            return new ServerSocket(port, backlog, mAddress);
        }

        @Override
        public Socket createSocket(String host, int port)
                throws UnknownHostException, IOException {
            // Outgoing sockets ignore mAddress and use the system's default local binding.
            return new Socket(host, port);
        }
    }

    /**
     * Overrides only server socket creation, delegating it to the JMX SSL factory that holds the
     * keystore, protocols and ciphers.
     */
    private static class SecureSslRMIServerSocketFactory extends SslRMIServerSocketFactory {
        private JMXSslRMISocketFactory secureSslRMISocketFactory;

        public SecureSslRMIServerSocketFactory(JMXSslRMISocketFactory secureSslRMISocketFactory) {
            this.secureSslRMISocketFactory = secureSslRMISocketFactory;
        }

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            return secureSslRMISocketFactory.createServerSocket(port);
        }
    }

}
