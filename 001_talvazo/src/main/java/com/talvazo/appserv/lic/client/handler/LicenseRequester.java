/*
 * Calls the license servers through LicenseHttpClient on fixed paths under /license/api/v1: a
 * heartbeat check, consumer removal and the license apply call. It owns the static ApplicationInfo
 * that LicenseHttpClient sends with each request, so setCurrentAppInfo runs before these calls.
 * applyLicense posts only to a server that has just passed the heartbeat check.
 */
package com.talvazo.appserv.lic.client.handler;

import com.talvazo.appserv.lic.client.LicenseClientException;
import com.talvazo.appserv.lic.client.LicenseRemoteException;
import com.talvazo.appserv.lic.client.handler.bean.ResponseBody;
import com.talvazo.appserv.lic.client.info.ApplicationInfo;
import com.talvazo.appserv.lic.client.crypto.StringUtils2;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.util.Timeout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class LicenseRequester {
    /**
     * Used both as the socket read timeout and as the response timeout in LicenseHttpClient.
     */
    static final Timeout socketTimeout = Timeout.ofSeconds(30);
    static final Logger logger = Logger.getLogger(LicenseRequester.class.getName());

    /**
     * Written by setCurrentAppInfo and read for every request body; it is shared by all threads
     * that use these calls.
     */
    static ApplicationInfo currentAppInfo;

    public static boolean isServerAlive(String serverUrl) {
        String uri = serverUrl + "/license/api/v1/consumers/clientHeartbeat";
        ResponseBody responseBody;
        // Yields the server's own boolean only when the call succeeds; a null response or a
        // success flag of false gives false.
        if ((responseBody = LicenseHttpClient.execute(uri, Method.POST, null)) != null && responseBody.getSuccess()) {
            return (Boolean) responseBody.getData();
            // server alive
        } else {
            return false;
            // retry other urls
        }
    }

    /**
     * Same pattern as isServerAlive but with DELETE on the consumers path: true only when the
     * server reports success and returns true.
     */
    public static boolean unregisterConsumer(String serverUrl) {
        String uri = serverUrl + "/license/api/v1/consumers";
        ResponseBody responseBody;
        if ((responseBody = LicenseHttpClient.execute(uri, Method.DELETE, null)) != null && responseBody.getSuccess())
            return (Boolean) responseBody.getData();
        else
            return false;
    }

    // tries the license servers in turn and applies at the first live one
    public final List<Map<String, String>> applyLicense(String pubKey, String signature, List<String> serverUrls) {
        String liveServerUrl = null;

        // fetch license server in turn, until got live one
        String[] serverUrlArr = serverUrls.toArray(new String[0]);
        for (String serverUrl : serverUrlArr) {
            if (isServerAlive(serverUrl)) {
                liveServerUrl = serverUrl;
                break;
            }
        }

        // With no live server, this LicenseRemoteException names every configured URL, and
        // acquireLicense falls back to the cache on it.
        if (liveServerUrl == null) {
            throw new LicenseRemoteException("Please check license server " + StringUtils2.join(serverUrls, ","));
        }

        try {
            String uri = liveServerUrl + "/license/api/v1/licenses/_apply";
            Map<String, Object> header = new HashMap<>();

            header.put("bes_lic_pubkey", pubKey);
            header.put("bes_lic_signature", signature);

            ResponseBody responseBody;
            // A null response here raises NullPointerException, which the generic catch wraps;
            // success false carries the server's error message.
            if ((responseBody = LicenseHttpClient.execute(uri, Method.POST, header)).getSuccess())
                return (List<Map<String, String>>) responseBody.getData();
            else
                throw new LicenseClientException(responseBody.getErrorMessage());

        } catch (LicenseClientException e) {
            // Client exceptions pass through unchanged; anything else, such as a failed cast of
            // the data, is wrapped so callers see only LicenseClientException.
            throw e;
        } catch (Exception e) {
            throw new LicenseClientException(e.getMessage());
        }
    }

    public static void setCurrentAppInfo(ApplicationInfo appInfo) {
        currentAppInfo = appInfo;
    }
}
