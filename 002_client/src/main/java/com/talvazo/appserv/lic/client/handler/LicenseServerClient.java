/*
 * Talks to license servers over their REST paths to register and remove this application as a
 * consumer and to apply for a license. Every request goes through HttpLicenseClient, whose body is
 * the static applicationInfo, so setApplicationInfo must run before any call. applyLicense first
 * registers with the first server that accepts. It then posts the caller's RSA public key and
 * signature as headers and returns the encrypted entries the server sends back.
 */
package com.talvazo.appserv.lic.client.handler;

import com.talvazo.appserv.lic.client.crypto.StringUtils2;
import com.talvazo.appserv.lic.client.LicenseClientException;
import com.talvazo.appserv.lic.client.LicenseRemoteException;
import com.talvazo.appserv.lic.client.handler.bean.ResponseBody;
import com.talvazo.appserv.lic.client.info.ApplicationInfo;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.util.Timeout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import lombok.SneakyThrows;

public class LicenseServerClient
{
  static final Logger logger = Logger.getLogger(LicenseServerClient.class.getName());
  /**
   * Used as both the socket timeout and the per-request timeout of HttpLicenseClient.
   */
  static final Timeout timeout = Timeout.ofSeconds(30L);
  /**
   * Shared by all threads; the value set last is sent with every request.
   */
  static ApplicationInfo applicationInfo;
  
  public static boolean registerConsumer(String serverUrl)
  {
    String url = serverUrl + "/license/api/v1/consumers";
    ResponseBody responseBody;
    // True only when a reply arrived, was marked successful, and its data is Boolean true; network
    // errors give false.
    if (((responseBody = new HttpLicenseClient<>().sendRequest(url, Method.POST, null)) != null) && (responseBody.getSuccess())) {
      return ((Boolean)responseBody.getData()).booleanValue();
    }
    return false;
  }
  
  public static boolean unregisterConsumer(String serverUrl)
  {
    // Uses the same consumers path as registration; only the DELETE method selects removal.
    String url = serverUrl + "/license/api/v1/consumers";
    ResponseBody responseBody;
    if (((responseBody = new HttpLicenseClient<>().sendRequest(url, Method.DELETE, null)) != null) && (responseBody.getSuccess())) {
      return ((Boolean)responseBody.getData()).booleanValue();
    }
    return false;
  }
  
  @SneakyThrows
  public final List<Map<String, String>> applyLicense(String publicKey, String signature, List<String> serverUrls)
  {
    String activeServer = null;
    // Iterates a copy of the list in order; the first server that registers the consumer serves
    // the license request.
    for (String serverUrl : serverUrls.toArray(new String[0])) {
      if (registerConsumer(serverUrl))
      {
        activeServer = serverUrl;
        break;
      }
    }
    if (activeServer == null) {
      // The remote type lets LicenseHandler.register fall back to its cache; the message lists
      // every tried server, joined by commas.
      throw new LicenseRemoteException("Please check license server " + StringUtils2.join(serverUrls, ","));
    }
    try
    {
      String url = activeServer + "/license/api/v1/licenses/_apply";
      HttpLicenseClient<?> client = new HttpLicenseClient<>();
      HashMap<String, String> headers = new HashMap<>();
      headers.put("bes_lic_pubkey", publicKey);
      headers.put("bes_lic_signature", signature);
      ResponseBody responseBody;
      // A null reply from a transport failure raises NullPointerException here. The generic catch
      // turns it into a plain LicenseClientException, so no cache fallback follows.
      if (!(responseBody = client.sendRequest(url, Method.POST, headers)).getSuccess()) {
        throw new LicenseClientException(responseBody.getErrorMessage());
      }
      // Read by fetchLicense as a list of maps holding encryptedSecretKey and licDataBytes
      // entries.
      return (List<Map<String, String>>)responseBody.getData();
    }
    catch (LicenseClientException exception)
    {
      // Server-reported errors pass through unchanged rather than being rewrapped below.
      throw exception;
    }
    catch (Exception exception)
    {
      throw new LicenseClientException(exception.getMessage());
    }
  }
  
  public static void setApplicationInfo(ApplicationInfo info)
  {
    applicationInfo = info;
  }
}
