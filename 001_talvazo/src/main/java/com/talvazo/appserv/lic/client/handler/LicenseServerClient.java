/*
 * Talks to remote license servers over HTTP: a heartbeat POST and an unregister DELETE each report
 * the server's Boolean answer, while applyLicense probes the given servers in order and sends the
 * public key and signature to the first that answers successfully. Every request goes through the
 * static HttpRequester.send, which returns a ResponseBody. The application info and the timeout
 * are static, so they are shared by all callers.
 */
package com.talvazo.appserv.lic.client.handler;

import com.talvazo.appserv.lic.client.LicenseClientException;
import com.talvazo.appserv.lic.client.LicenseRemoteException;
import com.talvazo.appserv.lic.client.handler.bean.ResponseBody;
import com.talvazo.appserv.lic.client.info.ApplicationInfo;
import com.talvazo.appserv.lic.client.local.ProductTypes;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.util.Timeout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class LicenseServerClient {
    /**
     * Thirty-second timeout, set once in the static initializer and shared by the whole class.
     */
    static final Timeout timeout;

    static {
        Logger.getLogger(LicenseServerClient.class.getName());
        timeout = Timeout.ofSeconds(30);
    }

    static ApplicationInfo applicationInfo;

    public static boolean heartbeat(String serverUrl) {
        String heartbeatUrl = serverUrl + "/license/api/v1/consumers/clientHeartbeat";
        new HttpRequester<>((byte) 0);
        ResponseBody responseBody;
        if ((responseBody = HttpRequester.send(heartbeatUrl, Method.POST, null)) != null
                && responseBody.getSuccess()) {
            // Reached only when a response arrived and reports success; a null response or a
            // failed one falls through to false.
            return (Boolean) responseBody.getData();
        }
        return false;
    }

    public static boolean unregister(String serverUrl) {
        String unregisterUrl = serverUrl + "/license/api/v1/consumers";
        new HttpRequester<>((byte) 0);
        ResponseBody responseBody;
        if ((responseBody = HttpRequester.send(unregisterUrl, Method.DELETE, null)) != null
                && responseBody.getSuccess()) {
            return (Boolean) responseBody.getData();
        }
        return false;
    }

    public final List<Map<String, String>> applyLicense(String publicKey, String sign, List<String> serverUrls) {

        ResponseBody heartBeat;
        String availableServerUrl = null;
        // Probes run against an array copy of the list, in list order. For example, with [A, B]
        // where A fails and B succeeds, B is chosen and A is not tried again.
        for (String s : serverUrls.toArray(new String[0])) {
            String url = s + "/license/api/v1/consumers";
            new HttpRequester<>((byte) 0);
            if ((heartBeat = HttpRequester.send(url, Method.POST, null)) != null &&
                    heartBeat.getSuccess()) {
                availableServerUrl = s;
                break;
            }
        }

        if (availableServerUrl != null) {
            try {
                String url = availableServerUrl + "/license/api/v1/licenses/_apply";
                new HttpRequester<>((byte) 0);
                Map<String, String> params = new HashMap<>();
                params.put("bes_lic_pubkey", publicKey);
                params.put("bes_lic_signature", sign);
                ResponseBody responseBody;
                // Unlike the probe loop, this result is not null-checked. Any exception other than
                // LicenseClientException thrown here is caught below and rewrapped with its
                // message.
                if (!(responseBody = HttpRequester.send(url, Method.POST, params)).getSuccess())
                    throw new LicenseClientException(responseBody.getErrorMessage());
                return (List<Map<String, String>>) responseBody.getData();
            } catch (LicenseClientException e) {
                throw e;
            } catch (Exception e) {
                throw new LicenseClientException(e.getMessage());
            }
        } else {
            // Also reached at once when serverUrls is empty, because the loop never runs.
            throw new LicenseRemoteException("Please check license server " + ProductTypes.join(serverUrls, ","));
        }
    }

    public static void setApplicationInfo(ApplicationInfo applicationInfo) {
        LicenseServerClient.applicationInfo = applicationInfo;
    }
}
