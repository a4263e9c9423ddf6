/*
 * A singleton obtains a license from the license servers and holds it for the process. Class
 * initialisation resolves the install root, then the constructor loads or creates a persisted id
 * key under it. The request source, signed payload, server URLs and cache are set before
 * acquireLicense. acquireLicense builds one ApplicationInfo per product version and fetches
 * through fetchLicense. It saves the result to the cache, and falls back to a cached license when
 * no server answers. In a server-managed process it also starts HeartbeatThread and prepares an
 * unregister thread.
 */
package com.talvazo.appserv.lic.client.handler;

import com.talvazo.appserv.lic.manager.LicenseConfig;
import com.talvazo.appserv.lic.manager.LicenseSettings;
import com.talvazo.appserv.lic.client.LicenseClientException;
import com.talvazo.appserv.lic.client.LicenseRemoteException;
import com.talvazo.appserv.lic.client.request.RequestSource;
import com.talvazo.appserv.lic.client.api.KeySource;
import com.talvazo.appserv.lic.client.crypto.CodecProvider;
import com.talvazo.appserv.lic.client.crypto.JsonCodec;
import com.talvazo.appserv.lic.client.crypto.KeyCipher;
import com.talvazo.appserv.lic.client.crypto.StringUtils2;
import com.talvazo.appserv.lic.client.handler.cache.LicenseCache;
import com.talvazo.appserv.lic.client.handler.bean.License;
import com.talvazo.appserv.lic.client.info.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

@SuppressWarnings({"RedundantStringFormatCall", "RedundantIfStatement"})
public class LicenseHandler {
    private static String installRoot;

    static {
        // A non-blank patch root that differs from the install root property wins; otherwise that
        // property is used. Without it, the root is derived from the location of the jar holding
        // StringUtils2.
        String initRoot = System.getProperty("com.talvazo.installRoot");
        String patchRoot = System.getProperty("com.talvazo.patchRoot");
        if (initRoot != null && !"".equals(initRoot.trim())) {
            if (patchRoot != null && !"".equals(patchRoot.trim()) && !initRoot.equals(patchRoot)) {
                installRoot = patchRoot;
            } else {
                installRoot = initRoot;
            }
        } else {
            URL url = StringUtils2.class.getProtectionDomain().getCodeSource().getLocation();
            String path = url.getPath();
            if (path == null) {
                throw new IllegalStateException("Could not find code source path for appserver license.");
    }

            String os;
            // On Windows a URL path reads like /C:/x/a.jar, so the first slash is removed to give
            // C:/x/a.jar.
            if ((os = System.getProperty("os.name")) != null && os.toLowerCase().startsWith("windows") && path.startsWith("/")) {
                path = path.replaceFirst("/", "");
            }

            File file = new File(path);
            String patchLib = null;
            try {
                Class.forName("com.talvazo.enterprise.springboot.autoconfigure.BesProperties");
                // When the named autoconfiguration class is loadable, the jar's own folder is the
                // root; otherwise it is three levels up, so /opt/app/lib/x/a.jar gives /opt/app.
                patchLib = file.getParentFile().getAbsolutePath();
            } catch (ClassNotFoundException e) {
                patchLib = file.getParentFile().getParentFile().getParentFile().getAbsolutePath();
            }

            installRoot = patchLib;
        }
    }

    static final Logger logger = Logger.getLogger(LicenseHandler.class.getName());
    // Read from the named system property, defaulting to 30; it sets both the heartbeat sleep and
    // the tenancy sent to servers.
    static final Integer heartbeatInterval = Integer.getInteger("com.talvazo.appserv.lic.manager.heartbeat", 30);
    // Written by the singleton's constructor and copied into every ApplicationInfo.
    private static String idKey;

    // created last so that the install root is already resolved
    private static final LicenseHandler instance = new LicenseHandler();

    RequestSource requestSource;
    private KeySource signedPayload;
    List<String> serverUrls;

    private License license;
    private LicenseCache licenseCache;

    // Stays null until startHeartbeat runs in a server-managed process; once set, it prevents a
    // second heartbeat thread from starting.
    private volatile Thread shutdownHookThread = null;

    final LicenseRequester licenseClient = new LicenseRequester();

    private boolean serverManaged = false;

    // True while the held license came from the local cache; HeartbeatThread keeps refetching
    // while it is set.
    boolean usingCachedLicense = false;

    private LicenseHandler() {
        idKey = loadOrCreateIdKey();
    }

    public static LicenseHandler getInstance() {
        return instance;
    }

    public Thread getShutdownHookThread() {
        return shutdownHookThread;
    }

    // Returns true at once when a license is held. Otherwise it decides server management, then
    // tries each matching product version. A remote failure on the last version falls back to the
    // cache. Any client failure ends in an exception if no version succeeds. Other exceptions are
    // logged and give false, as does a run where every version is skipped or yields null.
    public final boolean acquireLicense() {
        if (license != null) {
            return true;
        }

        Map<Thread, StackTraceElement[]> stackTraceMap = Thread.getAllStackTraces();
        String mainClass = "";
        for (Map.Entry<Thread, StackTraceElement[]> e : stackTraceMap.entrySet()) {
            if ("main".equals(e.getKey().getName())) {
                StackTraceElement[] arr = e.getValue();
                // The last element of a stack trace is the bottom frame, so for the main thread it
                // names the class whose main method started the process. If no thread is named
                // main, mainClass stays empty.
                mainClass = arr[arr.length - 1].getClassName();
                break;
            }
        }

        // Outside the two known launchers, the process still counts as server managed when either
        // of two server classes can be loaded.
        if (!"com.talvazo.enterprise.startup.ASMain".equals(mainClass) && !"com.talvazo.enterprise.server.bootstrap.ASMain".equals(mainClass)) {
            // springBoot
            try {
                Class.forName("com.talvazo.enterprise.springboot.autoconfigure.BesProperties");
                serverManaged = true;
            } catch (ClassNotFoundException e1) {
                try {
                    Class.forName("com.talvazo.enterprise.webtier.startup.BESCore");
                    serverManaged = true;
                } catch (ClassNotFoundException e2) {
                    serverManaged = false;
                }
            }
        } else {
            serverManaged = true;
        }

        List<ApplicationInfo> appInfos = buildApplicationInfos(requestSource);

        try {
            int size = appInfos.size();
            boolean invalidProductVersion = false;
            int i = 0;
            String productVersion = requestSource.getProductVersion();
            for (; i < size; i++) {
                ApplicationInfo appInfo = appInfos.get(i);

                // check version
                if (!StringUtils2.isEmpty(productVersion) && !appInfo.getProductVersion().contains(productVersion)) {
                    continue;
                }

                try {
                    LicenseRequester.setCurrentAppInfo(appInfo);

                    // get license from License Manager.
                    license = fetchLicense();
                    if (license == null) {
                        continue;
                    }
                    licenseCache.save(license);

                    // Started before returning so a server-managed process keeps refreshing this
                    // license.
                    startHeartbeat();

                    // Without server management no heartbeat runs, and the consumer is
                    // unregistered at the first server that confirms it.
                    if (!serverManaged) {
                        for (String serverUrl : serverUrls) {
                            boolean unregistered = LicenseRequester.unregisterConsumer(serverUrl);
                            if (unregistered) {
                                break;
                            }
                        }
                    }

                    return true;

                } catch (LicenseRemoteException be) {
                    // try to get license from next product version
                    logger.info(be.getMessage());
                    // On earlier versions a remote failure is only logged; on the last one it is
                    // rethrown so the outer handler can try the cache.
                    if (i == size - 1)
                        throw be;
                } catch (LicenseClientException e) {
                    logger.info(JsonCodec.toJson2(appInfo) + "\t" + e.getMessage());
                    // Remembers that some version was rejected, so the method ends with an
                    // exception instead of false.
                    invalidProductVersion = true;
                }
            }
            if (invalidProductVersion) {
                throw new LicenseClientException("Could not get License from License Manager. Check log for details.");
            }
        } catch (LicenseRemoteException be) {
            License lic;
            // The cache lookup is keyed by the request source; with nothing cached the remote
            // exception reaches the caller.
            if ((lic = licenseCache.find(requestSource)) != null) {
                logger.warning("Use local cache license");
                usingCachedLicense = true;
                license = lic;

                startHeartbeat();

                return true;
            }
            throw be;
        } catch (LicenseClientException be) {
            throw be;
        } catch (Exception be) {
            logger.severe(be.getMessage());
        }

        return false;
    }

    // Signs the configured payload with material tied to a fresh RSA key pair and sends the public
    // key and signature through applyLicense. Each response entry is rebuilt into a License by
    // unwrapping its secret key with the private key and running the data bytes through KeyCipher
    // with that key. Only the last entry's License is returned, and an empty list gives null.
    final License fetchLicense() {
        License lic = null;

        // fetch license from License Manager.
        String signedPayloadJson = signedPayload.getPayload();
        byte[] clearPayloadBytes = signedPayloadJson.getBytes(StandardCharsets.UTF_8);
        byte[] zipPayloadBytes = CodecProvider.getCipherProvider().decode(clearPayloadBytes);
        // The key pair is local to this call, so a response can only be unwrapped within the same
        // call.
        KeyPair keyPair = KeyCipher.generateRsaKeyPair();
        byte[] pubKeyBytes = keyPair.getPublic().getEncoded();
        byte[] signatureBytes = KeyCipher.signDsa(zipPayloadBytes, pubKeyBytes);

        String pubKey = CodecProvider.getKeyCodec().encodeToString(pubKeyBytes);
        String signature = CodecProvider.getKeyCodec().encodeToString(signatureBytes);

        List<Map<String, String>> responseList = licenseClient.applyLicense(pubKey, signature, serverUrls);
        for (Map<String, String> responseBody : responseList) {
            byte[] encryptedSecretKeyBytes = CodecProvider.getCipherProvider().decode(responseBody.get("encryptedSecretKey"));
            byte[] secretKeyBytes = KeyCipher.decryptRsa(encryptedSecretKeyBytes, keyPair.getPrivate().getEncoded());
            secretKeyBytes = CodecProvider.getCipherProvider().decode(secretKeyBytes);

            byte[] payloadBytes = CodecProvider.getCipherProvider().decode(responseBody.get("licDataBytes"));
            payloadBytes = KeyCipher.encryptAes(payloadBytes, secretKeyBytes);

            String licDataJson = new String(payloadBytes, StandardCharsets.UTF_8);

            lic = JsonCodec.fromJson2(licDataJson, License.class);

            // The edition is upper-cased before mapping, and the license is bound to the request
            // source's name.
            lic.setLicenseType(LicenseTypeMapper.fromEdition(lic.getDistributionEdition().toUpperCase()));
            lic.setBindingClientIdentify(requestSource.getName());
            // cache expire time
            lic.setCacheExpireTime(licenseCache.parseExpireTime());
        }

        return lic;
    }

    private void startHeartbeat() {
        // start heartbeat thread.
        if (shutdownHookThread == null && serverManaged) {
            HeartbeatThread licManagerTimer = new HeartbeatThread();
            // As a daemon, the heartbeat thread does not keep the JVM alive.
            licManagerTimer.setDaemon(true);
            licManagerTimer.start();

            // The unregister thread is given the heartbeat thread but is not registered with the
            // runtime here; it is exposed through getShutdownHookThread.
            shutdownHookThread = new UnregisterLicManagerThread(this, "unregisterLicManagerThread", licManagerTimer);
        }
    }

    public final LicenseCache getLicenseCache() {
        return licenseCache;
    }

    public final void setLicenseCache(LicenseCache licenseCache) {
        this.licenseCache = licenseCache;
    }

    // Entries share the id key, names and tenancy and differ only in product version, in the order
    // getProductVersions returns them.
    static List<ApplicationInfo> buildApplicationInfos(final RequestSource requestSource) {
        List<ApplicationInfo> applicationInfos = new ArrayList<>();
        List<String> productVersions = requestSource.getProductVersions();

        // Tenancy is twice the heartbeat interval, divided by 60 and rounded up. The default 30
        // gives 60.0, then 1.0, so 1; an interval of 45 gives 90 / 60 = 1.5, so 2.
        Double tenancyMinuteTimes = heartbeatInterval * 2.0;
        Double tenancyHourTimes = tenancyMinuteTimes / 60;
        // round up
        Integer tenancyHourTimesInt = (int) Math.ceil(tenancyHourTimes);

        for (String productVersion : productVersions) {
            ApplicationInfo appInfo = new ApplicationInfo();
            appInfo.setIdKey(idKey);
            appInfo.setProductVersion(productVersion);
            appInfo.setProductName(requestSource.getProductName());
            appInfo.setName(requestSource.getName());
            appInfo.setNamespace(requestSource.getNamespace());
            appInfo.setGroup(requestSource.getGroup());
            appInfo.setTenancy(tenancyHourTimesInt);
            appInfo.setTenancyPeriod(tenancyHourTimesInt);

            applicationInfos.add(appInfo);
        }
        return applicationInfos;
    }

    // Reads the key from installRoot/license/.idKey if the file exists; otherwise it writes a new
    // 32-character UUID with its dashes removed and returns it. Being synchronized, it runs for
    // one caller at a time.
    private static synchronized String loadOrCreateIdKey() {
        String path = installRoot;
        path += "/license/.idKey";

        File file = new File(path);
        // Creating the parent folder first lets the write succeed on a fresh install.
        file.getParentFile().mkdirs();

        if (file.exists()) {
            return new String(readFileBytes(file));
        }

        String idKey = UUID.randomUUID().toString().replace("-", "");
        byte[] ivBytes = idKey.getBytes(StandardCharsets.UTF_8);
        writeFileBytes(ivBytes, file);

        return idKey;
    }

    private static byte[] readFileBytes(File file) {
        long size = file.length();
        // Keeps the int cast below from truncating by refusing anything of Integer.MAX_VALUE bytes
        // or more.
        if (size >= Integer.MAX_VALUE) {
            throw new RuntimeException("File is larger then max array size");
        }

        byte[] bytes = new byte[(int) size];
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            // A single read is relied on; fewer bytes than the file length is reported as an error
            // rather than retried.
            int readSize = is.read(bytes);
            if (readSize < size) {
                throw new IOException(String.format("File length is %s but read %s!", size, readSize));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }

        return bytes;
    }

    private static File writeFileBytes(byte[] bytes, File file) {
        // Append false truncates any existing file before writing.
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            fos.write(bytes, 0, bytes.length);
            fos.flush();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return file;
    }

    public final void setRequestSource(LicenseConfig requestSource) {
        this.requestSource = requestSource;
    }

    public final void setSignedPayload(LicenseSettings signedPayload) {
        this.signedPayload = signedPayload;
    }

    public final void setServerUrls(List<String> serverUrls) {
        this.serverUrls = serverUrls;
    }

    public final License getLicense() {
        return license;
    }

    public final void setLicense(License license) {
        this.license = license;
    }
}
