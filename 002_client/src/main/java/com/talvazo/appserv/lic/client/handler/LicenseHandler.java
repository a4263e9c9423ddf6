/*
 * Obtains a license for this process from one of several license servers, with a local cache as
 * fallback. The single instance must first receive settings, key source, server URLs and cache
 * through its setters. register then builds one ApplicationInfo per product version and, for each
 * in turn, publishes it to LicenseServerClient and runs fetchLicense. fetchLicense creates a fresh
 * RSA key pair and signs its public key with the DSA key decoded from the key source. It then uses
 * the private half to unwrap the secret key that decrypts the returned license data. In standalone
 * mode a heartbeat thread and shutdown hook are started; otherwise the consumer is unregistered
 * right after the license arrives.
 */
package com.talvazo.appserv.lic.client.handler;

import com.talvazo.appserv.lic.LicenseConstants;
import com.talvazo.appserv.lic.LicenseUtils;
import com.talvazo.appserv.lic.client.LicenseClientException;
import com.talvazo.appserv.lic.client.LicenseRemoteException;
import com.talvazo.appserv.lic.client.api.KeySource;
import com.talvazo.appserv.lic.client.api.LicenseSettings;
import com.talvazo.appserv.lic.client.handler.bean.License;
import com.talvazo.appserv.lic.client.handler.cache.LicenseCache;
import com.talvazo.appserv.lic.client.impl.ByteDecryptor;
import com.talvazo.appserv.lic.client.impl.LicenseClientImpl;
import com.talvazo.appserv.lic.client.info.ApplicationInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

public class LicenseHandler
{
  static final Logger logger = Logger.getLogger(LicenseHandler.class.getName());
  /**
   * Read from a system property with a default of 30; register derives the tenancy value from it.
   */
  static final Long heartbeatSeconds = Long.getLong("com.talvazo.appserv.lic.manager.heartbeat", 30L);
  /**
   * Copied into each fetched license as its cache expiry, read from a system property with a
   * default of 30.
   */
  private static final Long cacheExpireSeconds = Long.getLong("com.talvazo.appserv.lic.manager.cacheExpireTime", 30L);
  private License license;
  private LicenseSettings settings;
  private KeySource keySource;
  /**
   * Tried in list order by applyLicense, unregisterServers and registerToServers.
   */
  List<String> serverUrls;
  private LicenseCache licenseCache;
  final LicenseServerClient serverClient = new LicenseServerClient();
  /**
   * Non-null once startHeartbeat has run, which keeps the heartbeat from starting twice.
   */
  private volatile Thread shutdownHookThread = null;
  /**
   * Decides whether a heartbeat runs (true) or the consumer is unregistered at once (false).
   */
  private boolean standalone = false;
  /**
   * Set when register had to use the cached license because no server could be reached.
   */
  boolean usingLocalCache = false;
  private static final LicenseHandler INSTANCE = new LicenseHandler();
  
  private LicenseHandler() {}
  
  public static LicenseHandler getInstance()
  {
    return INSTANCE;
  }
  
  public Thread getShutdownHookThread()
  {
    return this.shutdownHookThread;
  }
  
  @SneakyThrows
  public final boolean register()
  {
    // A license already held, whether fetched or cached, ends registration early, so repeated
    // calls cause no server traffic.
    if (this.license != null) {
      return true;
    }
    // class name of the bottom frame of the "main" thread
    Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
    String mainClassName = "";
    // If no thread is named main, mainClassName stays empty and detection falls through to the
    // class check below.
    for (Thread thread : stackTraces.keySet()) {
      if ("main".equals(thread.getName()))
      {
        StackTraceElement[] elements = stackTraces.get(thread);
        mainClassName = elements[(elements.length - 1)].getClassName();
        break;
      }
    }
    // Either known server entry class marks standalone mode; failing that, the presence of the
    // Spring Boot auto-configuration class does too.
    if (("com.talvazo.enterprise.startup.ASMain".equals(mainClassName)) || ("com.talvazo.enterprise.server.bootstrap.ASMain".equals(mainClassName))) {
      this.standalone = true;
    } else {
      try
      {
        Class.forName("com.talvazo.enterprise.springboot.autoconfigure.BesProperties");
        this.standalone = true;
      }
      catch (ClassNotFoundException exception)
      {
        this.standalone = false;
      }
    }
    LicenseSettings licenseSettings = this.settings;
    // Settings must already be set. One request is prepared per product version, and an empty list
    // leads straight to a false return.
    List<String> productVersions = licenseSettings.getProductVersions();
    List<ApplicationInfo> applicationInfos = new ArrayList<>();
    // Minutes covering two heartbeats, rounded up: the default 30 seconds gives ceil(60 / 60.0) =
    // 1, while 45 seconds gives ceil(90 / 60.0) = 2.
    Integer tenancy = Integer.valueOf((int)Math.ceil(heartbeatSeconds.longValue() * 2L / 60.0D));
    for (String productVersion : productVersions)
    {
      ApplicationInfo applicationInfo;
      (applicationInfo = new ApplicationInfo()).setProductVersion(productVersion);
      applicationInfo.setProductName(licenseSettings.getProductName());
      applicationInfo.setName(licenseSettings.getName());
      applicationInfo.setNamespace(licenseSettings.getNamespace());
      applicationInfo.setGroup(licenseSettings.getGroup());
      applicationInfo.setTenancy(tenancy);
      applicationInfos.add(applicationInfo);
    }
    try
    {
      LicenseClientException lastException = null;
      // Versions are tried in order and the first that yields a license wins; a client failure on
      // one version only moves on to the next.
      for (ApplicationInfo applicationInfo : applicationInfos)
      {
        try
        {
          if (false) {
            // fetchLicense() throws LicenseClientException without declaring it
            throw (LicenseClientException)null;
          }
          // Must precede fetchLicense, since every request body is built from this static value.
          LicenseServerClient.setApplicationInfo(applicationInfo);
          this.license = fetchLicense();
          // A null license means the server returned no entries, so the next version is tried.
          if (this.license != null)
          {
            // The fresh license is cached before the heartbeat starts or servers are unregistered,
            // so a later server outage can fall back to it.
            this.licenseCache.save(this.license);
            startHeartbeat();
            unregisterServers();
            return true;
          }
        }
        catch (LicenseClientException exception)
        {
          lastException = exception;
        }
      }
      // Only the last failure is rethrown, and its type decides whether the cache is tried. With
      // versions A and B, a remote failure on A and a client failure on B rethrows the client
      // failure and skips the cache.
      if (lastException != null) {
        throw lastException;
      }
      return false;
    }
    catch (LicenseRemoteException exception)
    {
      License cachedLicense;
      // Reached when no server accepted the consumer. A cached license for these settings is used
      // instead; without one, the remote failure propagates.
      if ((cachedLicense = this.licenseCache.load(this.settings)) != null)
      {
        logger.warning("Use local cache license");
        this.usingLocalCache = true;
        this.license = cachedLicense;
        // The heartbeat still starts in standalone mode, but servers are not unregistered on this
        // path.
        startHeartbeat();
        return true;
      }
      throw exception;
    }
    catch (LicenseClientException exception)
    {
      throw exception;
    }
    catch (Exception exception)
    {
      // Checked errors from fetchLicense, such as crypto failures, surface here through
      // SneakyThrows. They stop the version loop, are logged, and make register return false.
      logger.severe(exception.getMessage());
    }
    return false;
  }
  
  @SneakyThrows
  final License fetchLicense()
  {
    License fetchedLicense = null;
    // The key source must be set; its payload is decoded into the PKCS#8 bytes of the DSA signing
    // key.
    String payload = this.keySource.getPayload();
    byte[] signingKeyBytes = LicenseClientImpl.getDecryptor().decodeBytes(payload.getBytes());
    KeyPairGenerator keyPairGenerator;
    (keyPairGenerator = KeyPairGenerator.getInstance("RSA")).initialize(1024);
    KeyPair keyPair = keyPairGenerator.generateKeyPair();
    byte[] publicKeyBytes = keyPair.getPublic().getEncoded();
    PKCS8EncodedKeySpec signingKeySpec = new PKCS8EncodedKeySpec(signingKeyBytes);
    KeyFactory keyFactory;
    PrivateKey signingKey = (keyFactory = KeyFactory.getInstance("DSA")).generatePrivate(signingKeySpec);
    Signature signature;
    (signature = Signature.getInstance(keyFactory.getAlgorithm())).initSign(signingKey);
    // The signature covers exactly the encoded RSA public key bytes that are sent alongside it.
    signature.update(publicKeyBytes);
    byte[] signatureBytes = signature.sign();
    String encodedPublicKey = LicenseClientImpl.getEncoder().encodeToString(publicKeyBytes);
    String encodedSignature = LicenseClientImpl.getEncoder().encodeToString(signatureBytes);
    // Each returned map carries encryptedSecretKey and licDataBytes. When several are returned the
    // last one decoded wins, and an empty list leaves the result null.
    for (Map<String, String> entry : this.serverClient.applyLicense(encodedPublicKey, encodedSignature, this.serverUrls))
    {
      ByteDecryptor decryptor = LicenseClientImpl.getDecryptor();
      byte[] secretKey = LicenseClientImpl.getDecryptor().decodeText(entry.get("encryptedSecretKey"));
      byte[] privateKeyBytes = keyPair.getPrivate().getEncoded();
      PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
      KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
      PrivateKey privateKey = rsaKeyFactory.generatePrivate(privateKeySpec);
      Cipher cipher;
      (cipher = Cipher.getInstance(rsaKeyFactory.getAlgorithm())).init(2, privateKey);
      secretKey = cipher.doFinal(secretKey);
      // The unwrapped bytes are decoded once more before they serve as the key for
      // LicenseUtils.decrypt.
      secretKey = decryptor.decodeBytes(secretKey);
      byte[] licenseBytes = LicenseUtils.decrypt(LicenseClientImpl.getDecryptor().decodeText(entry.get("licDataBytes")), secretKey);
      fetchedLicense = LicenseUtils.fromJson(new String(licenseBytes, StandardCharsets.UTF_8), License.class);
      // The license type comes from the upper-cased distribution edition; the license is then
      // bound to the settings name and given the configured cache expiry.
      fetchedLicense.setLicenseType(LicenseConstants.toLicenseType(fetchedLicense.getDistributionEdition().toUpperCase()));
      fetchedLicense.setBindingClientIdentify(this.settings.getName());
      fetchedLicense.setCacheExpireTime(cacheExpireSeconds);
    }
    return fetchedLicense;
  }
  
  private void unregisterServers()
  {
    // Runs only outside standalone mode and stops at the first server that confirms removal;
    // failure on every server is ignored.
    if (!this.standalone) {
      for (String serverUrl : this.serverUrls) {
        if (LicenseServerClient.unregisterConsumer(serverUrl)) {
          return;
        }
      }
    }
  }
  
  private void startHeartbeat()
  {
    // Runs at most once, and only in standalone mode.
    if ((this.shutdownHookThread == null) && (this.standalone)) {
      HeartbeatThread heartbeatThread;
      (heartbeatThread = new HeartbeatThread()).setDaemon(true);
      heartbeatThread.start();
      // The hook object is given this handler and the heartbeat thread to work with.
      this.shutdownHookThread = new ShutdownHook(this, "unregisterLicManagerThread", heartbeatThread);
    }
  }
  
  public final LicenseCache getCache()
  {
    return this.licenseCache;
  }
  
  public final void setCache(LicenseCache licenseCache)
  {
    this.licenseCache = licenseCache;
  }
  
  public final void setSettings(LicenseSettings settings)
  {
    this.settings = settings;
  }
  
  public final void setKeySource(KeySource keySource)
  {
    this.keySource = keySource;
  }
  
  public final void setServerUrls(List<String> serverUrls)
  {
    this.serverUrls = serverUrls;
  }
  
  public final License getLicense()
  {
    return this.license;
  }
  
  public final void setLicense(License license)
  {
    this.license = license;
  }
  
  /**
   * Clears the flag whatever value is passed and always returns false.
   */
  static boolean resetUsingLocalCache(LicenseHandler handler, boolean value)
  {
    handler.usingLocalCache = false;
    return false;
  }
  
  // registers at the first server that accepts the consumer
  static void registerToServers(LicenseHandler handler)
  {
    // Nothing is reported back; an empty list, or a refusal from every server, leaves the consumer
    // unregistered.
    Iterator<String> iterator = handler.serverUrls.iterator();
    while (iterator.hasNext() && !LicenseServerClient.registerConsumer(iterator.next())) {}
  }
}
